/*
 * Draws one chat message with its images and action buttons. Actions are reported through
 * callbacks rather than to a view model: edit passes the id and new text, speak passes the text
 * and resend passes the id. The edit dialog is local state of the bubble, starts from the message
 * text and calls onEdit only on save. UriImage decodes each Uri once with
 * ImageCompressor.loadBitmap and draws a filled box when that fails; the screen's selected-image
 * row uses it too.
 */
package com.example.aichat.ui.chat

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.aichat.domain.model.ChatMessage
import com.example.aichat.domain.model.Role
import com.example.aichat.util.ImageCompressor

/**
 * One message: user messages on the right, the assistant's on the left, with its images and the
 * edit, speak and (for user messages) resend actions.
 */
@Composable
fun MessageBubble(
    message: ChatMessage,
    onEdit: (String, String) -> Unit,
    onSpeak: (String) -> Unit,
    onResend: (String) -> Unit,
) {
    val isUser = message.role == Role.USER
    // Plain remember, so an open edit dialog is lost if this bubble leaves composition.
    var editing by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
    ) {
        // Width is capped at 320dp, so long text wraps inside the bubble instead of spanning the
        // screen.
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (isUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 320.dp)
        ) {
            Column(Modifier.padding(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Images, if any, sit above the text at 72dp each, in a single row.
                    message.imageUris.forEach { UriImage(it, Modifier.size(72.dp)) }
                }
                Text(message.text)
            }
        }
        Row {
            // Every message can be edited and spoken, the assistant's included. Only user messages
            // also get resend.
            IconButton(onClick = { editing = true }) { Icon(Icons.Default.Edit, "编辑") }
            IconButton(onClick = { onSpeak(message.text) }) { Icon(Icons.Default.PlayArrow, "朗读") }
            if (isUser) {
                IconButton(onClick = { onResend(message.id) }) { Icon(Icons.Default.Refresh, "重新发送") }
            }
        }
    }
    if (editing) {
        // Exists only while editing is true, so each opening starts again from the current message
        // text, and cancelled changes are dropped.
        var text by remember { mutableStateOf(message.text) }
        // Dismissing or cancelling never calls onEdit. Saving passes the text as it stands, even
        // when unchanged or empty.
        AlertDialog(
            onDismissRequest = { editing = false },
            title = { Text("编辑消息") },
            text = { OutlinedTextField(value = text, onValueChange = { text = it }) },
            confirmButton = {
                TextButton(onClick = {
                    onEdit(message.id, text)
                    editing = false
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing = false }) { Text("取消") } }
        )
    }
}

/**
 * The image at [uri], read through the ContentResolver; a plain box when it can't be read.
 */
@Composable
fun UriImage(uri: Uri, modifier: Modifier) {
    val context = LocalContext.current
    // Keyed on uri, so the full-size decode runs once per image instead of on every recomposition.
    // It runs during composition on the main thread.
    val bitmap = remember(uri) { ImageCompressor.loadBitmap(context, uri) }
    // Null covers both a Uri that cannot be opened and data that does not decode as an image.
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), "图片", modifier, contentScale = ContentScale.Crop)
    } else {
        Box(modifier.background(MaterialTheme.colorScheme.outlineVariant))
    }
}
