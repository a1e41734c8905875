/*
 * Draws the chat screen's top app bar: a title, a language badge with a dropdown picker, and
 * buttons for history, clearing and the about screen. Nearly all state lives in MutableState
 * holders passed in by the caller; the bar only flips those flags or writes the chosen index, and
 * the caller reacts to the change. Clearing is the one action that calls the view model directly.
 * The badge shows currentLanguage, which is separate from selectedLanguage, so it changes only
 * when the caller builds the bar with a new value.
 */
package com.example.aichat.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each MutableState is shared with the caller, so writes made here are read by whoever owns it.
 */
internal class ChatTopBar(private val viewModel: ChatViewModel, private val langMenuExpanded: MutableState<Boolean>, private val currentLanguage: SpeechLanguage, private val selectedLanguage: MutableState<Int>, private val showHistoryDialog: MutableState<Boolean>, private val showAboutDialog: MutableState<Boolean>) {
@Composable
public operator fun invoke() {
    TopAppBar(title = { Text(
                text = "AI Chat"
            ) }, actions = {
                        // 语言选择
                        Box(contentAlignment = Alignment.TopStart) {
                            // The tinted 46 by 36 dp badge opens the menu by setting
                            // langMenuExpanded to true.
                            Surface(
                                modifier = Modifier
                                    .height(36.dp)
                                    .width(46.dp)
                                    .clickable { langMenuExpanded.value = true },
                                shape = RoundedCornerShape(8.dp),
                                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                            ) {
                                Text(
                                    currentLanguage.displayName,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.padding(6.dp, 2.dp)
                                )
                            }
                            // Both picking an item and dismissing set langMenuExpanded back to
                            // false, so the menu closes after every choice.
                            DropdownMenu(
                                expanded = langMenuExpanded.value,
                                onDismissRequest = { langMenuExpanded.value = false }
                            ) {
                                // The stored value is the entry's position in
                                // SpeechLanguage.entries, and displayNames is read at that same
                                // position, so it needs at least as many items; for example, index
                                // 2 reads displayNames[2].
                                SpeechLanguage.entries.forEachIndexed { index, lang ->
                                    DropdownMenuItem(
                                        text = { Text("${SpeechLanguage.displayNames[index]} (${lang.displayName})") },
                                        onClick = {
                                            selectedLanguage.value = index
                                            langMenuExpanded.value = false
                                        }
                                    )
                                }
                            }
                        }

                        // 对话历史
                        IconButton(onClick = { showHistoryDialog.value = true }) {
                            // History and about only raise flags; the caller decides which dialog
                            // to show.
                            Icon(Icons.Default.List, "对话历史")
                        }

                        // 清空对话
                        IconButton(onClick = { viewModel.clearConversation() }) {
                            // Clears at once through the view model, with no confirmation step.
                            Icon(Icons.Default.Delete, "清空对话")
                        }

                        // 关于
                        IconButton(onClick = { showAboutDialog.value = true }) {
                            Icon(Icons.Default.Info, "关于")
                        }
                    }, colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                titleContentColor = MaterialTheme.colorScheme.onPrimaryContainer
            ))
}
}
