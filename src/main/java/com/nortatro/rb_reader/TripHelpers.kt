/*
 * Holds the small pure helpers the reader uses: destination points on a sphere, angle wrapping,
 * speed limits read from icon names, a local time stamp, and the pack's icon files and their
 * aspect ratio. The limit helpers build on each other: limitChangeFrom reads one note, and
 * computeLimitUpTo folds it over the notes in order.
 */
package com.nortatro.rb_reader

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** Icon sizes in dp at uiScale 1; an IconDraw's pxSize of 28 gives ICON_H_BASE. */
const val ICON_H_BASE = 28f
const val ICON_H_MIN = 14f
const val ICON_H_MAX = 56f
const val ICON_H_MAX_SIGNAL = 44f
const val ICON_W_MIN = 12f
const val ICON_W_MAX = 96f

private const val EARTH_RADIUS_M = 6_371_000.0

/** The point distM metres from (lat, lon) along bearingDeg (0 = north), on a sphere. */
fun destPoint(lat: Double, lon: Double, bearingDeg: Number, distM: Double): Pair<Double, Double> {
    // Angular distance in radians. For example, 1000 m is about 1.57e-4 rad.
    val d = distM / EARTH_RADIUS_M
    val th = Math.toRadians(bearingDeg.toDouble())
    val p1 = Math.toRadians(lat)
    val l1 = Math.toRadians(lon)
    val p2 = asin(sin(p1) * cos(d) + cos(p1) * sin(d) * cos(th))
    val l2 = l1 + atan2(sin(th) * sin(d) * cos(p1), cos(d) - sin(p1) * sin(p2))
    // Longitude is folded into −180..180: 190 gives (190 + 540) % 360 − 180 = −170. From (0, 0),
    // bearing 90 and 1000 m gives about (0, 0.009).
    return Math.toDegrees(p2) to (Math.toDegrees(l2) + 540.0) % 360.0 - 180.0
}

/** An angle folded into -180..180: 190 gives -170. */
fun wrap180(deg: Float): Float {
    // Kotlin's % keeps the sign of deg, so negative input stays negative. −190 gives −190, then
    // +360 gives 170. 540 gives 180, which is kept.
    val r = deg % 360f
    return when {
        r > 180f -> r - 360f
        r < -180f -> r + 360f
        else -> r
    }
}

private val LIMIT_END = Regex("fine_?limite?", RegexOption.IGNORE_CASE)
private val LIMIT = Regex("limite?_?(\\d{2,3})", RegexOption.IGNORE_CASE)

/**
 * The speed limit (km/h) that a note's icons set, and whether they end the limit in force:
 * an icon named like "limite_50" sets 50, one named like "fine_limite" ends it.
 */
fun limitChangeFrom(note: NoteUI): Pair<Int?, Boolean> {
    // An end icon wins over any number on the same note.
    if (note.icons.any { LIMIT_END.containsMatchIn(it) }) return null to true
    // The first icon with a 2 or 3 digit limit sets it. For example, icons ["x", "limit90"] give
    // 90.
    val kmh = note.icons.firstNotNullOfOrNull { LIMIT.find(it)?.groupValues?.get(1)?.toInt() }
    return kmh to false
}

/** The limit in force once notes 0..rawTarget are passed; null before any limit or after an end. */
fun computeLimitUpTo(notes: List<NoteUI>, rawTarget: Int): Int? {
    var limit: Int? = null
    // A target past the list is clamped. A negative one makes the range empty, so the result is
    // null.
    for (i in 0..minOf(rawTarget, notes.lastIndex)) {
        val (kmh, isEnd) = limitChangeFrom(notes[i])
        // A note with no limit icon keeps the limit in force. For example, icons [limite_50], [],
        // [fine_limite] and [limite_90] give 50 up to index 1, null up to index 2 and 90 up to
        // index 3.
        limit = if (isEnd) null else kmh ?: limit
    }
    return limit
}

/**
 * Local time with its UTC offset, such as +01:00 or Z.
 */
fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())

/** The pack's image for an icon: current_pack/<name>.png, null when the pack has none. */
fun iconFile(ctx: Context, name: String): File? =
    File(ctx.filesDir, "current_pack/$name.png").takeIf { it.isFile }

/** Width over height of an image file, read from its bounds; 1 when they can't be read. */
fun imageAspect(file: File): Float {
    // inJustDecodeBounds reads only the size and decodes no pixels.
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, o)
    // If decoding fails, the size stays non-positive and the result is 1. For example, a 56×28
    // image gives 2.
    return if (o.outWidth > 0 && o.outHeight > 0) o.outWidth.toFloat() / o.outHeight else 1f
}
