/*
 * Wraps viewModel.editMessage as a callback taking a message id and replacement text.
 */
package com.example.aichat.ui.chat

internal class EditMessageAction(private val viewModel: ChatViewModel) : Function2<String, String, Unit> {
public override operator fun invoke(id: String, newText: String) {
    viewModel.editMessage(id, newText)
}
}
