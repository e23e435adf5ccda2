/*
 * Draws the body of the reader screen in Compose. It shows a loading text, or an empty-list text,
 * or a lazy list with a pack title row followed by one row per note. Each note row has a tap
 * handler, a note card and a board drawing. ReaderUiBody owns no state of its own: the
 * MutableState holders passed to its constructor are shared with the gesture, edit, activation and
 * inactivation helpers, which read and write them. In a user edit the patch is stored first, then
 * auto-validation runs on the updated list, and only after that is the odometer state realigned
 * from the note as it stands.
 */
package com.nortatro.rb_reader

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope

/**
 * Holds only references to MutableState holders owned by the caller, plus layout values and a
 * context and scope. Writes from any callback here reach every other reader of the same holder, so
 * a change to one field's meaning must also hold for the helpers that receive it.
 */
internal class ReaderUiBody(
	private val listState: LazyListState,
	private val isTablet: Boolean,
	private val uiScale: Float,
	private val ctx: Context,
	private val scope: CoroutineScope,
	private val isLoadingState: MutableState<Boolean>,
	private val notesState: MutableState<List<NoteUI>>,
	private val packInfoState: MutableState<PackInfo?>,
	private val activeIdxState: MutableState<Int>,
	private val partTripState: MutableState<Double>,
	private val gpsLatState: MutableState<Double?>,
	private val gpsLonState: MutableState<Double?>,
	private val autoValidateState: MutableState<Boolean>,
	private val tripActiveState: MutableState<Boolean>,
	private val resetTripBaselineState: MutableState<Boolean>,
	private val lastTripLocState: MutableState<Location?>,
	private val odoMState: MutableState<Double>,
	private val odoAtLastNoteState: MutableState<Double>,
	private val curLimitKmhState: MutableState<Int?>,
	private val startTsState: MutableState<String?>,
	private val prevNoteTimeMsState: MutableState<Long?>,
	private val prevLimitKmhState: MutableState<Int?>,
	private val tRealLimTotState: MutableState<Int>,
	private val tIdealLimTotState: MutableState<Int>,
	private val endTsState: MutableState<String?>,
	private val overflowFlagsState: MutableState<Int>,
	private val tTotState: MutableState<Int>,
	private val pTotState: MutableState<Int>,
	private val dTotState: MutableState<Int>,
	private val pCapState: MutableState<Int>,
	private val progTripState: MutableState<Double>,
	private val pSkipState: MutableState<Int>,
	private val pExtraState: MutableState<Int>,
	private val pSpdState: MutableState<Int>,
	private val segMaxOverKmhState: MutableState<Double>,
	private val segMaxAbsKmhState: MutableState<Double>,
	private val overLimitState: MutableState<Boolean>,
	private val overLimitSinceState: MutableState<Long?>,
	private val extraActiveState: MutableState<Boolean>,
	private val extraNoteIdxState: MutableState<Int?>,
	private val extraStartOdoState: MutableState<Double>,
	private val extraBaseMState: MutableState<Int>,
	private val extraReachedCloseState: MutableState<Boolean>,
	private val skippedNotesState: MutableState<MutableSet<Int>>,
	private val showWaitDialogState: MutableState<Boolean>,
	private val pdfBitmapState: MutableState<Bitmap?>,
	private val showPdf417State: MutableState<Boolean>
) {

	// Composes exactly one of three bodies inside the scaffold padding `pad`, and returns early
	// from the first two.
	@Composable
	operator fun invoke(pad: PaddingValues) {
		// Loading is tested before the note list, so the loading text shows even when notes from a
		// previous roadbook are still held.
		if (isLoadingState.value) {
			Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
				Text("Caricamento…")
			}
			return
		}

		// With no notes, the list, tap handlers and cards are not composed at all, so no callback
		// can run with an index into an empty list.
		if (notesState.value.isEmpty()) {
			Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
				Text("Nessun roadbook caricato")
			}
			return
		}

		// The content lambda is remembered only against the layout values, context, scope and list
		// state. It still follows note and flag changes because it reads each holder's `.value`
		// when it runs instead of capturing the values when it is built.
		LazyColumn(
			state = listState,
			modifier = Modifier.fillMaxSize().padding(pad),
			content = remember(
				isTablet,
				uiScale,
				ctx,
				scope,
				listState
			) {
				// Items are added in order: the pack title first, then the notes. A note at list
				// position idx is therefore lazy-list item idx + 1.
				fun LazyListScope.() {

					// PACK INFO
							item {
								// The pack title item is built from the pack info holder and then
								// applied to this item scope.
								PackTitleItem(
									packInfoState
								)(this)
							}

							// idx is the note's position in notesState at composition time, and
							// every callback below addresses the note by that index, not by object
							// identity.
							itemsIndexed(notesState.value) { idx, n ->
							// The tap on a row validates its note (TapGestureBlock -> NoteTapListener).
							Column(Modifier.testTag("note_$idx").pointerInput(idx, n) {
								// pointerInput is keyed on (idx, n), so the gesture block restarts
								// with the fresh note whenever the note object at this index is
								// replaced, for example after an edit.
								TapGestureBlock(idx, n, ctx, scope, activeIdxState, gpsLatState, gpsLonState,
									tripActiveState, resetTripBaselineState, lastTripLocState, odoMState, odoAtLastNoteState,
									notesState, curLimitKmhState, startTsState, prevNoteTimeMsState, prevLimitKmhState,
									tRealLimTotState, tIdealLimTotState, endTsState, overflowFlagsState, tTotState, pTotState,
									dTotState, pCapState, progTripState, autoValidateState, pSkipState, pExtraState, pSpdState,
									segMaxOverKmhState, segMaxAbsKmhState, overLimitState, overLimitSinceState,
									extraActiveState, extraNoteIdxState, extraStartOdoState, extraBaseMState,
									extraReachedCloseState, skippedNotesState, partTripState, listState,
									showWaitDialogState, pdfBitmapState, showPdf417State)(this)
							}) {
							// The card gets the note, the activity flag and read-only debug values
							// taken from the shared holders. Its three callbacks (edit,
							// inactivate, set active) are the only paths from the card back into
							// the trip state.
							NoteCard_v2(
								note = n,
								tablet = isTablet,
								cardScale = uiScale,
								onUserEdit = { patch ->
									// - se l'utente modifica manualmente l'odometro, NON fare auto-validazione
									// - se modifica altri campi (specie speed), ricalcola/valida e ripristina lo stato SMART dell'odometro
									val odoChanged = patch.odo_end_km != null

									// Applica la patch in modo sicuro via indice
									updateNoteSafely(notesState, idx) { base -> base.applyPatch(patch) }

									if (odoChanged) {
										// Override esplicito: evita che autoValidateIfArmed esegua una validazione automatica
										// (e sovrascriva l'odometro manuale).
										autoValidateState.value = false
										// Ends the whole edit callback, so neither auto-validation
										// nor the odometer realignment runs. For example, a patch
										// with odo_end_km = 12.3 stores 12.3 on the note, turns
										// auto-validation off, and leaves odoMState as it was.
										return@NoteCard_v2
									}

									// --- Auto-validazione (solo se NON c'è override manuale dell'odometro) ---
									autoValidateIfArmed(
										notes = notesState.value,
										fromIdx = idx,
										tripActive = tripActiveState.value,
										resetTripBaseline = resetTripBaselineState.value,
										lastTripLoc = lastTripLocState.value,
										odoM = odoMState.value,
										odoAtLastNote = odoAtLastNoteState.value,
										curLimitKmh = curLimitKmhState.value,
										tRealLimTot = tRealLimTotState.value,
										tIdealLimTot = tIdealLimTotState.value,
										extraBaseM = extraBaseMState.value,
										extraReachedClose = extraReachedCloseState.value,
										skippedNotes = skippedNotesState.value,
										startTs = startTsState.value,
										computeSpeedKmh = { dM, dur, existing -> computeAvgSpeedKmh(dM, dur, existing).toInt() },
										updateNote = { update -> updateNoteSafely(notesState, update.idx, { update.note }) },
										onUpdateAccumulators = { acc ->
											tRealLimTotState.value = acc.tRealLimTot
											tIdealLimTotState.value = acc.tIdealLimTot
										},
										onUpdateOdoAtLastNote = { },
										onUpdatePrevTime = { prevNoteTimeMsState.value = it },
										onUpdatePrevLimit = { prevLimitKmhState.value = it }
									)

									// --- SMART: riallinea lo stato dell'odometro alla nota appena editata ---
									val after = notesState.value.getOrNull(idx)
									if (after != null) {
										// The note is read again after autoValidateIfArmed, so fin
										// reflects any note the validation rewrote through
										// updateNote, not just the user's patch.
										val fin = after.odo_end_km
										// A null or zero end reading leaves the odometer and
										// previous-time state untouched.
										if (fin != null && fin > 0.0) {
											// odoMState holds metres while the note holds
											// kilometres. For example, 12.345 km becomes 12345.0
											// m.
											odoMState.value = fin * 1000.0

											// Avanza il "prevTime" se la nota ora ha un end_time valido
											val endMs = epochMillisFromHHMM(after.end.time, startTsState.value)
											// When epochMillisFromHHMM returns null for the end
											// time, the previous note time keeps its old value.
											if (endMs != null) prevNoteTimeMsState.value = endMs

											// Se era estra attivo e la nota include estra, conta come "raggiunto/chiuso"
											if (extraActiveState.value && extraNoteIdxState.value == idx && after.hasExtra()) {
												// All three conditions are needed: an extra session
												// is active, it belongs to this note, and the edited
												// note has an extra. An edit to any other note
												// leaves the flag unchanged.
												extraReachedCloseState.value = true
											}
										}
									}
								},
								onInactivate = {
									inactivateNote(
										notesState,
										partTripState,
										activeIdxState = activeIdxState,
										idx = idx,
										isTablet,
										uiScale,
										extraActiveState,
										extraNoteIdxState,
										extraStartOdoState,
										extraBaseMState,
										extraReachedCloseState
									)
								},
								isActive = (idx == activeIdxState.value),
								onSetActive = { activateNote(idx = idx, isTablet = isTablet, uiScale = uiScale, listState = listState, scope = scope, pdfBitmapState = pdfBitmapState, showPdf417State = showPdf417State, notesState = notesState, activeIdxState = activeIdxState, partTripState = partTripState, startTsState = startTsState, prevNoteTimeMsState = prevNoteTimeMsState, prevLimitKmhState = prevLimitKmhState, overLimitSinceState = overLimitSinceState, odoMState = odoMState, odoAtLastNoteState = odoAtLastNoteState, lastTripLocState = lastTripLocState, extraActiveState = extraActiveState, extraNoteIdxState = extraNoteIdxState, extraStartOdoState = extraStartOdoState, extraBaseMState = extraBaseMState, extraReachedCloseState = extraReachedCloseState) },
								curLimitKmh = curLimitKmhState.value,
								dbgMode = modeLabel(autoValidateState.value, tripActiveState.value),
								dbgWait = if (showWaitDialogState.value) "WAIT" else "-",
								dbgGpsLat = gpsLatState.value,
								dbgGpsLon = gpsLonState.value,
								dbgPartTrip = partTripState.value,
								dbgCumExtra = (tRealLimTotState.value - tTotState.value),
								dbgStartHHMM = startTsState.value,
								dbgEndHHMM = endTsState.value,
								dbgAvgFlag = if (overflowFlagsState.value and (OF_AVG_HIGH or OF_AVG_LOW) == 0) "OK"
								else buildString {
									// This branch is reached only when at least one of the two
									// average bits is set. Each bit is tested on its own, so both
									// labels are appended when both bits are set.
									if (overflowFlagsState.value and OF_AVG_HIGH != 0) append("MEDIA ALTA")
									if (overflowFlagsState.value and OF_AVG_LOW != 0) append("MEDIA BASSA")
								},
								dbgTotRot = ((-5..5).map { k -> tTotState.value + k * 1000 }),
								dbgPTot = pTotState.value,
								dbgDTot = dTotState.value,
								dbgPCap = pCapState.value,
								dbgProgKm = progTripState.value,
								dbgNoteSec = secsFromHHMMStrings(notesState.value.getOrNull(idx)?.start?.time.orEmpty(), notesState.value.getOrNull(idx)?.end?.time.orEmpty()),
								dbgPSkip = pSkipState.value,
								dbgExpectedCur = pCapState.value,
								dbgPExtra = pExtraState.value,
								dbgSpeedFlag = when (pSpdState.value) {
									// 0 shows OK. +1 shows the segment's largest excess over the
									// limit and -1 the segment's top speed, both to one decimal. Any
									// other value shows "-".
									0 -> "OK"
									+1 -> "ALTA ${String.format("%.1f", segMaxOverKmhState.value)} km/h"
									-1 -> "LENTA ${String.format("%.1f", segMaxAbsKmhState.value)} km/h"
									else -> "-"
								},
								dbgSpeedLimitKmh = curLimitKmhState.value,
								dbgLimitGrace = overLimitState.value,
								dbgLimitAggGraceSec = overLimitSinceState.value?.let { ((System.currentTimeMillis() - it) / 1000L).toInt() },
								dbgManualLabel = if (idx == activeIdxState.value) "ATT" else "MAN",
								dbgExtraSession = extraActiveState.value,
								dbgExtraStartOdoM = if (extraActiveState.value) extraStartOdoState.value else null,
								dbgExtraBaseM = extraBaseMState.value
							)
							// The board: 230 x 162 m mapped onto the row's width.
							BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(230f / 162f)) {
								// The box height is its width × 162 / 230. For example, a 460 px
								// wide row gives a 324 px tall board. The content receives the
								// note, its index and the whole note list holder.
								BoxWithConstraintsContent(n, ctx, uiScale, idx, notesState)(this)
							}
							}


						}
				}
			}
		)
	}
}
