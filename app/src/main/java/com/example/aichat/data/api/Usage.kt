/*
 * Token counts bound to snake_case JSON keys through Gson annotations; each constructor value
 * defaults to zero.
 */
package com.example.aichat.data.api

import com.google.gson.annotations.SerializedName

data class Usage(
    @SerializedName("prompt_tokens") val promptTokens: Int = 0,
    @SerializedName("completion_tokens") val completionTokens: Int = 0,
    @SerializedName("total_tokens") val totalTokens: Int = 0
)
