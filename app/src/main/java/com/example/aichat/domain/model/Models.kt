package com.example.aichat.domain.model

import android.net.Uri
import java.util.UUID

enum class Role { USER, ASSISTANT, SYSTEM }

/**
 * imageUris are what the user picked; imageBase64s the JPEGs sent to the API.
 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: Role,
    val text: String,
    val imageUris: List<Uri> = emptyList(),
    val imageBase64s: List<String> = emptyList()
)

data class Conversation(
    val systemPrompt: String = "You are a helpful assistant. Reply in the language the user writes in.",
    val messages: List<ChatMessage> = emptyList(),
    val location: String? = null
)
