package com.example.aichat.data.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Settings (system properties): aichat.baseUrl, the API's base URL ending in "/", and
 * aichat.apiKey, sent as a Bearer token. Both are read at each use, so a run or a test can point
 * the app at another server.
 */
object ApiClient {
    private const val DEFAULT_BASE_URL = "https://api.groq.com/openai/v1/"

    private val services = mutableMapOf<String, GroqApi>()

    private val httpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val key = System.getProperty("aichat.apiKey", "")
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $key").build())
        }
        .build()

    val groqApi: GroqApi
        get() {
            val baseUrl = System.getProperty("aichat.baseUrl", DEFAULT_BASE_URL)
            return synchronized(services) {
                services.getOrPut(baseUrl) {
                    Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .client(httpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(GroqApi::class.java)
                }
            }
        }
}
