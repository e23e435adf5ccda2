/*
 * STAND-IN for Android's media provider (MediaStore, authority "media"), which the host,
 * Robolectric, does not serve as the app needs it (its own fake renames files and drops the
 * trailing '/' of RELATIVE_PATH). Not part of the app: the start (start/RbLauncher.kt) and the
 * tests register it. It keeps MediaStore.Downloads rows (_ID, DISPLAY_NAME, MIME_TYPE,
 * RELATIVE_PATH ending in '/', IS_PENDING) in memory and each row's bytes in the file
 * root/RELATIVE_PATH/DISPLAY_NAME; openFile honours the modes "r", "w", "wt" and "wa".
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

class MediaProviderStub : ContentProvider() {
    /** Folder that holds the files; the start points it at its output folder. */
    lateinit var root: File
    private val rows = linkedMapOf<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate(): Boolean {
        root = File(context!!.cacheDir, "media")
        return true
    }

    private fun fileOf(row: ContentValues) =
        File(root, row.getAsString(MediaColumns.RELATIVE_PATH) + row.getAsString(MediaColumns.DISPLAY_NAME))

    /** Rows of the uri's _ID (when it ends in one) that meet a "column=?" selection. */
    private fun matching(uri: Uri, selection: String?, args: Array<out String>?): List<ContentValues> {
        val id = uri.lastPathSegment?.toLongOrNull()
        // Only a single "column=?" selection is read, compared with the first argument, whereas
        // Android's media provider evaluates any SQL WHERE clause.
        val column = selection?.substringBefore('=')?.trim()
        return rows.values.filter { row ->
            (id == null || row.getAsLong(MediaColumns._ID) == id) &&
                (column == null || row.getAsString(column) == args?.firstOrNull())
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        row.put(MediaColumns.RELATIVE_PATH, row.getAsString(MediaColumns.RELATIVE_PATH).orEmpty().trimEnd('/') + "/")
        if (!row.containsKey(MediaColumns.IS_PENDING)) row.put(MediaColumns.IS_PENDING, 0)
        val id = nextId++
        row.put(MediaColumns._ID, id)
        rows[id] = row
        fileOf(row).apply { parentFile?.mkdirs() }.writeBytes(ByteArray(0))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.RELATIVE_PATH)
        return MatrixCursor(columns).apply {
            // sortOrder is ignored, so rows come back in insertion order, unlike Android's media
            // provider, which sorts by it.
            matching(uri, selection, selectionArgs).forEach { row -> addRow(columns.map { row.get(it) }) }
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val hit = matching(uri, selection, selectionArgs)
        // A new DISPLAY_NAME or RELATIVE_PATH leaves the bytes in the old file, whereas Android's
        // media provider moves the file.
        hit.forEach { row -> values?.let { row.putAll(it) } }
        return hit.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val hit = matching(uri, selection, selectionArgs)
        hit.forEach { row -> fileOf(row).delete(); rows.remove(row.getAsLong(MediaColumns._ID)) }
        return hit.size
    }

    override fun getType(uri: Uri): String? = matching(uri, null, null).singleOrNull()?.getAsString(MediaColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = matching(uri, null, null).singleOrNull() ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(fileOf(row), ParcelFileDescriptor.parseMode(mode))
    }
}
