/*
 * Saves a bitmap as a PNG in the shared Downloads/RB_Reader folder through MediaStore and returns
 * the new content URI, or null when the insert fails. The entry is created pending, written, and
 * then published by clearing the pending flag.
 */
package com.nortatro.rb_reader

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import java.io.OutputStream

object BarcodeUtils {
    fun saveBarcodePngToDownloads(ctx: Context, bmp: Bitmap, fileName: String): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/RB_Reader")
            // While IS_PENDING is 1, other apps don't see the half-written file; the update below
            // sets it to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = ctx.contentResolver
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        resolver.openOutputStream(uri)?.use { out: OutputStream ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return uri
    }
}
