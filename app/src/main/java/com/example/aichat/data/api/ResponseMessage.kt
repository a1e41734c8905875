/*
 * Pairs a role string with text content that may be null.
 */
package com.example.aichat.data.api

data class ResponseMessage(
    val role: String,
    val content: String?
)
