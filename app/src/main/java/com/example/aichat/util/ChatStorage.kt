/*
 * Keeps chat data as Gson JSON in the private SharedPreferences file chat_storage, under three
 * keys: the current messages, the current conversation id and the history of SavedConversation. A
 * Uri adapter lets image Uris inside ChatMessage round-trip as strings. Every history change reads
 * the whole list, changes it and writes it all back. Writes use apply, so later reads in this
 * process see them at once, and the disk write follows.
 */
package com.example.aichat.util

import android.content.Context
import android.net.Uri
import com.example.aichat.domain.model.ChatMessage
import com.example.aichat.domain.model.Role
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/** A conversation in the history, titled by its first user message. */
data class SavedConversation(
    val id: String,
    val title: String,
    val timestamp: Long,
    val messages: List<ChatMessage>
)

/** The current conversation and the history (newest first), as JSON in SharedPreferences. */
class ChatStorage(context: Context) {

    private val prefs = context.getSharedPreferences("chat_storage", Context.MODE_PRIVATE)

    // Uris are kept as their strings.
    private val gson = GsonBuilder()
        .registerTypeHierarchyAdapter(Uri::class.java, object : TypeAdapter<Uri>() {
            override fun write(out: JsonWriter, value: Uri) {
                out.value(value.toString())
            }

            override fun read(reader: JsonReader): Uri = Uri.parse(reader.nextString())
        })
        .create()

    fun saveMessages(messages: List<ChatMessage>) {
        prefs.edit().putString(KEY_MESSAGES, gson.toJson(messages)).apply()
    }

    fun loadMessages(): List<ChatMessage> = read(KEY_MESSAGES, object : TypeToken<List<ChatMessage>>() {})

    fun saveCurrentConversationId(id: String) {
        prefs.edit().putString(KEY_CURRENT_ID, id).apply()
    }

    fun loadCurrentConversationId(): String? = prefs.getString(KEY_CURRENT_ID, null)

    fun loadHistory(): List<SavedConversation> = read(KEY_HISTORY, object : TypeToken<List<SavedConversation>>() {})

    /** Replaces any earlier copy of this conversation and puts it first. */
    fun saveConversationToHistory(id: String, messages: List<ChatMessage>) {
        // Title example: a first user message of 40 characters gives its first 30 characters. With
        // no user message, the title is empty.
        val title = messages.firstOrNull { it.role == Role.USER }?.text.orEmpty().take(TITLE_LENGTH)
        val entry = SavedConversation(id, title, System.currentTimeMillis(), messages)
        // The new entry goes first, followed by the old list without that id. Ids therefore stay
        // unique, and the most recently saved conversation comes first.
        saveHistory(listOf(entry) + loadHistory().filter { it.id != id })
    }

    /**
     * An unknown id gives an empty list rather than an error.
     */
    fun loadConversationFromHistory(id: String): List<ChatMessage> =
        loadHistory().firstOrNull { it.id == id }?.messages ?: emptyList()

    fun deleteConversationFromHistory(id: String) {
        saveHistory(loadHistory().filter { it.id != id })
    }

    /** Empties the current conversation; the history stays. */
    fun clear() {
        prefs.edit().remove(KEY_MESSAGES).remove(KEY_CURRENT_ID).apply()
    }

    private fun saveHistory(history: List<SavedConversation>) {
        prefs.edit().putString(KEY_HISTORY, gson.toJson(history)).apply()
    }

    /**
     * A missing key, or JSON that parses to null, gives an empty list. The TypeToken carries the
     * element type, so Gson builds ChatMessage or SavedConversation objects rather than maps.
     */
    private fun <T> read(key: String, type: TypeToken<List<T>>): List<T> =
        prefs.getString(key, null)?.let { gson.fromJson(it, type) } ?: emptyList()

    private companion object {
        const val KEY_MESSAGES = "messages"
        const val KEY_CURRENT_ID = "current_id"
        const val KEY_HISTORY = "history"
        // Counted in chars by take, so a character outside the BMP uses two of them.
        const val TITLE_LENGTH = 30
    }
}
