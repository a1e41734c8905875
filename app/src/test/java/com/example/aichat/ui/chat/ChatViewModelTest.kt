/*
 * Drives ChatViewModel against a MockWebServer from startApiServer by queuing canned API replies,
 * then checks both the view model's UI state and the JSON bodies the server received. JUnit builds
 * a new test instance for each test, so every test gets its own server and view model. The send
 * helper types text, sends it, and blocks in waitFor until the expected number of requests has
 * arrived and loading has ended. Persistence is checked by building a second ChatViewModel on the
 * same Application and reading its restored state.
 */
package com.example.aichat.ui.chat

import android.app.Application
import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.example.aichat.nextMessages
import com.example.aichat.reply
import com.example.aichat.startApiServer
import com.example.aichat.waitFor
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Declared before vm, so startApiServer has already set the base URL and key properties when
     * the view model is constructed.
     */
    private val server = startApiServer()
    private val vm = ChatViewModel(app)

    @After
    fun tearDown() = server.shutdown()

    /**
     * The requests argument counts every HTTP call one send makes, page fetches included, and is
     * measured from the current count so send can be called repeatedly.
     */
    private fun send(text: String, requests: Int = 1) {
        val before = server.requestCount
        vm.updateInputText(text)
        vm.sendMessage()
        waitFor { server.requestCount == before + requests && !vm.uiState.value.isLoading }
    }

    private fun texts(model: ChatViewModel = vm) = model.uiState.value.messages.map { it.text }

    @Test
    fun imagesAreSentAsJpegPartsBesideTheText() {
        val png = File(app.cacheDir, "a.png")
        png.writeBytes(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0))
        server.enqueue(reply("Hi there"))
        vm.addImages(listOf(Uri.fromFile(png)))
        send("hello")

        // Index 1 skips the leading system message, as the roles checked in editAndResend show.
        val parts = server.nextMessages()[1]["content"].asJsonArray
        assertEquals(JsonParser.parseString("""{"type":"text","text":"hello"}"""), parts[0])
        val url = parts[1].asJsonObject["image_url"].asJsonObject["url"].asString
        assertTrue(url.startsWith("data:image/jpeg;base64,"))
        // 0xFF 0xD8 is the JPEG start marker, so the PNG on disk was re-encoded before sending.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), Base64.decode(url.substringAfter(','), 0).take(2))
    }

    @Test
    fun failuresEndInAnErrorThatCanBeDismissed() {
        server.enqueue(MockResponse().setBody("""{"error":{"message":"invalid key"}}"""))
        server.enqueue(MockResponse().setBody("""{"choices":[{"message":{"role":"assistant","content":null}}]}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        // Each send consumes the next queued response in order: an error body, a null content,
        // then HTTP 500.
        val errors = listOf("a", "b", "c").map { send(it); vm.uiState.value.error }

        assertEquals(listOf("API Error: invalid key", "Empty response from API", "HTTP 500 Server Error"), errors)
        // User messages stay in the conversation even when their request fails.
        assertEquals(listOf("a", "b", "c"), texts())
        vm.dismissError()
        assertEquals(null, vm.uiState.value.error)
    }

    @Test
    fun pageTextReachesOnlyTheCopySentToTheApi() {
        server.enqueue(MockResponse().setBody("<html><head><title>Weather</title></head><body><p>Sunny</p></body></html>"))
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(reply("ok"))
        val text = "see ${server.url("/page")} and ${server.url("/missing")}"
        send(text, requests = 3)

        assertEquals(text, texts()[0])
        // The first two recorded requests are the page fetches, so nextMessages then reads the API
        // call.
        repeat(2) { server.takeRequest() }
        val sent = server.nextMessages()[1]["content"].asString
        assertTrue(sent.contains("--- Web page content from: ${server.url("/page")} ---\nWeather\nSunny\n"))
        assertTrue(sent.contains("[Failed to fetch ${server.url("/missing")}:"))
    }

    @Test
    fun conversationSurvivesARestartAndClearMovesItToHistory() {
        server.enqueue(reply("answer"))
        send("question")

        val restarted = ChatViewModel(app)
        assertEquals(listOf("question", "answer"), texts(restarted))
        // These are the usage numbers from reply's body, restored along with the messages.
        assertEquals(TokenStats(3, 2, 5), restarted.uiState.value.tokenStats)
        restarted.clearConversation()
        assertEquals(emptyList<String>(), texts(ChatViewModel(app)))
        assertEquals(listOf("question"), restarted.uiState.value.history.map { it.title })
    }

    @Test
    fun editAndResend() {
        server.enqueue(reply("answer one"))
        server.enqueue(reply("answer two"))
        send("question")
        val question = vm.uiState.value.messages[0]

        vm.editMessage(question.id, "better question")
        // A fresh view model already sees the edit, so editing persists without a resend.
        assertEquals(listOf("better question", "answer one"), texts(ChatViewModel(app)))
        vm.resendMessage(question.id)
        waitFor { server.requestCount == 2 && !vm.uiState.value.isLoading }
        assertEquals(listOf("better question", "answer two"), texts())
        // Drops the first API request so the next read is the resend.
        server.takeRequest()
        // The resend carries only the system prompt and the edited question, so the old answer is
        // left out.
        assertEquals(listOf("system", "user"), server.nextMessages().map { it["role"].asString })
    }

    @Test
    fun atMostFiveImagesAreKept() {
        val uris = (1..7).map { Uri.parse("content://images/$it") }
        vm.addImages(uris.take(3))
        // The cap holds across calls and keeps the earliest images: 3 + 4 chosen, first 5 kept.
        vm.addImages(uris.drop(3))
        assertEquals(uris.take(5), vm.uiState.value.selectedImageUris)
    }
}
