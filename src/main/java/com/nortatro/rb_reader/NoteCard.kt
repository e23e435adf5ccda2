/*
 * Holds the note-level logic of a trial and the card that shows one note. A card's text fields
 * turn each edit into a NotePatch, and applyPatch merges it into the note. Each state change goes
 * through updateNoteSafely, which replaces the whole list so Compose notices it.
 * autoValidateIfArmed turns a note's hand-entered end time and odometer into the leg's average
 * speed and time totals, and reports each result through a callback instead of writing state
 * itself. activateNote and inactivateNote move the active note by hand; both clear the extra-km
 * session through resetExtraSession. The HHMM helpers parse "HHMM" and "HHMMSS" times, and they
 * handle a trial that crosses midnight.
 */
package com.nortatro.rb_reader

import android.graphics.Bitmap
import android.location.Location
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** overflowFlags bits for the leg's average speed (bits 0 and 3 are pTot's and tTot's). */
const val OF_AVG_HIGH = 1 shl 1
/**
 * The values are 2 and 4, so both flags can be set in the same mask with or.
 */
const val OF_AVG_LOW = 1 shl 2

/** A user's edit of a note: only the values that are not null change it. */
data class NotePatch(val odo_end_km: Double? = null, val end_time: String? = null)

/**
 * Fields that are null in the patch keep the note's value. For example, a patch with only end_time
 * = "1010" replaces end with NoteTime("1010") and keeps odo_end_km.
 */
fun NoteUI.applyPatch(patch: NotePatch): NoteUI = copy(
    odo_end_km = patch.odo_end_km ?: odo_end_km,
    end = patch.end_time?.let { NoteTime(it) } ?: end
)

/** Replaces the note at idx with transform(note); an index out of the list changes nothing. */
fun updateNoteSafely(state: MutableState<List<NoteUI>>, idx: Int, transform: (NoteUI) -> NoteUI) {
    // The list is copied, not mutated in place. A new list object is what makes the MutableState
    // report a change. Setting the same list after changing it would look equal to the old value.
    val list = state.value
    if (idx !in list.indices) return
    state.value = list.toMutableList().also { it[idx] = transform(it[idx]) }
}

/**
 * A replacement note for one index, handed to the caller's updateNote.
 */
data class NoteUpdate(val idx: Int, val note: NoteUI)
/**
 * Running totals in seconds: the real time driven under limits, and the time the same legs would
 * take at the limit.
 */
data class LimitTimeTotals(val tRealLimTot: Int, val tIdealLimTot: Int)

/**
 * For example, autoValidate on with no trip gives "AUTO / STOP".
 */
fun modeLabel(autoValidate: Boolean, tripActive: Boolean): String =
    (if (autoValidate) "AUTO" else "MAN") + if (tripActive) " / TRIP" else " / STOP"

/** km/h over metres and seconds; the existing value (or 0) when the time is not positive. */
fun computeAvgSpeedKmh(metres: Double, seconds: Long, existing: Int?): Double =
    if (seconds > 0) metres / seconds * 3.6 else (existing ?: 0).toDouble()

/**
 * The hours are 00–23 and the minutes and seconds are 00–59, so "2400" and "1260" are rejected.
 * The seconds group is optional.
 */
private val HHMM = Regex("([01]\\d|2[0-3])([0-5]\\d)([0-5]\\d)?")

/** Seconds of the day of "HHMM" or "HHMMSS" text; null when it doesn't parse. */
private fun secOfDay(t: String?): Int? {
    // Surrounding spaces are trimmed. A null string or one that does not match the whole pattern
    // gives null.
    val m = HHMM.matchEntire(t?.trim() ?: return null) ?: return null
    val (h, mi, s) = m.destructured
    // If the seconds group did not match, its value is empty and counts as 0. For example, "0930"
    // gives 9·3600 + 30·60 = 34200.
    return h.toInt() * 3600 + mi.toInt() * 60 + (s.toIntOrNull() ?: 0)
}

/** Epoch ms of an HHMM time on the trial's day; a time before startTs (HHmmss) is the next day. */
fun epochMillisFromHHMM(hhmm: String, startTs: String?): Long? {
    val t = secOfDay(hhmm) ?: return null
    val s = secOfDay(startTs) ?: return null
    val midnight = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    // The date comes from the device's current day, not from startTs. For example, with startTs
    // "233000" (84600 s) and hhmm "0015" (900 s), 900 < 84600, so the result is midnight + (900 +
    // 86400) s.
    return midnight + (t + if (t < s) 86_400 else 0) * 1000L
}

/** Seconds from a to b (HHMM), across midnight when b is earlier; null when either doesn't parse. */
fun secsFromHHMMStrings(a: String, b: String): Int? {
    val x = secOfDay(a) ?: return null
    val y = secOfDay(b) ?: return null
    // Adding a day before the modulo keeps the result between 0 and 86399. For example, a = "2350"
    // (85800) and b = "0010" (600) give (600 − 85800 + 86400) % 86400 = 1200 s, which is 20
    // minutes.
    return (y - x + 86_400) % 86_400
}

/**
 * Validates the leg that ends at notes[fromIdx] from its hand-entered end time and odometer.
 * Armed only when the note has both; the leg starts at the previous note's end time and odometer,
 * else at the trial's start and odoAtLastNote. Not armed, nothing changes.
 */
fun autoValidateIfArmed(
    notes: List<NoteUI>,
    fromIdx: Int,
    tripActive: Boolean,
    resetTripBaseline: Boolean,
    lastTripLoc: Location?,
    odoM: Double,
    odoAtLastNote: Double,
    curLimitKmh: Int?,
    tRealLimTot: Int,
    tIdealLimTot: Int,
    extraBaseM: Int,
    extraReachedClose: Boolean,
    skippedNotes: Set<Int>,
    startTs: String?,
    computeSpeedKmh: (Double, Long, Int?) -> Int,
    updateNote: (NoteUpdate) -> Unit,
    onUpdateAccumulators: (LimitTimeTotals) -> Unit,
    onUpdateOdoAtLastNote: (Double) -> Unit,
    onUpdatePrevTime: (Long) -> Unit,
    onUpdatePrevLimit: (Int?) -> Unit
) {
    // Leaving early at any of the next three lines is what "not armed" means: no callback runs.
    val note = notes.getOrNull(fromIdx) ?: return
    val endM = (note.odo_end_km ?: return) * 1000.0
    val endMs = epochMillisFromHHMM(note.end.time, startTs) ?: return
    val prev = notes.getOrNull(fromIdx - 1)
    // If the previous note exists but its end time does not parse, the leg falls back to the
    // trial's start. With no start time either, nothing is validated.
    val startMs = prev?.let { epochMillisFromHHMM(it.end.time, startTs) }
        ?: epochMillisFromHHMM(startTs.orEmpty(), startTs) ?: return
    // A previous note without an odometer value also falls back to odoAtLastNote, which is already
    // in metres.
    val startM = prev?.odo_end_km?.times(1000.0) ?: odoAtLastNote
    // Both lengths are floored at 0, so an odometer or time entered lower than the leg's start
    // gives a zero leg instead of a negative one.
    val legM = (endM - startM).coerceAtLeast(0.0)
    val legSec = ((endMs - startMs) / 1000L).coerceAtLeast(0L)

    // Worked example: startTs "100000", end "1010", odometer 0.6 km, no previous note,
    // odoAtLastNote 0. This gives legSec 600 and legM 600, and computeSpeedKmh gets (600.0, 600,
    // the old speed).
    updateNote(NoteUpdate(fromIdx, note.copy(speed_kmh = computeSpeedKmh(legM, legSec, note.speed_kmh))))
    // The time the leg would take at exactly the limit. For example, 600 m at 50 km/h is
    // 0.6·3600/50 = 43.2, which rounds to 43 s. With no limit, or a limit of 0, it adds nothing.
    val idealSec = if (curLimitKmh != null && curLimitKmh > 0) (legM / 1000.0 * 3600.0 / curLimitKmh).roundToInt() else 0
    // The totals are the caller's values plus this leg, not updated in place. The caller must pass
    // the current totals, or legs will be lost.
    onUpdateAccumulators(LimitTimeTotals(tRealLimTot + legSec.toInt(), tIdealLimTot + idealSec))
    // The end of this leg becomes the start of the next one: the odometer in metres, the end time
    // in epoch ms, and the limit in force.
    onUpdateOdoAtLastNote(endM)
    onUpdatePrevTime(endMs)
    onUpdatePrevLimit(curLimitKmh)
}

/**
 * Puts all five extra-session states back to idle: inactive, no note, zero start odometer, zero
 * base and not close.
 */
private fun resetExtraSession(
    extraActiveState: MutableState<Boolean>,
    extraNoteIdxState: MutableState<Int?>,
    extraStartOdoState: MutableState<Double>,
    extraBaseMState: MutableState<Int>,
    extraReachedCloseState: MutableState<Boolean>
) {
    extraActiveState.value = false
    extraNoteIdxState.value = null
    extraStartOdoState.value = 0.0
    extraBaseMState.value = 0
    extraReachedCloseState.value = false
}

/** Leaves note idx without validating it: the next note (never past the list) becomes active. */
fun inactivateNote(
    notesState: MutableState<List<NoteUI>>,
    partTripState: MutableState<Double>,
    activeIdxState: MutableState<Int>,
    idx: Int,
    isTablet: Boolean,
    uiScale: Float,
    extraActiveState: MutableState<Boolean>,
    extraNoteIdxState: MutableState<Int?>,
    extraStartOdoState: MutableState<Double>,
    extraBaseMState: MutableState<Int>,
    extraReachedCloseState: MutableState<Boolean>
) {
    // Stepping past the last note is clamped. For example, with three notes, leaving idx 2 keeps
    // note 2 active. The partial trip restarts at 0.
    activeIdxState.value = (idx + 1).coerceAtMost(notesState.value.lastIndex)
    partTripState.value = 0.0
    resetExtraSession(extraActiveState, extraNoteIdxState, extraStartOdoState, extraBaseMState, extraReachedCloseState)
}

/** Makes note idx the active one by hand, as if the trip had just reached it. */
fun activateNote(
    idx: Int,
    isTablet: Boolean,
    uiScale: Float,
    listState: LazyListState,
    scope: CoroutineScope,
    pdfBitmapState: MutableState<Bitmap?>,
    showPdf417State: MutableState<Boolean>,
    notesState: MutableState<List<NoteUI>>,
    activeIdxState: MutableState<Int>,
    partTripState: MutableState<Double>,
    startTsState: MutableState<String?>,
    prevNoteTimeMsState: MutableState<Long?>,
    prevLimitKmhState: MutableState<Int?>,
    overLimitSinceState: MutableState<Long?>,
    odoMState: MutableState<Double>,
    odoAtLastNoteState: MutableState<Double>,
    lastTripLocState: MutableState<Location?>,
    extraActiveState: MutableState<Boolean>,
    extraNoteIdxState: MutableState<Int?>,
    extraStartOdoState: MutableState<Double>,
    extraBaseMState: MutableState<Int>,
    extraReachedCloseState: MutableState<Boolean>
) {
    // Resets the leg baselines so the next leg is measured from here: the odometer as it reads
    // now, the current time, and the limit in force before idx.
    activeIdxState.value = idx
    partTripState.value = 0.0
    odoAtLastNoteState.value = odoMState.value
    // Clears the last trip location and the over-limit start time, so nothing from before the jump
    // carries into the new leg.
    lastTripLocState.value = null
    overLimitSinceState.value = null
    resetExtraSession(extraActiveState, extraNoteIdxState, extraStartOdoState, extraBaseMState, extraReachedCloseState)
    prevNoteTimeMsState.value = System.currentTimeMillis()
    // Takes the limit in force up to the previous note. For idx 0 the range is empty, so the
    // result is null.
    prevLimitKmhState.value = computeLimitUpTo(notesState.value, idx - 1)
    // Hides any QR dialog and drops its bitmap.
    showPdf417State.value = false
    pdfBitmapState.value = null
    // The scroll is a suspend call, so it runs in the caller's scope and the state changes above
    // do not wait for it.
    scope.launch { scrollToActiveNote(listState, activeIdxState) }
}

/** A note's card: prog, parz and description, the end odometer and time fields, the MAN/ATT button. */
@Composable
fun NoteCard_v2(
    note: NoteUI,
    tablet: Boolean,
    cardScale: Float,
    onUserEdit: (NotePatch) -> Unit,
    onInactivate: () -> Unit,
    isActive: Boolean,
    onSetActive: () -> Unit,
    curLimitKmh: Int?,
    dbgMode: String,
    dbgWait: String,
    dbgGpsLat: Double?,
    dbgGpsLon: Double?,
    dbgPartTrip: Double,
    dbgCumExtra: Int,
    dbgStartHHMM: String?,
    dbgEndHHMM: String?,
    dbgAvgFlag: String,
    dbgTotRot: List<Int>,
    dbgPTot: Int,
    dbgDTot: Int,
    dbgPCap: Int,
    dbgProgKm: Double,
    dbgNoteSec: Int?,
    dbgPSkip: Int,
    dbgExpectedCur: Int,
    dbgPExtra: Int,
    dbgSpeedFlag: String,
    dbgSpeedLimitKmh: Int?,
    dbgLimitGrace: Boolean,
    dbgLimitAggGraceSec: Int?,
    dbgManualLabel: String,
    dbgExtraSession: Boolean,
    dbgExtraStartOdoM: Double?,
    dbgExtraBaseM: Int
) {
    // Base font size: 18 sp on a tablet and 14 sp on a phone, times cardScale. For example, a
    // tablet at 1.4 gets 25.2 sp.
    val fontSp = (if (tablet) 18f else 14f) * cardScale
    Card(
        Modifier.fillMaxWidth().padding(4.dp),
        colors = CardDefaults.cardColors(containerColor = if (isActive) Color(0xFFFFE082) else Color(0xFFEEEEEE))
    ) {
        Column(Modifier.padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Locale.US keeps a dot as the decimal separator. A missing prog or parz shows as
                // 0.00.
                Text(
                    String.format(Locale.US, "%.2f  +%.2f", note.prog ?: 0.0, note.parz ?: 0.0),
                    Modifier.weight(1f), fontSize = (fontSp * 1.3f).sp, fontWeight = FontWeight.Bold
                )
                if (curLimitKmh != null) Text("$curLimitKmh km/h  ", fontSize = fontSp.sp)
                // The same button leaves the active note and activates any other. Its label is
                // whatever dbgManualLabel the caller passes.
                Button(onClick = if (isActive) onInactivate else onSetActive) { Text(dbgManualLabel) }
            }
            Text(note.desc, fontSize = fontSp.sp)
            if (note.speed_kmh != null) Text("media ${note.speed_kmh} km/h", fontSize = fontSp.sp)
            Row {
                // The typed text lives in this remembered state, created once from the note. Later
                // changes to note do not rewrite what is in the field.
                val odo = remember { mutableStateOf(note.odo_end_km?.toString().orEmpty()) }
                OutlinedTextField(
                    odo.value,
                    { odo.value = it; it.toDoubleOrNull()?.let { km -> onUserEdit(NotePatch(odo_end_km = km)) } },
                    Modifier.weight(1f), label = { Text("Odo fine km") }, singleLine = true
                )
                val end = remember { mutableStateOf(note.end.time) }
                OutlinedTextField(
                    end.value,
                    { end.value = it; if (secOfDay(it) != null) onUserEdit(NotePatch(end_time = it)) },
                    Modifier.weight(1f), label = { Text("Ora fine HHMM") }, singleLine = true
                )
            }
            // Only the active card shows the debug line.
            if (isActive) {
                val dbg = listOf(
                    "mode" to dbgMode, "wait" to dbgWait, "lat" to dbgGpsLat, "lon" to dbgGpsLon,
                    "part" to dbgPartTrip, "cumExtra" to dbgCumExtra, "start" to dbgStartHHMM,
                    "end" to dbgEndHHMM, "avg" to dbgAvgFlag, "tTot" to dbgTotRot.getOrNull(5),
                    "pTot" to dbgPTot, "dTot" to dbgDTot, "pCap" to dbgPCap, "prog" to dbgProgKm,
                    "noteSec" to dbgNoteSec, "pSkip" to dbgPSkip, "cap" to dbgExpectedCur,
                    "pExtra" to dbgPExtra, "spd" to dbgSpeedFlag, "lim" to dbgSpeedLimitKmh,
                    "over" to dbgLimitGrace, "overSec" to dbgLimitAggGraceSec, "extra" to dbgExtraSession,
                    "extraOdo" to dbgExtraStartOdoM, "extraBase" to dbgExtraBaseM
                )
                // Each pair prints as "key value", with "-" for null, all on one line in 10 sp.
                Text(dbg.joinToString("  ") { (k, v) -> "$k ${v ?: "-"}" }, fontSize = 10.sp)
            }
        }
    }
}
