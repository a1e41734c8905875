/*
 * Lays out the chat screen from ChatViewModel.uiState and sends every user action back to the view
 * model. Those actions are typing, picking or photographing images, removing them, sending,
 * dismissing errors, opening or deleting saved conversations and resetting token totals.
 * ChatTopBar is handed this function's MutableState flags for the language menu, the chosen
 * language index and the history and about dialogs. When it flips one, this function recomposes
 * and shows the matching menu or dialog. One TextToSpeech engine is created here, set to the
 * chosen language and shared with every message item.
 */
package com.example.aichat.ui.chat

import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.example.aichat.R
import com.example.aichat.domain.model.ChatMessage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The chat screen: top bar, message list, selected images and input row, and its dialogs.
 */
@Composable
fun ChatScreen(viewModel: ChatViewModel) {
    // Every list and dialog below reads this one snapshot, and each new ChatUiState recomposes the
    // screen.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // These use plain remember, so recreating the activity closes the menu and dialogs and puts
    // the language back to index 0. Only photoUri below is saveable.
    val langMenuExpanded = remember { mutableStateOf(false) }
    val selectedLanguage = remember { mutableStateOf(0) }
    val showHistoryDialog = remember { mutableStateOf(false) }
    val showAboutDialog = remember { mutableStateOf(false) }
    // The index goes straight into entries, so it must stay in 0 until entries.size. Index 0,
    // CHINESE, is the default.
    val currentLanguage = SpeechLanguage.entries[selectedLanguage.value]

    // 朗读: the engine speaks in the selected language once it is ready.
    var ttsReady by remember { mutableStateOf(false) }
    // Built once per composition. The init callback sets ttsReady only when the engine reports
    // SUCCESS.
    val tts = remember { TextToSpeech(context) { ttsReady = it == TextToSpeech.SUCCESS } }
    // Keyed on the same instance, so the engine is shut down when the screen leaves composition.
    DisposableEffect(tts) { onDispose { tts.shutdown() } }
    // Runs again on either key, so the locale is applied once the engine is ready and again after
    // each language pick. Before init nothing is set.
    LaunchedEffect(ttsReady, currentLanguage) { if (ttsReady) tts.language = currentLanguage.locale }

    // 图片: several from the gallery, or a photo taken into the cache path of xml/file_paths.
    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        // GetMultipleContents gives an empty list when the user cancels, and that list is passed
        // on as it is.
        viewModel.addImages(it)
    }
    // Saveable, because the activity can be recreated while the camera app is open and the result
    // callback still needs this Uri.
    var photoUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Only a true result with a photoUri set adds the photo. A cancelled or failed capture adds
    // nothing.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        photoUri?.takeIf { saved }?.let { viewModel.addImages(listOf(it)) }
    }

    // ChatTopBar is a plain class invoked as a composable. A new one is built on each
    // recomposition with the current language.
    Scaffold(
        topBar = {
            ChatTopBar(viewModel, langMenuExpanded, currentLanguage, selectedLanguage, showHistoryDialog, showAboutDialog)()
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            val messages = state.messages
            val listState = rememberLazyListState()
            // Keyed on the count only: adding or removing a message scrolls to the last one, while
            // an edit in place does not scroll.
            LaunchedEffect(messages.size) {
                if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
            }
            // Rebuilt when the list or the engine changes, so item content never works from an
            // older message list.
            val itemContent = remember(messages, tts) { ChatItemContent(messages, viewModel, tts) }
            LazyColumn(state = listState, modifier = Modifier.weight(1f)) {
                // Item keys are built from message ids, so remembered item state, such as an open
                // edit dialog, stays with its message as the list shifts.
                items(
                    count = messages.size,
                    key = ItemKeyLambda({ (it as ChatMessage).id }, messages),
                    contentType = ItemContentTypeLambda({ NullContentType(it as ChatMessage) }, messages)
                ) { itemContent(this, it) }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(horizontal = 8.dp)) {
                // One 56dp thumbnail for each selected image, with a remove button in the
                // top-right corner. Removal is by Uri.
                state.selectedImageUris.forEach { uri ->
                    Box {
                        UriImage(uri, Modifier.size(56.dp))
                        IconButton(onClick = { viewModel.removeImage(uri) }, modifier = Modifier.size(24.dp).align(Alignment.TopEnd)) {
                            Icon(Icons.Default.Close, "移除图片")
                        }
                    }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(8.dp)) {
                IconButton(onClick = { pickImages.launch("image/*") }) { Icon(Icons.Default.Add, "选择图片") }
                // The file name takes the current time in milliseconds, so each photo gets its own
                // name. The authority must match the manifest's FileProvider, or getUriForFile
                // throws.
                TextButton(onClick = {
                    val file = File(context.cacheDir, "images/photo_${System.currentTimeMillis()}.jpg")
                    file.parentFile?.mkdirs()
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                    photoUri = uri
                    takePhoto.launch(uri)
                }) { Text("拍照") }
                OutlinedTextField(
                    value = state.inputText,
                    onValueChange = viewModel::updateInputText,
                    placeholder = { Text("输入消息") },
                    modifier = Modifier.weight(1f)
                )
                // While a request runs, the send button is swapped for a spinner, so this row
                // cannot start a second send.
                if (state.isLoading) {
                    CircularProgressIndicator(Modifier.padding(8.dp).size(32.dp))
                } else {
                    IconButton(onClick = viewModel::sendMessage) { Icon(Icons.Default.Send, "发送") }
                }
            }
        }
    }

    // The dialog stays up for as long as state.error is non-null, and both ways out go through
    // dismissError.
    state.error?.let { error ->
        AlertDialog(
            onDismissRequest = viewModel::dismissError,
            title = { Text("出错了") },
            text = { Text(error) },
            confirmButton = { TextButton(onClick = viewModel::dismissError) { Text("关闭") } }
        )
    }

    if (showHistoryDialog.value) {
        // Remembered only while the dialog is open. Timestamps are epoch milliseconds shown in the
        // device locale.
        val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
        AlertDialog(
            onDismissRequest = { showHistoryDialog.value = false },
            title = { Text("对话历史") },
            text = {
                LazyColumn {
                    // Keyed by id, so ids must be unique. ChatStorage keeps them unique by
                    // dropping the old copy whenever a conversation is saved.
                    items(state.history, key = { it.id }) { saved ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // Opening a conversation closes the dialog straight away.
                                viewModel.loadConversation(saved.id)
                                showHistoryDialog.value = false
                            }
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(saved.title, maxLines = 1)
                                Text(dateFormat.format(Date(saved.timestamp)), style = MaterialTheme.typography.labelSmall)
                            }
                            // Deleting leaves the dialog open, and the row disappears once
                            // state.history no longer holds it.
                            IconButton(onClick = { viewModel.deleteConversation(saved.id) }) {
                                Icon(Icons.Default.Delete, "删除对话")
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showHistoryDialog.value = false }) { Text("关闭") } }
        )
    }

    if (showAboutDialog.value) {
        // The three totals are shown as the state holds them. totalTokens is not computed here
        // from the other two.
        val stats = state.tokenStats
        AlertDialog(
            onDismissRequest = { showAboutDialog.value = false },
            title = { Text(stringResource(R.string.app_name)) },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    Image(painterResource(R.drawable.author_photo), "作者", Modifier.size(96.dp).clip(CircleShape))
                    Text("输入 Token: ${stats.totalPromptTokens}")
                    Text("输出 Token: ${stats.totalCompletionTokens}")
                    Text("总计 Token: ${stats.totalTokens}")
                }
            },
            confirmButton = { TextButton(onClick = { showAboutDialog.value = false }) { Text("关闭") } },
            dismissButton = { TextButton(onClick = viewModel::resetTokenStats) { Text("重置统计") } }
        )
    }
}
