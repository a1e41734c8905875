/*
 * Content-type function that gives every chat message the same null type.
 */
package com.example.aichat.ui.chat

import com.example.aichat.domain.model.ChatMessage

internal object NullContentType : Function1<ChatMessage, Any?> {
public override operator fun invoke(it: ChatMessage): Any? {
    return null
}
}
