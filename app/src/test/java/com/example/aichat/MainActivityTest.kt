/*
 * Robolectric UI tests that launch MainActivity against the API server from startApiServer and
 * drive it through Compose semantics. The order-0 rule seeds state before the activity exists: a
 * saved two-message conversation, two history entries, token totals, English speech availability,
 * a granted coarse-location permission and a last known location. The order-1 rule then starts the
 * activity, which reads that state. Each test taps nodes by text or content description, then
 * checks either the screen or what the server recorded. The server is shut down after each test.
 */
package com.example.aichat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.example.aichat.domain.model.ChatMessage
import com.example.aichat.domain.model.Role
import com.example.aichat.util.ChatStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Started when the test instance is built, before any rule runs.
     */
    private val server = startApiServer()

    // Saved before the activity starts.
    @get:Rule(order = 0)
    val saved = object : ExternalResource() {
        override fun before() {
            // The view model factory keeps the first Application that it saw; each test has its own.
            AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            ChatStorage(app).run {
                saveMessages(listOf(ChatMessage(role = Role.USER, text = "saved question"), ChatMessage(role = Role.ASSISTANT, text = "saved answer")))
                // Each save goes to the front, so after a then b the history is [B, A].
                saveConversationToHistory("a", listOf(ChatMessage(role = Role.USER, text = "topic A")))
                saveConversationToHistory("b", listOf(ChatMessage(role = Role.USER, text = "topic B")))
            }
            // commit writes synchronously, so the totals 12, 30 and 42 are stored before the
            // activity starts.
            app.getSharedPreferences("token_stats", 0).edit()
                .putLong("prompt_tokens", 12).putLong("completion_tokens", 30).putLong("total_tokens", 42).commit()
            ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
            // The prompt test expects these coordinates at the end of the system prompt.
            val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 30.25; longitude = 120.5 }
            shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix)
        }

        override fun after() = server.shutdown()
    }

    /**
     * Order 1 starts the activity only after the seeding rule's before() has finished.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun opensWithTheSavedConversation() {
        compose.onNodeWithText("AI Chat").assertExists()
        compose.onNodeWithText("saved question").assertExists()
        compose.onNodeWithText("saved answer").assertExists()
    }

    @Test
    fun typingAndSendingShowsTheReply() {
        // A send with empty input comes first. The request count of 1 below shows that it reached
        // no server.
        compose.onNodeWithContentDescription("发送").performClick()
        server.enqueue(reply("Hello from the model"))
        send("hi")
        waitForText("Hello from the model")
        compose.onNodeWithText("hi").assertExists()

        // The Bearer value comes from the aichat.apiKey property that ApiClient reads on each
        // request, so the run must set it to test-key.
        val request = server.takeRequest()
        assertEquals(1, server.requestCount)
        assertEquals("Bearer test-key", request.getHeader("Authorization"))
        // Only the yyyy-MM-dd part is compared, because the minute can change between sending and
        // checking.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date())
        assertTrue(request.body.readUtf8().contains("Current date and time: $today"))
    }

    @Test
    fun historyOpensAndDeletesConversations() {
        compose.onNodeWithContentDescription("对话历史").performClick()
        // Opening A closes the dialog, so there are no delete buttons, and the screen now shows
        // only A's message.
        compose.onNodeWithText("topic A").performClick()
        compose.onAllNodesWithContentDescription("删除对话").assertCountEquals(0)
        compose.onNodeWithText("topic A").assertExists()
        compose.onNodeWithText("saved answer").assertDoesNotExist()

        // Opening one saved the current conversation first: history is now [current, B, A].
        compose.onNodeWithContentDescription("对话历史").performClick()
        // Index 1 is B in [current, B, A], and two rows remain after the delete.
        compose.onAllNodesWithContentDescription("删除对话")[1].performClick()
        compose.onNodeWithText("topic B").assertDoesNotExist()
        compose.onAllNodesWithContentDescription("删除对话").assertCountEquals(2)
    }

    @Test
    fun aboutShowsTheTotalsAndResetZeroesThem() {
        compose.onNodeWithContentDescription("关于").performClick()
        // 42 is the seeded total_tokens value.
        compose.onNodeWithText("总计 Token: 42").assertExists()
        compose.onNodeWithText("重置统计").performClick()
        compose.onNodeWithText("总计 Token: 0").assertExists()
    }

    @Test
    fun speakReadsTheMessageInThePickedLanguage() {
        // This is the engine that ChatScreen created. Calling onInit with SUCCESS marks it ready,
        // which lets the language effect run.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // 中文 is the chip label for the default language. Each menu item shows the full name, then
        // the short label in brackets.
        compose.onNodeWithText("中文").performClick()
        compose.onNodeWithText("English (EN)").performClick()
        // Index 1 is the second bubble, the saved answer.
        compose.onAllNodesWithContentDescription("朗读")[1].performClick()
        assertEquals("saved answer", tts.lastSpokenText)
        assertEquals(Locale.ENGLISH, tts.currentLanguage)
    }

    @Test
    fun pickedAndTakenImagesAppearAndOneCanBeRemoved() {
        val shadow = shadowOf(compose.activity)
        compose.onNodeWithContentDescription("选择图片").performClick()
        val picked = ClipData.newRawUri(null, Uri.parse("content://images/1"))
        picked.addItem(ClipData.Item(Uri.parse("content://images/2")))
        // Two Uris in ClipData become two selected images.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        compose.onNodeWithText("拍照").performClick()
        val camera = shadow.nextStartedActivityForResult.intent
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java).toString().startsWith("content://com.example.aichat.fileprovider/images/photo_"))
        // For TakePicture, RESULT_OK with no data counts as a saved photo, which makes three
        // images.
        shadow.receiveResult(camera, Activity.RESULT_OK, null)
        compose.onAllNodesWithContentDescription("移除图片").assertCountEquals(3)
        compose.onAllNodesWithContentDescription("移除图片")[0].performClick()
        compose.onAllNodesWithContentDescription("移除图片").assertCountEquals(2)
    }

    @Test
    fun grantedLocationGoesIntoTheSystemPrompt() {
        server.enqueue(reply("ok"))
        send("where am I")
        waitForText("ok")
        // Message 0 is the system prompt, and the seeded coordinates are its last text.
        assertTrue(server.nextMessages()[0]["content"].asString.endsWith("User's current location: 30.25, 120.5"))
    }
}
