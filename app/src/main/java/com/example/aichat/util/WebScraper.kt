package com.example.aichat.util

import org.jsoup.Jsoup

object WebScraper {
    private val URL_PATTERN = Regex("""https?://\S+""")
    private const val MAX_CHARS = 8000
    private const val TIMEOUT_MS = 10_000

    /**
     * Each http(s) URL in [text] with its page's title and visible text, cut to [MAX_CHARS], or the
     * failure to fetch it; empty when the text has no URL.
     */
    fun fetchUrlContents(text: String): Map<String, Result<String>> =
        URL_PATTERN.findAll(text).map { it.value }.associateWith { url ->
            runCatching {
                val page = Jsoup.connect(url).timeout(TIMEOUT_MS).get()
                "${page.title()}\n${page.body().text()}".take(MAX_CHARS)
            }
        }
}
