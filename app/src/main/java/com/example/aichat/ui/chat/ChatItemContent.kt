/*
 * Renders the chat message at a given list index as a MessageBubble, passing view-model and
 * text-to-speech operations in as callback objects.
 */
package com.example.aichat.ui.chat

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.aichat.domain.model.ChatMessage

internal class ChatItemContent(private val items: List<ChatMessage>, private val viewModel: ChatViewModel, private val tts: TextToSpeech) {
@Composable
public operator fun invoke(scope: LazyItemScope, index: Int) {
    val message = items.get(index)
        // Each action is remembered per viewModel or tts, so recomposition reuses it until that
        // dependency changes.
        MessageBubble(
            message = message,
            onEdit = remember(viewModel) { EditMessageAction(viewModel) },
            onSpeak = remember(tts) { SpeakTextAction(tts) },
            onResend = remember(viewModel) { ResendMessageAction(viewModel) },
        )
}
}
