/*
 * Holds the state of one chat screen and drives a send-and-reply cycle against a remote model,
 * saving everything locally. The UI observes uiState and calls the public methods. Each message
 * change updates the private conversation first, then writes it through ChatStorage, then copies
 * the message list into uiState, so the three stay in step. sendMessage runs image encoding, link
 * fetching and the model call off the main thread, while conversation edits stay on
 * viewModelScope's dispatcher. Token counters live in a separate preferences file and are totalled
 * across conversations, so they carry over when a chat is cleared or switched.
 */
package com.example.aichat.ui.chat

import android.app.Application
import android.location.Geocoder
import android.location.LocationManager
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.aichat.data.repository.ChatRepository
import com.example.aichat.domain.model.ChatMessage
import com.example.aichat.domain.model.Conversation
import com.example.aichat.domain.model.Role
import com.example.aichat.util.ChatStorage
import com.example.aichat.util.ImageCompressor
import com.example.aichat.util.WebScraper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.Locale
import java.util.UUID

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ChatRepository()
    private val chatStorage = ChatStorage(application)
    /**
     * Cumulative token counts are stored under three Long keys: loadTokenStats reads them,
     * addTokenUsage writes them and resetTokenStats wipes them.
     */
    private val statsPrefs = application.getSharedPreferences("token_stats", android.content.Context.MODE_PRIVATE)

    private val _uiState = MutableStateFlow(ChatUiState())
    val uiState: StateFlow<ChatUiState> = _uiState.asStateFlow()

    /**
     * Source of truth for messages and location; uiState.messages is only a copy refreshed after
     * each change, and location never appears in uiState.
     */
    private var conversation = Conversation()

    /**
     * Key under which the current messages are filed in history; a fresh random id is used unless
     * init restores a saved one.
     */
    private var currentConversationId: String = UUID.randomUUID().toString()

    /**
     * Restores the previous session synchronously on creation, so the first emitted uiState
     * already holds messages, token totals and history.
     */
    init {
        // Load current conversation
        val savedId = chatStorage.loadCurrentConversationId()
        if (savedId != null) currentConversationId = savedId

        // Load saved messages
        val saved = chatStorage.loadMessages()
        // An empty load keeps the default Conversation and leaves the state untouched.
        if (saved.isNotEmpty()) {
            conversation = conversation.copy(messages = saved)
            _uiState.update { it.copy(messages = saved) }
        }

        // Load saved token stats
        loadTokenStats()

        // Load history list
        refreshHistory()
    }

    private fun refreshHistory() {
        _uiState.update { it.copy(history = chatStorage.loadHistory()) }
    }

    private fun loadTokenStats() {
        val stats = TokenStats(
            totalPromptTokens = statsPrefs.getLong("prompt_tokens", 0),
            totalCompletionTokens = statsPrefs.getLong("completion_tokens", 0),
            totalTokens = statsPrefs.getLong("total_tokens", 0)
        )
        _uiState.update { it.copy(tokenStats = stats) }
    }

    /**
     * Adds one response's usage to the running totals read from uiState, so a stored prompt total
     * of 100 plus 20 gives 120. It then writes all three totals to preferences asynchronously with
     * apply and publishes them.
     */
    private fun addTokenUsage(promptTokens: Int, completionTokens: Int, totalTokens: Int) {
        val current = _uiState.value.tokenStats
        val updated = TokenStats(
            totalPromptTokens = current.totalPromptTokens + promptTokens,
            totalCompletionTokens = current.totalCompletionTokens + completionTokens,
            totalTokens = current.totalTokens + totalTokens
        )
        statsPrefs.edit()
            .putLong("prompt_tokens", updated.totalPromptTokens)
            .putLong("completion_tokens", updated.totalCompletionTokens)
            .putLong("total_tokens", updated.totalTokens)
            .apply()
        _uiState.update { it.copy(tokenStats = updated) }
    }

    /**
     * Writes the current list and id, then mirrors the list into history under the same id so the
     * history list shows the latest version; an empty conversation is never filed in history.
     */
    private fun persistMessages() {
        chatStorage.saveMessages(conversation.messages)
        chatStorage.saveCurrentConversationId(currentConversationId)
        // Also save to history
        if (conversation.messages.isNotEmpty()) {
            chatStorage.saveConversationToHistory(currentConversationId, conversation.messages)
            refreshHistory()
        }
    }

    /**
     * Fills the conversation's location from the network fix, or the GPS fix as fallback. Any
     * exception, including a missing location permission, is swallowed; it and a null fix both
     * leave the previous location in place.
     */
    fun updateLocation() {
        try {
            val locationManager = getApplication<Application>()
                .getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
            val location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?: locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (location != null) {
                val geocoder = Geocoder(getApplication(), Locale.getDefault())
                @Suppress("DEPRECATION")
                val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                val address = addresses?.firstOrNull()
                val parts = mutableListOf<String>()
                address?.locality?.let { parts.add(it) }
                address?.adminArea?.let { parts.add(it) }
                address?.countryName?.let { parts.add(it) }
                // Non-null locality, admin area and country are joined with ", "; when none is
                // present, raw coordinates such as "48.1, 11.5" are used instead.
                conversation = conversation.copy(
                    location = if (parts.isNotEmpty()) parts.joinToString(", ")
                    else "${location.latitude}, ${location.longitude}"
                )
            }
        } catch (_: Exception) {
            // Location not available, skip
        }
    }

    fun updateInputText(text: String) {
        _uiState.update { it.copy(inputText = text) }
    }

    /**
     * Add image URIs to the selected list.
     * The actual Base64 conversion happens in [sendMessage] on a background
     * thread so this method returns immediately.
     */
    fun addImages(uris: List<Uri>) {
        _uiState.update {
            // Appends and caps the list at five, keeping the earliest: three selected plus four
            // new gives seven, so the last two new ones are dropped. Duplicates are not removed.
            val combined = it.selectedImageUris + uris
            it.copy(selectedImageUris = combined.take(5))
        }
    }

    fun removeImage(uri: Uri) {
        _uiState.update {
            // List minus removes only the first matching entry.
            it.copy(selectedImageUris = it.selectedImageUris - uri)
        }
    }

    fun sendMessage() {
        // State is read before launching, so the text and images sent are those present at the
        // moment of the call.
        val state = _uiState.value
        val text = state.inputText.trim()
        val uris = state.selectedImageUris
        // Nothing is sent when the text is blank and no images are attached.
        if (text.isBlank() && uris.isEmpty()) return

        viewModelScope.launch {
            // Convert URIs to Base64 on a background thread to avoid ANR
            val base64Images = withContext(Dispatchers.IO) {
                // URIs for which conversion returns null are dropped, so imageBase64s can be
                // shorter than imageUris.
                uris.mapNotNull { uri -> ImageCompressor.uriToBase64(getApplication(), uri) }
            }

            // Step 1: Show the user's message immediately
            val userMessage = ChatMessage(
                role = Role.USER,
                text = text,
                imageUris = uris,
                imageBase64s = base64Images
            )
            // The user message is saved and shown before any network work, and the input is
            // cleared with isLoading set so the UI can show progress.
            conversation = conversation.copy(
                messages = conversation.messages + userMessage
            )
            persistMessages()
            _uiState.update {
                it.copy(
                    messages = conversation.messages,
                    inputText = "",
                    selectedImageUris = emptyList(),
                    isLoading = true,
                    error = null
                )
            }

            // Step 2: Check for URLs and fetch web content in background
            val webContent = try {
                // Each fetched page is wrapped in start and end markers, and each failure becomes
                // a bracketed note with its error message. An empty result or any thrown exception
                // yields null, and the text is then sent unchanged.
                withContext(Dispatchers.IO) {
                    val fetchResults = WebScraper.fetchUrlContents(text)
                    if (fetchResults.isNotEmpty()) {
                        val webContentBuilder = StringBuilder()
                        for ((url, result) in fetchResults) {
                            result.onSuccess { content ->
                                webContentBuilder.append("\n--- Web page content from: $url ---").append('\n')
                                webContentBuilder.append(content).append('\n')
                                webContentBuilder.append("--- End of web page content ---\n\n")
                            }.onFailure { error ->
                                webContentBuilder.append("\n[Failed to fetch ${url}: ${error.message}]").append('\n')
                            }
                        }
                        webContentBuilder.toString()
                    } else {
                        null
                    }
                }
            } catch (_: Exception) {
                // Web scraping failed; proceed with original text
                null
            }

            // Append web content to the last user message, only in the copy sent to the API
            val conversationToSend = if (webContent != null) {
                // The last message is taken to be the user message just added. Only this copy gets
                // the page content; the stored conversation keeps the original text, so fetched
                // content is never saved or shown.
                val messagesWithWeb = conversation.messages.toMutableList()
                val lastIndex = messagesWithWeb.lastIndex
                val lastUserMsg = messagesWithWeb[lastIndex]
                messagesWithWeb[lastIndex] = lastUserMsg.copy(
                    text = lastUserMsg.text + "\n\n" + webContent
                )
                conversation.copy(messages = messagesWithWeb)
            } else {
                conversation
            }

            // Step 3: Send to API (network call on IO dispatcher)
            val result = withContext(Dispatchers.IO) {
                // Sends the whole history, with the last message augmented, in one call; the
                // returned Result is unpacked below.
                repository.sendMessage(conversationToSend)
            }

            // On success the reply is appended to the real conversation, not to
            // conversationToSend, then saved, and usage is counted if reported. On failure the
            // user message stays saved without a reply and only the error text is set.
            result.fold(
                onSuccess = { response ->
                    // Show assistant response immediately
                    val assistantMessage = ChatMessage(
                        role = Role.ASSISTANT,
                        text = response.text
                    )
                    conversation = conversation.copy(
                        messages = conversation.messages + assistantMessage
                    )
                    persistMessages()
                    response.usage?.let {
                        addTokenUsage(it.promptTokens, it.completionTokens, it.totalTokens)
                    }
                    _uiState.update {
                        it.copy(
                            messages = conversation.messages,
                            isLoading = false
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = error.message ?: "Unknown error"
                        )
                    }
                }
            )
        }
    }

    /**
     * Files the current messages in history, then starts a new id and an empty conversation that
     * keeps the location. uiState is rebuilt from defaults, so input, images, error and loading
     * reset while token totals and history carry over.
     */
    fun clearConversation() {
        // Save current to history before clearing
        if (conversation.messages.isNotEmpty()) {
            chatStorage.saveConversationToHistory(currentConversationId, conversation.messages)
        }
        currentConversationId = UUID.randomUUID().toString()
        conversation = Conversation(location = conversation.location)
        chatStorage.clear()
        _uiState.update {
            ChatUiState(
                tokenStats = it.tokenStats,
                history = chatStorage.loadHistory()
            )
        }
    }

    /**
     * Saves the outgoing conversation under its own id before switching. It then makes the loaded
     * one current both in memory and in storage, so it is restored after a restart. Location
     * carries over because copy replaces only the messages.
     */
    fun loadConversation(id: String) {
        // Save current first
        if (conversation.messages.isNotEmpty()) {
            chatStorage.saveConversationToHistory(currentConversationId, conversation.messages)
        }
        val saved = chatStorage.loadConversationFromHistory(id)
        currentConversationId = id
        conversation = conversation.copy(messages = saved)
        chatStorage.saveMessages(saved)
        chatStorage.saveCurrentConversationId(id)
        _uiState.update {
            it.copy(
                messages = saved,
                history = chatStorage.loadHistory()
            )
        }
    }

    /**
     * Removes only the history entry; the in-memory conversation and the shown messages are
     * untouched even when id is the current one.
     */
    fun deleteConversation(id: String) {
        chatStorage.deleteConversationFromHistory(id)
        refreshHistory()
    }

    fun resetTokenStats() {
        // After the file is cleared, all three keys read back as their zero default.
        statsPrefs.edit().clear().apply()
        _uiState.update { it.copy(tokenStats = TokenStats()) }
    }

    /**
     * Replace the text of the message with [messageId] and persist the conversation.
     */
    fun editMessage(messageId: String, newText: String) {
        // Matches by id, and an unknown id leaves the list unchanged but still saves it. Only the
        // text changes; images and later messages, including any reply, keep their values.
        val updatedMessages = conversation.messages.map { msg ->
            if (msg.id == messageId) msg.copy(text = newText) else msg
        }
        conversation = conversation.copy(messages = updatedMessages)
        persistMessages()
        _uiState.update { it.copy(messages = conversation.messages) }
    }

    /**
     * Resend a user message (drops it and everything after it, then sends it again).
     */
    fun resendMessage(messageId: String) {
        // Find the message index
        val index = conversation.messages.indexOfFirst { it.id == messageId }
        // Unknown ids and non-user messages are ignored.
        if (index < 0) return
        val msg = conversation.messages[index]
        if (msg.role != Role.USER) return

        // Remove this message and all messages after it (including any AI response)
        val trimmed = conversation.messages.subList(0, index)
        // Keeps only the messages before index, so resending the third of five leaves the first
        // two; the resent message comes back as a new ChatMessage.
        conversation = conversation.copy(messages = trimmed)
        persistMessages()
        _uiState.update { it.copy(messages = trimmed) }

        // Re-send with the same text and images
        _uiState.update {
            // The original text and image URIs go back into the input so sendMessage rebuilds the
            // message from them, with Base64 regenerated; any text the user had typed is
            // overwritten.
            it.copy(
                inputText = msg.text,
                selectedImageUris = msg.imageUris
            )
        }
        sendMessage()
    }

    fun dismissError() {
        _uiState.update { it.copy(error = null) }
    }
}
