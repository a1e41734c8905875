package com.example.aichat.data.api

import com.google.gson.annotations.SerializedName
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * OpenAI-style chat-completions endpoint, relative to the base URL of [ApiClient].
 */
interface GroqApi {
    @POST("chat/completions")
    suspend fun chatCompletion(@Body request: ChatCompletionRequest): ChatCompletionResponse
}

data class ChatCompletionRequest(
    val model: String,
    val messages: List<ApiMessage>
)

/**
 * Content is a plain string, or a list of [ContentPart] for a message with images.
 */
data class ApiMessage(
    val role: String,
    val content: Any
)

sealed class ContentPart(val type: String) {
    data class Text(val text: String) : ContentPart("text")

    data class Image(@SerializedName("image_url") val imageUrl: ImageUrl) : ContentPart("image_url")
}

data class ImageUrl(val url: String)

data class ChatCompletionResponse(
    val choices: List<Choice>?,
    val usage: Usage?,
    val error: ApiError?
)

data class Choice(val message: ResponseMessage?)

data class ApiError(val message: String?)
