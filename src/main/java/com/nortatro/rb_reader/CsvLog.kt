/*
 * Keeps a CSV log of a roadbook run in the shared Downloads collection under Download/RB_Reader,
 * and reaches the file through a content URI saved in private preferences. initCsv, reinitCsv or
 * adoptCsvUri must set that URI first: the two init functions create or find the file, write a
 * 15-character header of team, date and time, and store its URI. The append methods then open the
 * saved URI in append mode to add NOTE and END rows, and each one silently does nothing when no
 * URI is stored. updateMetaExtended later rewrites the header in place with counters, distance and
 * average speed, and keeps the remaining rows.
 */
package com.nortatro.rb_reader

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.core.net.toUri
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.round
import org.json.JSONObject

/**
 * CsvLog — Log CSV su MediaStore (Downloads)
 */
object CsvLog {

    // ==== prefs ====
    private const val PREFS = "rb_csv_prefs"
    /**
     * The stored value is the URI string of the current CSV, the one piece of state that every
     * reader and writer here goes through.
     */
    private const val KEY_URI = "csv_uri"
    /**
     * Used both as the insert location and as the folder that findDownloadByName requires, so a
     * file with the same name in another folder is not picked up.
     */
    private const val REL_PATH = "Download/RB_Reader"

    // ==== API PUBBLICA ====
    fun initCsv(ctx: Context, teamId: String? = null, eventId: String? = null): Boolean {
        // Returns false without creating anything when rb.json is missing; the hash is not part of
        // this file name.
        val (name, md5) = readRbNameAndHash(ctx) ?: return false
        val yymm = SimpleDateFormat("yyMM", Locale.US).format(Date())
        // A null or blank team id becomes "xx", otherwise the trimmed id is used. Name "Giro" and
        // team "12" give "Giro12" plus two year digits, two month digits and ".csv".
        val cat = teamId?.trim()?.ifEmpty { null } ?: "xx"
        val fileName = "$name$cat$yymm.csv"

        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "text/csv")
            put(MediaStore.Downloads.RELATIVE_PATH, REL_PATH)
        }
        // Each call inserts a new Downloads entry; on a null result it returns false and the saved
        // URI stays as before.
        val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return false

        val dd = SimpleDateFormat("ddMMyy", Locale.US).format(Date())
        val hh = SimpleDateFormat("HHmmss", Locale.US).format(Date())
        // A blank or null team id gives "000" and "7" gives "007". padStart never truncates, so
        // ids longer than three characters widen the header, and updateMetaExtended then reads its
        // fixed 3/6/6 slices from shifted positions.
        val team3 = (teamId ?: "").ifBlank { "0" }.padStart(3, '0')
        val headerLine = team3 + dd + hh

        // "wt" truncates, so the header is the only line. If the stream can't be opened the
        // function returns false, and the entry already inserted stays in MediaStore without
        // becoming current.
        ctx.contentResolver.openOutputStream(uri, "wt")?.use { os ->
            os.write(headerLine.toByteArray(Charsets.UTF_8))
            os.write("\n".toByteArray(Charsets.UTF_8))
        } ?: return false
        // Saved only after the header is written, so later appends go to the new file.
        saveCsvUri(ctx, uri)
        return true
    }
    /**
     * Nulls become empty fields, and doubles get six decimals with a dot whatever the device
     * locale: 45.1 becomes "45.100000", so no comma appears inside a coordinate.
     */
    private fun appendNoteFmt(value: Any?): String {
        return when (value) {
            null -> ""
            is Double -> String.format(Locale.US, "%.6f", value)
            else -> value.toString()
        }
    }
    /**
     * Failures in the resolver calls propagate to the caller, while a missing saved URI makes the
     * call a silent no-op.
     */
    @Throws(IOException::class)
    fun appendNote(
        ctx: Context,
        noteIdx: Int,
        tsIso: String,           // ISO time
        valLat: Double?,
        valLon: Double?,
        parzTripM: Int,
        parzNoteM: Int,
        targetLat: Double?,
        targetLon: Double?,
        limitStr: String?,
        cap: String
    ) {
        // Eleven columns in fixed order; cap and limitStr are written raw, so a comma inside them
        // adds a column.
        val fields = listOf(
            "NOTE",
            noteIdx,
            tsIso,
            appendNoteFmt(valLat),
            appendNoteFmt(valLon),
            parzTripM,
            parzNoteM,
            appendNoteFmt(targetLat),
            appendNoteFmt(targetLon),
            limitStr ?: "",
            cap
        )
        val line = fields.joinToString(",") + "\n"
        val uri = getCsvUri(ctx) ?: return
        // "wa" opens for append, so each call adds exactly one line after the existing content; a
        // null stream is ignored.
        ctx.contentResolver.openOutputStream(uri, "wa")?.use { os ->
            os.write(line.toByteArray(Charsets.UTF_8))
        }
    }

    // Come appendNote, con le ultime 4 cifre del CAP e dCap4 (limitato a 0..9999)
    fun appendNoteD(
        ctx: Context,
        noteIdx: Int,
        tsIso: String,           // ISO time
        valLat: Double?,
        valLon: Double?,
        parzTripM: Int,
        parzNoteM: Int,
        targetLat: Double?,
        targetLon: Double?,
        limitStr: String?,
        cap: String?,
        dCap4: Int
    ) {
        // Unlike appendNote, coordinates here go through Double.toString, so 45.1 is written
        // "45.1" and very small values may appear in exponent form.
        val uri = getCsvUri(ctx) ?: return

        val latS = valLat?.toString() ?: ""
        val lonS = valLon?.toString() ?: ""
        val tLatS = targetLat?.toString() ?: ""
        val tLonS = targetLon?.toString() ?: ""
        val limit = limitStr ?: ""

        // Keeps the last four characters and left-pads with '0': "20121" gives "0121", "12" gives
        // "0012", null gives "0000".
        val capTail = (cap ?: "").takeLast(4).padStart(4, '0')
        // Clamped before formatting: 12345 becomes "9999" and -3 becomes "0000", so the column
        // always has four digits.
        val dTail = "%04d".format(dCap4.coerceIn(0, 9999))

        val line = buildString {
            append("NOTE").append(",")
            append(noteIdx).append(",")
            append(tsIso).append(",")
            append(latS).append(",")
            append(lonS).append(",")
            append(parzTripM).append(",")
            append(parzNoteM).append(",")
            append(tLatS).append(",")
            append(tLonS).append(",")
            append(limit).append(",")
            append(capTail).append(",")
            append(dTail).append("\n")
        }

        // use closes the writer, which flushes it; without that flush the buffered line would not
        // reach the file.
        ctx.contentResolver.openOutputStream(uri, "wa")?.bufferedWriter(Charsets.UTF_8)?.use { w ->
            w.write(line)
        }
    }


    // ULTIMA LINEA: END,tsIso  (stesso uri salvato)
    fun appendEnd(ctx: Context, tsIso: String) {
        val uri = getCsvUri(ctx) ?: return
        // Meant as the last row, but nothing here stops later appends from following it.
        val line = "END,$tsIso\n"
        ctx.contentResolver.openOutputStream(uri, "wa")?.use { os ->
            os.write(line.toByteArray(Charsets.UTF_8))
        }
    }


    /**
     * Unlike initCsv, the name is fixed per roadbook content (name, underscore, 8-character hash),
     * so repeated calls reuse the same file.
     */
    fun reinitCsv(ctx: Context, teamId: String? = null, eventId: String? = null): Boolean {
        // 1) deduci i parametri come sopra
        val (rbName, rbMd5) = readRbNameAndHash(ctx) ?: return false
        val fileName = "${rbName}_$rbMd5.csv"

        // 2) prova a recuperare il file esistente (con lo stesso nome)
        val existing = findDownloadByName(ctx, fileName)
        // An existing match is reused, but the header write below opens it with "wt" and so
        // discards all its earlier rows.
        val uri: Uri = existing ?: run {
            // se non lo trovi, prova a crearlo
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "text/csv")
                put(MediaStore.Downloads.RELATIVE_PATH, REL_PATH)
            }
            ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
        }

        // 3) sovrascrivi l'intestazione
        val ok = writeHeader(ctx, uri, rbName, rbMd5, teamId, eventId)
        // On failure the stored URI keeps pointing at the previous file.
        if (!ok) return false

        // 4) aggiorna il riferimento persistito
        saveCsvUri(ctx, uri)
        return true
    }

    /** Cerca in MediaStore.Downloads un file con questo nome dentro REL_PATH. */
    private fun findDownloadByName(ctx: Context, fileName: String): Uri? {
        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Downloads.RELATIVE_PATH
        )
        // Only the name is filtered in the query; the folder is checked row by row below, because
        // the stored relative path may end with '/'.
        val selection = "${MediaStore.Downloads.DISPLAY_NAME}=?"
        val args = arrayOf(fileName)

        ctx.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            projection, selection, args, null
        )?.use { c ->
            while (c.moveToNext()) {
                // Indices follow the projection order, so 0 is _ID and 2 is RELATIVE_PATH. A null
                // path becomes empty and never matches.
                val rel = c.getString(2).orEmpty()
                if (rel.trimEnd('/').equals(REL_PATH, ignoreCase = true)) {
                    val id = c.getLong(0)
                    // Returns the first row whose folder matches, ignoring case; any later
                    // duplicates are ignored.
                    return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
                }
            }
        }
        return null
    }

    /** Scrive la riga di intestazione nel file indicato. */
    private fun writeHeader(
        ctx: Context,
        uri: Uri,
        rbName: String,
        rbMd5: String,
        teamId: String?,
        eventId: String?
    ): Boolean {
        val dd = SimpleDateFormat("ddMMyy", Locale.US).format(Date())
        val hh = SimpleDateFormat("HHmmss", Locale.US).format(Date())
        // Same header layout as initCsv: three team characters, ddMMyy and HHmmss, 15 characters
        // for team ids up to three long.
        val team3 = (teamId ?: "").ifBlank { "0" }.padStart(3, '0')
        val headerLine = team3 + dd + hh
        ctx.contentResolver.openOutputStream(uri, "wt")?.use { os ->
            os.write(headerLine.toByteArray(Charsets.UTF_8))
            os.write("\n".toByteArray(Charsets.UTF_8))
        } ?: return false
        return true
    }

    // ==== store ====
    private fun saveCsvUri(ctx: Context, uri: Uri?) {
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // getCsvUri sees the new value immediately.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_URI, uri?.toString()).apply()
    }
    private fun getCsvUri(ctx: Context): Uri? {
        val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URI, null)
        return s?.toUri()
    }

    // ===== helpers =====
    private fun md5Short(f: File): String {
        // The whole file is read into memory, and the 32-hex-digit digest is cut to its first 8
        // characters; read errors propagate.
        val md = MessageDigest.getInstance("MD5")
        val bytes = f.inputStream().use { it.readBytes() }
        return md.digest(bytes).joinToString("") { b -> "%02x".format(b) }.take(8)
    }


    internal fun readRbNameAndHash(ctx: Context): Pair<String, String>? {
        val f = File(ctx.filesDir, "current_pack/rb.json")
        // Without the pack file no name or hash is produced, and both init functions return false.
        if (!f.exists()) return null

        // Prova a leggere un nome "umano" dal JSON, altrimenti cade sul folder del pack
        val keys = listOf("titolo", "title", "name", "rb_name", "roadbook", "packName")
        val name =
            try {
                // Keys are tried in list order, first under "meta", then at the top level; the
                // first non-blank value wins.
                val root = JSONObject(f.readText())
                val metaName = root.optJSONObject("meta")?.let { m ->
                    keys.asSequence().mapNotNull { k -> m.optString(k, null) }.firstOrNull { !it.isNullOrBlank() }
                }
                val topName = keys.asSequence().mapNotNull { k -> root.optString(k, null) }.firstOrNull { !it.isNullOrBlank() }
                // Falls back to the name of the folder holding rb.json, which is "current_pack",
                // and then to an empty string.
                metaName ?: topName ?: f.parentFile?.name ?: ""
            } catch (_: Exception) {
                // Malformed JSON also falls back to the folder name; md5Short below is outside the
                // try, so its errors propagate.
                f.parentFile?.name ?: ""
            }
        return name to md5Short(f)
    }

    /** Nome visualizzato del file indicato da uri. */
    private fun displayNameOf(ctx: Context, uri: Uri): String? =
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            .use { c -> if (c != null && c.moveToFirst()) c.getString(0) else null }

    // ==================== API ANALIZZA ====================

    /**
     * Riscrive il file: la prima riga diventa i suoi primi 15 caratteri (completati con '0')
     * seguiti da endHms, dai contatori, dai km e dalla velocità media;
     * le righe successive restano, saltando quelle iniziali vuote o "0".
     */
    fun updateMetaExtended(
        ctx: Context,
        dSuffix: Int,
        pSkipSuffix: Int,
        pExtraSuffix: Int,
        pCapSuffix: Int,
        pSpdSuffix: Int,
        progSuffix6: Int,
        pTimeSuffix: String?            // null → "000000"
    ) {
        // Uses the URI saved by initCsv, reinitCsv or adoptCsvUri; without one nothing happens.
        val uri = getCsvUri(ctx) ?: return

        // Leggi tutto il contenuto
        val content = ctx.contentResolver.openInputStream(uri)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { it.readText() } ?: return

        // Dividi prima riga / resto
        val nl = content.indexOf('\n')
        // Returns when there is no newline or the first line is empty, leaving the file untouched.
        if (nl <= 0) return // niente prima riga da sostituire: meglio non toccare
        val firstLine = content.substring(0, nl).trimEnd('\r')
        // Keeping the leading '\n' means rest.lines() starts with an empty element, which the
        // filter below drops.
        val rest = content.substring(nl) // inizia col '\n' del vecchio EOL

        // --- costruzione nuova prima riga ---
        // Primi 15 caratteri della prima riga (mancanti → '0')
        val f3 = firstLine.padEnd(15, '0').substring(0, 3)
        // The padded header splits into team (0..3), date (3..9) and start time (9..15). A short
        // header is completed with '0', so a missing time reads as 000000.
        val f6a = firstLine.padEnd(15, '0').substring(3, 9)
        val f6b = firstLine.padEnd(15, '0').substring(9, 15)

        // Longer strings are not cut, and hhmmssToSec reads only their first six characters.
        val end = (pTimeSuffix ?: "000000").padStart(6, '0')
        val n4 = "%04d".format(dSuffix.coerceIn(0, 9999))
        val s4 = "%04d".format(pSkipSuffix.coerceIn(0, 9999))
        val e4 = "%04d".format(pExtraSuffix.coerceIn(0, 9999))
        val c4 = "%04d".format(pCapSuffix.coerceIn(0, 9999))
        val p4 = "%04d".format(pSpdSuffix.coerceIn(0, 9999))
        // Rounded to hundreds of the input unit, per the existing note: 12345 gives 123, written
        // "00123".
        val km5 = round(progSuffix6 / 100.0).toInt().coerceIn(0, 99999) // in centinaia di m
        val k5 = "%05d".format(km5)

        // Velocità media solo se l'orario di fine è noto
        val kphReal = if (end != "000000") {
            val startSec = hhmmssToSec(f6b)
            // Gives tenths per hour: 123 with start 093000 and end 103000 is 12.3 over one hour,
            // so 123. If the end is before the start, the negative difference becomes 1 second and
            // the result is clamped to 999.
            round((km5 / 10.0) / ((hhmmssToSec(end) - startSec).coerceAtLeast(1) / 3600.0) * 10.0).toInt().coerceIn(0, 999)
        } else 0
        val kphReal3 = "%03d".format(kphReal)
        // With a six-character end the new header has 49 characters: 3+6+6+6, five four-digit
        // counters, five distance digits and three speed digits.
        val regeneratedFirst = f3 + f6a + f6b + end + n4 + s4 + e4 + c4 + p4 + k5 + kphReal3

        // Tieni le righe successive, saltando quelle iniziali vuote o "0"
        val restLines = rest.lines()
        // Only leading lines that are empty or "0" are dropped; after the first real line every
        // later line is kept, blanks included.
        var started = false
        val inRest = restLines.filter { ln ->
            if (started) true
            else if (ln.trim().isEmpty()) false
            else if (ln.trim()=="0") false
            else { started= true; true }
        }.joinToString("\n")

        // Scrivi: prima riga aggiornata, poi il resto
        ctx.contentResolver.openOutputStream(uri, "wt")?.bufferedWriter(Charsets.UTF_8)?.use { w ->
            w.write(regeneratedFirst)
            w.write("\n")
            // lines() also splits on "\r\n", so the rewritten file uses '\n' only, and a trailing
            // newline in the original survives as the final empty element.
            if (inRest.isNotEmpty()) w.write(inRest)
        }
    }

    private fun hhmmssToSec(hhmmss: String): Int {
        // Non-numeric pairs count as 0; the input needs at least six characters or substring
        // throws.
        val hh = hhmmss.substring(0,2).toIntOrNull() ?: 0
        val mm = hhmmss.substring(2,4).toIntOrNull() ?: 0
        val ss = hhmmss.substring(4,6).toIntOrNull() ?: 0
        return hh*3600 + mm*60 + ss
    }
    // URI del CSV corrente salvato nelle preferenze
    fun currentCsvUri(ctx: Context): Uri? = getCsvUri(ctx)

    /** Salva uri come CSV corrente. */
    fun adoptCsvUri(ctx: Context, uri: Uri) {
        // Only the reference changes; the file is neither checked nor written, so appends go
        // wherever the URI points.
        saveCsvUri(ctx, uri)
    }
}
