package com.example.aichat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README), not a test: sends the aichat.message setting from MainActivity to the server
 * that aichat.baseUrl names and prints the screen once the reply or an error shows.
 */
@RunWith(RobolectricTestRunner::class)
class ChatRun {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        compose.onNode(hasSetTextAction()).performTextInput(System.getProperty("aichat.message", "你好"))
        compose.onNodeWithContentDescription("发送").performClick()
        compose.waitUntil(60_000) {
            compose.onAllNodesWithContentDescription("朗读").fetchSemanticsNodes().size == 2 ||
                compose.onAllNodesWithText("出错了").fetchSemanticsNodes().isNotEmpty()
        }
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }
}
