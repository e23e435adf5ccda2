/*
 * Installs a roadbook pack and reads it back. installZipIntoCurrentPack empties
 * filesDir/current_pack and unzips the shared file into it. loadPack later parses
 * current_pack/rb.json into the pack's title and count, and its notes. Each note is built by
 * noteFrom from its JSON object, with the icon draws and road branches read from nested arrays.
 */
package com.nortatro.rb_reader

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

/** Replaces filesDir/current_pack with the zip's files (rb.json and the icon images). */
fun installZipIntoCurrentPack(ctx: Context, uri: Uri) {
    val dir = File(ctx.filesDir, "current_pack")
    // The old pack is removed first, so no file from it survives. If the Uri cannot be opened, the
    // folder is left empty.
    dir.deleteRecursively()
    dir.mkdirs()
    ctx.contentResolver.openInputStream(uri)?.use { input ->
        ZipInputStream(input).use { zip ->
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { e ->
                // Folders inside the zip are flattened: every file lands in current_pack.
                File(dir, File(e.name).name).outputStream().use { zip.copyTo(it) }
            }
        }
    }
}

/**
 * A missing key, a JSON null and a value that is not a number all give null. optDouble returns NaN
 * in the last case.
 */
private fun JSONObject.dbl(k: String): Double? = if (isNull(k)) null else optDouble(k).takeUnless { it.isNaN() }

/**
 * A missing array is treated as empty. A member that is not an object throws.
 */
private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else List(length()) { getJSONObject(it) }

private fun noteFrom(o: JSONObject): NoteUI {
    // name is required. Position defaults to the centre (0.5, 0.5), rotation to 0, size to 28 and
    // flipX to false.
    val draws = o.optJSONArray("draws").objects().map { d ->
        IconDraw(
            d.getString("name"), d.optDouble("x", 0.5).toFloat(), d.optDouble("y", 0.5).toFloat(),
            d.optDouble("rot", 0.0).toFloat(), d.optDouble("pxSize", 28.0).toFloat(), d.optBoolean("flipX"),
            pos = d.optJSONArray("pos")?.let { p -> List(p.length()) { p.getDouble(it).toFloat() } }
        )
    }
    // dx and dy are required. A missing one throws, and loadPack then returns null.
    val branches = o.optJSONArray("branches").objects().map { b ->
        BranchVec(
            b.getDouble("dx").toFloat(), b.getDouble("dy").toFloat(), b.optDouble("th", 2.0).toFloat(),
            b.optDouble("ox", 0.0).toFloat(), b.optDouble("oy", 0.0).toFloat(), b.optInt("rt", 0)
        )
    }
    return NoteUI(
        o.dbl("prog"), o.dbl("parz"), o.optString("desc"), o.dbl("cap")?.toInt(), o.dbl("lat"), o.dbl("lon"),
        iconsCount = draws.size, icons = draws.map { it.name }, draws = draws,
        bearingOut = o.dbl("bearingOut")?.toFloat(), branches = branches, bearingIn = o.dbl("bearingIn")?.toFloat(),
        roadTypeIn = o.dbl("roadTypeIn")?.toInt(), roadTypeOut = o.dbl("roadTypeOut")?.toInt(),
        capHdr = o.dbl("capHdr"), capKm = o.dbl("capKm"), extra = o.optBoolean("extra")
    )
}

/** current_pack/rb.json as its PackInfo and notes; null when there is none or it doesn't parse. */
fun loadPack(ctx: Context): Pair<PackInfo, List<NoteUI>>? = runCatching {
    // runCatching turns a missing file, bad JSON or a required key that is absent into null.
    val root = JSONObject(File(ctx.filesDir, "current_pack/rb.json").readText())
    val notes = root.optJSONArray("notes").objects().map(::noteFrom)
    // If "title" is missing, "Roadbook" is used. The note count is the number of notes that were
    // parsed.
    PackInfo(root.optString("title", "Roadbook"), notes.size) to notes
}.getOrNull()
