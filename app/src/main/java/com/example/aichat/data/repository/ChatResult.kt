/*
 * Holds the reply text and token usage, null when absent.
 */
package com.example.aichat.data.repository

import com.example.aichat.data.api.Usage

data class ChatResult(
    val text: String,
    val usage: Usage?
)
