/*
 * Callback that forwards a message id to viewModel.resendMessage.
 */
package com.example.aichat.ui.chat

internal class ResendMessageAction(private val viewModel: ChatViewModel) : Function1<String, Unit> {
public override operator fun invoke(id: String) {
    viewModel.resendMessage(id)
}
}
