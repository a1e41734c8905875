/*
 * Sends a conversation to a chat-completion endpoint and turns the reply into a Result.
 * sendMessage first asks buildApiMessages for the request list, which holds an enriched system
 * prompt followed by every conversation message in order. It then calls ApiClient.groqApi and maps
 * the response to success or failure. No state is kept between calls.
 */
package com.example.aichat.data.repository

import android.util.Log
import com.example.aichat.data.api.ApiClient
import com.example.aichat.data.api.ApiMessage
import com.example.aichat.data.api.ChatCompletionRequest
import com.example.aichat.data.api.ContentPart
import com.example.aichat.data.api.ImageUrl
import com.example.aichat.domain.model.Conversation
import com.example.aichat.domain.model.Role
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ChatRepository {

    companion object {
        private const val TAG = "ChatRepository"
        /**
         * Every request uses this model id; the conversation has no way to change it.
         */
        private const val MODEL = "meta-llama/llama-4-scout-17b-16e-instruct"
    }

    /**
     * Errors never escape this method: an error body, missing reply text and thrown exceptions all
     * come back as Result.failure.
     */
    suspend fun sendMessage(conversation: Conversation): Result<ChatResult> {
        return try {
            val apiMessages = buildApiMessages(conversation)
            val request = ChatCompletionRequest(
                model = MODEL,
                messages = apiMessages
            )

            val response = ApiClient.groqApi.chatCompletion(request)

            if (response.error != null) {
                Result.failure(Exception("API Error: ${response.error.message}"))
            } else {
                // Only the first choice is read; null choices, an empty list or null content all
                // lead to the empty-response failure.
                val text = response.choices?.firstOrNull()?.message?.content
                if (text != null) {
                    Result.success(
                        ChatResult(
                            text = text,
                            usage = response.usage
                        )
                    )
                } else {
                    Result.failure(Exception("Empty response from API"))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "API call failed", e)
            Result.failure(e)
        }
    }

    private fun buildApiMessages(conversation: Conversation): List<ApiMessage> {
        val messages = mutableListOf<ApiMessage>()

        // Enrich the system prompt with current date/time and optional user location.
        val now = Date()
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss (EEEE)", Locale.ENGLISH).apply {
            timeZone = TimeZone.getDefault()
        }
        // Passing false with SHORT yields the standard-time abbreviation even during daylight
        // saving, and it is appended after the formatted timestamp.
        val tzName = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.ENGLISH)
        // A null location appends nothing, so the prompt then ends with the time-zone name.
        val locationLine = conversation.location
            ?.let { "\nUser's current location: $it" } ?: ""
        val enrichedSystem =
            "${conversation.systemPrompt}\n\nCurrent date and time: ${formatter.format(now)} $tzName$locationLine"

        // This system message always goes first, ahead of any SYSTEM-role messages stored in the
        // conversation.
        messages.add(ApiMessage(role = "system", content = enrichedSystem))

        // Add conversation messages
        for (msg in conversation.messages) {
            val role = when (msg.role) {
                Role.USER -> "user"
                Role.ASSISTANT -> "assistant"
                Role.SYSTEM -> "system"
            }

            // A message with images becomes a list of parts: its text first if not blank, then one
            // part per image. A text-only message stays a plain string, which is why the type is
            // Any.
            val content: Any = if (msg.imageBase64s.isNotEmpty()) {
                // Multimodal content with one or more images
                val parts = mutableListOf<ContentPart>()
                if (msg.text.isNotBlank()) {
                    parts.add(ContentPart.Text(text = msg.text))
                }
                for (encoded in msg.imageBase64s) {
                    // Each entry is labelled as a JPEG data URL whatever the image's real format.
                    parts.add(
                        ContentPart.Image(
                            imageUrl = ImageUrl(url = "data:image/jpeg;base64,$encoded")
                        )
                    )
                }
                parts
            } else {
                msg.text
            }

            messages.add(ApiMessage(role = role, content = content))
        }

        return messages
    }
}
