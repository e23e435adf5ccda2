/*
 * Formats the bearing and both trip counters from shared state into text and passes them, with the
 * clock string, to ReaderTopBar.
 */
package com.nortatro.rb_reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Locale

@Composable
fun ReaderTopBarContent(
    gpsBearing: MutableState<Double?>,
    filteredBearing: MutableState<Double?>,
    progTrip: MutableState<Double>,
    partTrip: MutableState<Double>,
    clock: MutableState<String>
) {
    // Prefers gpsBearing, then filteredBearing, and shows ---° when both are null; 7.4 shows as
    // 007°.
    val bText = (gpsBearing.value ?: filteredBearing.value)
        ?.let { String.format(Locale.US, "%03.0f°", it) } ?: "---°"
    // Zero-padded to six characters with two decimals: 3.456 shows as 003.46.
    val progStr = String.format(Locale.US, "%06.2f", progTrip.value)
    val partStr = String.format(Locale.US, "%06.2f", partTrip.value)

    ReaderTopBar(
        progStr,
        bText,
        partStr,
        clock.value
    )
}
