/*
 * Toggles speech: a tap while speaking stops playback, otherwise it speaks the text, replacing
 * anything queued.
 */
package com.example.aichat.ui.chat

import android.speech.tts.TextToSpeech

internal class SpeakTextAction(private val tts: TextToSpeech) : Function1<String, Unit> {
public override operator fun invoke(content: String) {
    if (tts.isSpeaking) { tts.stop()
                    } else { tts.speak(content, TextToSpeech.QUEUE_FLUSH, null, null) }
}
}
