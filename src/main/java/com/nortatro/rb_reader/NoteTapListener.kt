package com.nortatro.rb_reader

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles a tap on note idx: checks it can be validated, updates the trip totals and penalties,
 * writes the CSV rows unless auto-validation is on, and advances to the next note. Every counter
 * is a shared MutableState, so all changes are visible to the screen holding them.
 */
class NoteTapListener(
    private val idx: Int,
    private val pointerInputScope: PointerInputScope,
    private val note: NoteUI,
    private val ctx: Context,

    private val scope: CoroutineScope,

    private var activeIdx: MutableState<Int>,
    private var gpsLat: MutableState<Double?>,
    private var gpsLon: MutableState<Double?>,
    private var tripActive: MutableState<Boolean>,
    private var resetTripBaseline: MutableState<Boolean>,
    private var lastTripLoc: MutableState<Location?>,
    private var odoM: MutableState<Double>,
    private var odoAtLastNote: MutableState<Double>,
    private var notes: MutableState<List<NoteUI>>,
    private var curLimitKmh: MutableState<Int?>,
    private var startTs: MutableState<String?>,
    private var prevNoteTimeMs: MutableState<Long?>,
    private var prevLimitKmh: MutableState<Int?>,
    private var tRealLimTot: MutableState<Int>,
    private var tIdealLimTot: MutableState<Int>,
    private var endTs: MutableState<String?>,
    private var overflowFlags: MutableState<Int>,
    private var tTot: MutableState<Int>,
    private var pTot: MutableState<Int>,
    private var dTot: MutableState<Int>,
    private var pCap: MutableState<Int>,
    private var progTrip: MutableState<Double>,
    private var autoValidate: MutableState<Boolean>,
    private var pSkip: MutableState<Int>,
    private var pExtra: MutableState<Int>,
    private var pSpd: MutableState<Int>,
    private var segMaxOverKmh: MutableState<Double>,
    private var segMaxAbsKmh: MutableState<Double>,
    private var overLimit: MutableState<Boolean>,
    private var overLimitSince: MutableState<Long?>,
    private var extraActive: MutableState<Boolean>,
    private var extraNoteIdx: MutableState<Int?>,
    private var extraStartOdo: MutableState<Double>,
    private var extraBaseM: MutableState<Int>,
    private var extraReachedClose: MutableState<Boolean>,

    private var skippedNotes: MutableState<MutableSet<Int>>,
    private var partTrip: MutableState<Double>,
    private var listState: LazyListState,
    private var showWaitDialog: MutableState<Boolean>,
    private var pdfBitmap: MutableState<Bitmap?>,
    private var showPdf417: MutableState<Boolean>
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {


        // === BLOCCA NOTE SU CUI NON POSSO TORNARE INDIETRO ===
        if (idx < activeIdx.value) return

        // === TEST DEL TAP: entro 100 m dalla nota ===
        val curLat = gpsLat.value
        val curLon = gpsLon.value
        val targetLat = note.lat
        val targetLon = note.lon
        // When either the GPS fix or the note's coordinates are missing, the 100 m check is
        // skipped and the tap goes through.
        if (curLat != null && curLon != null && targetLat != null && targetLon != null) {
            val here = Location("cur").apply { latitude = curLat; longitude = curLon }
            val there = Location("note").apply { latitude = targetLat; longitude = targetLon }
            val dist = here.distanceTo(there)
            if (dist > 100f) {
                Toast.makeText(ctx, "Troppo lontano (>100 m) dalla nota #${idx + 1}", Toast.LENGTH_SHORT).show()
                return
            }
        }
        // === ESEGUI LA ROUTINE "VALIDA NOTA #idx" ===
        Beeper.beep()

        // The first note starts the trip and sets the odometer baseline, so its odoTripM is 0.
        if (idx == 0) {
            tripActive.value = true
            resetTripBaseline.value = true
            lastTripLoc.value = null
        }

        // ===== ODO: baseline alla prima nota =====
        if (idx == 0) {
            odoAtLastNote.value = odoM.value
        }

        // ===== CALCOLO Δ ODO (m) + PARZIALE prog (m) =====
        val odoTripM = ((odoM.value - odoAtLastNote.value).coerceAtLeast(0.0)).roundToInt()
        // parz is in km. For example, 0.437 gives 437 m. A null parz counts as 0.
        val progM = ((note.parz ?: 0.0) * 1000.0).roundToInt()

        // ===== COORDINATE NOTA CORRENTE (per scrivere in CSV) =====
        val logLat = gpsLat.value
        val logLon = gpsLon.value

        val prevNote = notes.value.getOrNull(idx - 1)
        val nextNote = notes.value.getOrNull(idx + 1)

        val capLat: Double?
        val capLon: Double?

        if (
            prevNote?.capHdr != null &&
            prevNote.capKm != null &&
            prevNote.lat != null &&
            prevNote.lon != null
        ) {
            // The cap target is the point capKm km from the previous note along bearingOut,
            // falling back to capHdr. Without a usable previous cap, the next note's coordinates
            // are used.
            val course = (prevNote.bearingOut ?: prevNote.capHdr!!.toFloat()).toDouble()
            val (lat2, lon2) = destPoint(
                prevNote.lat!!,
                prevNote.lon!!,
                course,
                prevNote.capKm!! * 1000.0
            )
            capLat = lat2
            capLon = lon2
        } else {
            capLat = nextNote?.lat
            capLon = nextNote?.lon
        }

        // ===== Limite fisso =====
        val (limitFisso, isEnd) = limitChangeFrom(note)
        // Priority order is END, then this note's own limit, then the limit in force, then empty.
        var limitFissoTxt = when {
            isEnd -> "END"
            limitFisso != null -> limitFisso.toString()
            curLimitKmh.value != null -> curLimitKmh.value.toString()
            else -> ""
        }
        // ===== Tempi app: prima nota e delta reale/ideale =====
        val nowMs = System.currentTimeMillis()

        // Prima nota: salva inizio app
        if (startTs.value == null) {
            val f = java.text.SimpleDateFormat("HHmmss", java.util.Locale.US)
            startTs.value = f.format(java.util.Date(nowMs))
        }

        // Delta tempo e distAperta -> ideale
        val prevT = prevNoteTimeMs.value
        val prevKmh = prevLimitKmh.value

        if (prevT != null && prevKmh != null && prevKmh > 0) {
            // Whole seconds are truncated, and a backwards clock gives 0. The ideal time is progM
            // at the previous limit. For example, 1500 m at 50 km/h gives 108 s.
            val dtSec = ((nowMs - prevT) / 1000L).toInt().coerceAtLeast(0)
            val idealSec = kotlin.math.round((progM / 1000.0) * 3600.0 / prevKmh).toInt()
            tRealLimTot.value += dtSec
            tIdealLimTot.value += idealSec
        }

        // Aggiorna riferimenti per il prossimo delta
        prevNoteTimeMs.value = nowMs
        prevLimitKmh.value = curLimitKmh.value

        // Se è l’ultima nota, salva fine app
        if (idx == notes.value.lastIndex) {
            val f = java.text.SimpleDateFormat("HHmmss", java.util.Locale.US)
            endTs.value = f.format(java.util.Date(nowMs))
            // Somma pTime
            val ideal = tIdealLimTot.value
            val real  = tRealLimTot.value
            // tTot is kept within 0..999999, and bit 3 flags the upper clamp.
            var pTime = ideal - real
            if (pTime > 999_999) {
                // segnala overflow
                overflowFlags.value = overflowFlags.value or (1 shl 3)   // bit3 = tTot
                pTime = 999_999
            }
            tTot.value = pTime.coerceAtLeast(0)

        }
        // ===== AGGIORNA TOTALI e salva CSV =====
        // 1) P totale: Δ odo vs prog
        run {
            // This adds the gap between measured and expected distance. For example, 524 vs 500
            // adds 24. The total caps at 99999 with bit 0 set.
            val deltaP = abs(odoTripM - progM)
            var newPTot = pTot.value + deltaP
            if (newPTot > 99999) {
                overflowFlags.value = overflowFlags.value or (1 shl 0)  // bit0 = pTot
                newPTot = 99999
            }
            pTot.value = newPTot
        }
        // Aggiorna baseline odometro al momento della nota
        odoAtLastNote.value = odoM.value
        // 2) D totale: distanza geodetica tratto
        run {
            val valLat = logLat
            val valLon = logLon
            val wpLat = note.lat
            val wpLon = note.lon

            // This is the distance from the GPS fix to the note's coordinates. It is 0 for the
            // first note, so the starting note adds nothing.
            val dTratto = if ((valLat != null && valLon != null && wpLat != null && wpLon != null) && idx != 0) {
                val loc = Location("val").apply { latitude = valLat; longitude = valLon }
                val pta = Location("wp").apply { latitude = wpLat; longitude = wpLon }
                loc.distanceTo(pta).toInt().coerceAtLeast(0)
            } else {
                0
            }

            dTot.value = (dTot.value + dTratto).coerceAtMost(99999)
        }
        // 3) C totale: distanza tra punto di validazione e target del cap
        run {
            val valLat = logLat
            val valLon = logLon

            val dCurve = if (
                valLat != null && valLon != null &&
                prevNote?.capHdr != null &&
                prevNote.capKm != null &&
                prevNote.lat != null &&
                prevNote.lon != null
            ) {
                val (targetLat, targetLon) = destPoint(
                    prevNote.lat!!,
                    prevNote.lon!!,
                    (prevNote.bearingOut ?: prevNote.capHdr!!.toFloat()).toDouble(),
                    prevNote.capKm!! * 1000.0 // cap → metri
                )

                val validata = Location("val").apply {
                    latitude = valLat
                    longitude = valLon
                }
                val target = Location("cap").apply {
                    latitude = targetLat
                    longitude = targetLon
                }

                validata.distanceTo(target).toInt().coerceAtLeast(0)
            } else {
                0
            }

            // The miss from the previous cap target adds to pCap, capped at 9999.
            if (dCurve > 0) {
                pCap.value = (pCap.value + dCurve).coerceAtMost(9999)
            }
        }
        // 4) Scrivi META
        val metaDTot = String.format("%04d", dTot.value.coerceAtMost(9999))   // "1364"
        // prog km to metres in six digits. For example, 441.661 gives 441661.
        val progInt6 = ((note.prog ?: progTrip.value) * 1000.0)
            .roundToInt()
            .coerceIn(0, 999_999)           // es. 441661
        if (!autoValidate.value) {
            CsvLog.updateMetaExtended(
                ctx,
                dSuffix       = dTot.value.coerceAtMost(9999),
                pSkipSuffix   = pSkip.value.coerceAtMost(9999),
                pExtraSuffix  = pExtra.value.coerceAtMost(9999),
                pCapSuffix    = pCap.value.coerceAtMost(9999),
                pSpdSuffix    = pSpd.value.coerceAtMost(9999),
                progSuffix6   = progInt6,
                pTimeSuffix = endTs.value
            )
        }
        // ===== Cattura nota END → finalizza Δ segmento e azzera =====
        if (limitFissoTxt == "END") {
            // Only whole km/h over the limit count, at 10 points each. For example, 7.8 over gives
            // 70, and the note text becomes "END!@" plus the segment's top speed with one decimal.
            // The tracking resets even when there was no excess.
            val intSeg = floor(segMaxOverKmh.value).toInt().coerceAtLeast(0)
            if (intSeg > 0) {
                val txt = String.format(java.util.Locale.US, "%.1f", segMaxAbsKmh.value)
                limitFissoTxt = "END!@${txt}"
                pSpd.value = (pSpd.value + intSeg * 10).coerceAtMost(9999)
            }
            // azzera tracking a fine segmento
            overLimit.value = false
            overLimitSince.value = null
            segMaxOverKmh.value = 0.0
            segMaxAbsKmh.value = 0.0
        }

        // Extra distance counts only when the tapped note is the one the extra stretch ends at.
        if (extraActive.value && extraNoteIdx.value == idx) {
            // Distanza effettiva tra P (reached) e nota corrente (idx)
            val distancePercorsa = ((odoM.value - extraStartOdo.value)
                .roundToInt() - extraBaseM.value)
                .coerceAtLeast(0)
            if (distancePercorsa > 0) {
                pExtra.value = (pExtra.value + distancePercorsa)
                    .coerceAtMost(9999)
            }
        }

        // In ogni caso, chiudi il mini-countdown del tratto extra
        extraActive.value = false
        extraStartOdo.value = 0.0
        extraNoteIdx.value = null
        extraBaseM.value = 0
        extraReachedClose.value = false

        if (!autoValidate.value) {
            // Scrivi riga nota
            CsvLog.appendNoteD(
                ctx = ctx,
                noteIdx = idx + 1,
                tsIso = nowIso(),
                valLat = logLat,
                valLon = logLon,
                parzTripM = odoTripM,
                parzNoteM = progM,
                targetLat = capLat,
                targetLon = capLon,
                limitStr = limitFissoTxt,
                // Meta fields
                cap        = metaDTot,       // D totale "%04d"
                dCap4      = pCap.value.coerceAtMost(9999)       // P cap
            )

            CsvLog.updateMetaExtended(
                ctx,
                dSuffix       = dTot.value.coerceAtMost(9999),
                pSkipSuffix   = pSkip.value.coerceAtMost(9999),
                pExtraSuffix  = pExtra.value.coerceAtMost(9999),
                pCapSuffix    = pCap.value.coerceAtMost(9999),
                pSpdSuffix    = pSpd.value.coerceAtMost(9999),
                progSuffix6   = progInt6,
                pTimeSuffix = endTs.value
            )
        }
        // === Aggiorna limite corrente ===
        // Una volta che la NOTA CORRENTE è stata validata e scritta nel CSV,
        // aggiorna il limite "in vigore" con il valore di questa nota (se presente), null se END
        val (limitNota, fineLimite) = limitChangeFrom(note)
        // END clears the limit, and a note without a limit keeps the current one.
        curLimitKmh.value = if (fineLimite) null else limitNota ?: curLimitKmh.value

        // === SKIP / ADVANCE ===
        if (idx > activeIdx.value) {
            // segna come skippate tutte le note precedenti a partire da activeIdx.value
            for (i in activeIdx.value until idx) {
                skippedNotes.value.add(i)
            }
        } else {
            // se le stai validando "per bene", rimuovi la nota dalle skippate
            skippedNotes.value.remove(idx)
        }

        // P Skip = N * 450
        pSkip.value = (skippedNotes.value.size * 450).coerceAtMost(9999)

        // ===== Aggiorna prog corrente per prossimo segmento =====
        progTrip.value = note.prog ?: progTrip.value

        // ===== Avanza puntatori =====
        activeIdx.value = idx + 1
        partTrip.value = 0.0
        lastTripLoc.value = null
        Log.d("RB", "activeIdx=${activeIdx.value} prog=${progTrip.value} parz=${partTrip.value}")

        // === Aggiorna "prevLimit" in base alle note fino a activeIdx-1 ===
        prevLimitKmh.value = computeLimitUpTo(
            notes = notes.value,
            rawTarget = activeIdx.value - 1
        )

        // Scroll automatico alla prossima nota
        val lastIdx = notes.value.lastIndex
        // After the last note, activeIdx equals the list size and the end branch runs.
        if (activeIdx.value <= lastIdx) {
            scope.launch { scrollToActiveNote(listState, activeIdx) }
        } else {
            // Se non c'è una nota successiva, valida END
            // --- Se auto-validazione attiva: chiudi l'app subito e non toccare CSV ---
            if (autoValidate.value) {
                // chiudi l'activity host
                val activity = ctx as? Activity
                if (activity != null) {
                    activity.finishAndRemoveTask()
                } else {
                    (ctx as? Activity)?.finish()
                }
                return
            }
            CsvLog.appendEnd(
                ctx = ctx,
                tsIso = nowIso()
            )
            // Salva il tempo di fine prova nello stesso formato HHmmss
            endTs.value = java.text.SimpleDateFormat("HHmmss", java.util.Locale.US)
                .format(java.util.Date(System.currentTimeMillis()))
            // The final prog comes from the last note, or from progTrip when that note has none.
            val finalProg6 = (notes.value.lastOrNull()?.prog ?: progTrip.value)
                .times(1000.0).roundToInt().coerceIn(0, 999_999)
            CsvLog.updateMetaExtended(
                ctx,
                dSuffix       = dTot.value.coerceAtMost(9999),
                pSkipSuffix   = pSkip.value.coerceAtMost(9999),
                pExtraSuffix  = pExtra.value.coerceAtMost(9999),
                pCapSuffix    = pCap.value.coerceAtMost(9999),
                pSpdSuffix    = pSpd.value.coerceAtMost(9999),
                progSuffix6   = finalProg6,              // prog dell’END
                pTimeSuffix = endTs.value
            )
            // --- Beep di fine prova ---
            Beeper.beep()
            Beeper.beep()

            // ===== INFO: mostra il dialogo di attesa e poi genera il PDF =====
            showWaitDialog.value = true
            // Posticipa la generazione per far comparire il dialogo
            Handler(Looper.getMainLooper()).post(
                Pdf417SaveTask(
                    ctx,
                    showWaitDialog,
                    pdfBitmap,
                    showPdf417)
            )
        }

        // Salva lo stato completo (NON salviamo odoBaseKm)
        val rbMeta = CsvLog.readRbNameAndHash(ctx)
        if (rbMeta != null) {
            val (rbName, rbHash) = rbMeta

            RbPrefs.save(
                ctx,
                SavedState(
                    rbName       = rbName,
                    rbHash       = rbHash,
                    csvUri       = CsvLog.currentCsvUri(ctx)?.toString(),
                    activeIdx    = activeIdx.value,
                    lastValidatedIdx = idx,
                    progTrip     = progTrip.value,
                    partTrip     = partTrip.value
                )
            )
        }
    }
}
