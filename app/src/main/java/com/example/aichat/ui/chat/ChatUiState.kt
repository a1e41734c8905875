package com.example.aichat.ui.chat

import android.net.Uri
import com.example.aichat.domain.model.ChatMessage
import com.example.aichat.util.SavedConversation
import java.util.Locale

data class ChatUiState(
    val messages: List<ChatMessage> = emptyList(),
    val inputText: String = "",
    val selectedImageUris: List<Uri> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val tokenStats: TokenStats = TokenStats(),
    val history: List<SavedConversation> = emptyList()
)

data class TokenStats(
    val totalPromptTokens: Long = 0,
    val totalCompletionTokens: Long = 0,
    val totalTokens: Long = 0
)

/**
 * The languages that messages are read aloud in; displayName is the short label of the top bar's
 * chip.
 */
enum class SpeechLanguage(val displayName: String, val locale: Locale) {
    CHINESE("中文", Locale.CHINESE),
    ENGLISH("EN", Locale.ENGLISH);

    companion object {
        // Full names, in the order of the entries.
        val displayNames = listOf("中文", "English")
    }
}
