package com.example.aichat

import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Shadows.shadowOf

/** A MockWebServer as the API, the app pointed at it through its settings. */
fun startApiServer() = MockWebServer().apply {
    start()
    System.setProperty("aichat.baseUrl", url("/openai/v1/").toString())
    System.setProperty("aichat.apiKey", "test-key")
}

fun reply(text: String): MockResponse = MockResponse().setBody(
    """{"choices":[{"message":{"role":"assistant","content":"$text"}}],""" +
        """"usage":{"prompt_tokens":3,"completion_tokens":2,"total_tokens":5}}"""
)

fun MockWebServer.nextMessages() =
    JsonParser.parseString(takeRequest().body.readUtf8()).asJsonObject["messages"].asJsonArray.map { it as JsonObject }

/** Runs the main looper until [condition] holds: the view model's work on Dispatchers.IO ends there. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
