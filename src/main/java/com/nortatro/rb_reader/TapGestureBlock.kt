/*
 * Turns a tap on one note into a call to a NoteTapListener, by way of Compose's tap detection. The
 * class holds the note, its index, the context, a coroutine scope and many MutableState holders:
 * trip and odometer values, speed limits, counters, extra-segment flags and barcode display state.
 * It changes none of them itself. Calling invoke with a PointerInputScope builds the listener from
 * these values and registers it as the single-tap handler. The states are passed by reference, so
 * anything the listener writes is seen by whoever created those holders.
 */
package com.nortatro.rb_reader

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * Apart from invoke, every field here is stored only to be passed on. Because invoke is an
 * operator that takes a PointerInputScope, an instance can be called like a function with that
 * scope. Each call builds a new listener, so a second call gives a second handler that uses the
 * same shared states.
 */
internal class TapGestureBlock(private val idx: Int,

                    private val note: NoteUI,

                    private val ctx: Context,

                    private val coroutineScope: CoroutineScope,

                    private val activeIdx: MutableState<Int>,

                    private val gpsLat: MutableState<Double?>,

                    private val gpsLon: MutableState<Double?>,

                    private val tripActive: MutableState<Boolean>,

                    private val resetTripBaseline: MutableState<Boolean>,

                    private val lastTripLoc: MutableState<Location?>,

                    private val odoM: MutableState<Double>,

                    private val odoAtLastNote: MutableState<Double>,

                    private val notes: MutableState<List<NoteUI>>,

                    private val curLimitKmh: MutableState<Int?>,

                    private val startTs: MutableState<String?>,

                    private val prevNoteTimeMs: MutableState<Long?>,

                    private val prevLimitKmh: MutableState<Int?>,

                    private val tRealLimTot: MutableState<Int>,

                    private val tIdealLimTot: MutableState<Int>,

                    private val endTs: MutableState<String?>,

                    private val overflowFlags: MutableState<Int>,

                    private val tTot: MutableState<Int>,

                    private val pTot: MutableState<Int>,

                    private val dTot: MutableState<Int>,

                    private val pCap: MutableState<Int>,

                    private val progTrip: MutableState<Double>,

                    private val autoValidate: MutableState<Boolean>,

                    private val pSkip: MutableState<Int>,

                    private val pExtra: MutableState<Int>,

                    private val pSpd: MutableState<Int>,

                    private val segMaxOverKmh: MutableState<Double>,

                    private val segMaxAbsKmh: MutableState<Double>,

                    private val overLimit: MutableState<Boolean>,

                    private val overLimitSince: MutableState<Long?>,

                    private val extraActive: MutableState<Boolean>,

                    private val extraNoteIdx: MutableState<Int?>,

                    private val extraStartOdo: MutableState<Double>,

                    private val extraBaseM: MutableState<Int>,

                    private val extraReachedClose: MutableState<Boolean>,

                    private val skippedNotes: MutableState<MutableSet<Int>>,

                    private val partTrip: MutableState<Double>,

                    private val listState: LazyListState,

                    private val showWaitDialog: MutableState<Boolean>,

                    private val pdfBitmap: MutableState<Bitmap?>,

                    private val showPdf417: MutableState<Boolean>) {
	// Registra il gestore del tap singolo sulla nota
	suspend operator fun invoke(scope: PointerInputScope) {
		// Arguments are positional and many neighbours share a type (tRealLimTot/tIdealLimTot,
		// tTot/pTot/dTot/pCap, pSkip/pExtra/pSpd, segMaxOverKmh/segMaxAbsKmh). A swap still
		// compiles and silently mixes up counters, so this order must match NoteTapListener's
		// parameter list exactly.
		val tapHandler = NoteTapListener(
			idx, scope, note, ctx, coroutineScope,
			activeIdx, gpsLat, gpsLon, tripActive, resetTripBaseline, lastTripLoc,
			odoM, odoAtLastNote,
			notes, curLimitKmh, startTs, prevNoteTimeMs, prevLimitKmh,
			tRealLimTot, tIdealLimTot, endTs,
			overflowFlags, tTot, pTot, dTot, pCap, progTrip,
			autoValidate,
			pSkip, pExtra, pSpd,
			segMaxOverKmh, segMaxAbsKmh, overLimit, overLimitSince,
			extraActive, extraNoteIdx, extraStartOdo, extraBaseM,
			extraReachedClose, skippedNotes, partTrip,
			listState,
			showWaitDialog, pdfBitmap, showPdf417
		)

		// detectTapGestures returns only when the pointer-input coroutine is cancelled, so invoke
		// stays suspended for as long as that scope lives. The listener is passed as the onTap
		// function and receives each tap's position as an Offset. No double-tap callback is given,
		// so a tap is reported right after release instead of waiting for a possible second tap.
		scope.detectTapGestures(onTap = tapHandler)
	}
}
