package com.example.aichat.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

object ImageCompressor {
    private const val MAX_SIDE = 1024
    private const val JPEG_QUALITY = 85

    /**
     * The image at [uri], its longer side scaled down to [MAX_SIDE], as a Base64 JPEG without line
     * breaks; null when it can't be read.
     */
    fun uriToBase64(context: Context, uri: Uri): String? = try {
        loadBitmap(context, uri)?.let { bitmap ->
            val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
            } else {
                bitmap
            }
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    } catch (_: Exception) {
        null
    }

    /** The image at [uri], read through the ContentResolver; null when it can't be read. */
    fun loadBitmap(context: Context, uri: Uri): Bitmap? =
        runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
}
