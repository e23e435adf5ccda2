/*
 * Chooses and fills the bottom bar. When the active note has a heading, CompassBottomBar gets that
 * heading, a remaining distance, a relative angle and the speed. Otherwise GpsBottomBar gets the
 * coordinate strings and the speed. Each MutableState is read inside invoke, so any change
 * recomposes the bar.
 */
package com.nortatro.rb_reader

import android.location.Location
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.roundToInt

class BottomBarContent(
    private val uiScale: Float,
    private val notes: MutableState<List<NoteUI>>,
    private val activeIdx: MutableState<Int>,
    private val gpsSpeed: MutableState<Float?>,
    private val gpsBearing: MutableState<Double?>,
    private val filteredBearing: MutableState<Double?>,
    private val gpsLat: MutableState<Double?>,
    private val gpsLon: MutableState<Double?>,
    private val partTrip: MutableState<Double>,
    private val latStr: MutableState<String>,
    private val lonStr: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier.fillMaxWidth().height((120.dp) * uiScale),
            contentAlignment = Alignment.Center
        ) {
            // activeIdx is 1-based, and 0 or an out-of-range value yields null, which leads to the
            // GPS bar.
            val activeNow = notes.value.getOrNull(activeIdx.value - 1)

            val speedNow = gpsSpeed.value
            // Speed in m/s times 3.6 gives km/h with no decimals, so 10 m/s becomes "36"; it shows
            // "--" when gpsSpeed is null.
            val speedStr = speedNow?.let { String.format(Locale.US, "%.0f", it * 3.6f) } ?: "--"

            val capNow = activeNow?.capHdr?.toFloat()
            if (capNow != null) {
                val nextCapStr = String.format(Locale.US, "%03d°", activeNow.capHdr!!.roundToInt())
                // The raw GPS bearing is preferred, and the filtered bearing is used only when the
                // raw one is null.
                val liveBearingDeg = (gpsBearing.value ?: filteredBearing.value)?.toFloat()

                val curLat = gpsLat.value
                val curLon = gpsLon.value
                val nextKm = activeNow.capKm
                val segLat = activeNow.lat
                val segLon = activeNow.lon

                // With the current position and the note's position and capKm all present,
                // distance and angle are measured live to the destPoint result for heading capNow
                // and capKm in metres.
                if (curLat != null && curLon != null && nextKm != null && segLat != null && segLon != null) {
                    val nextLL = destPoint(segLat, segLon, capNow, nextKm * 1000.0)
                    val cur = Location("cur").apply { latitude = curLat; longitude = curLon }
                    val target = Location("wpt").apply { latitude = nextLL.first; longitude = nextLL.second }
                    val bearGN = cur.bearingTo(target)
                    val relDeg = liveBearingDeg?.let { wrap180(bearGN - it) }
                    val distM = cur.distanceTo(target).toDouble()
                    // Below 1000 m it shows whole metres, such as "850 m"; otherwise kilometres,
                    // so 1234 m gives "1.23 km".
                    val distStr = if (distM < 1000) "${distM.roundToInt()} m" else String.format(Locale.US, "%.2f km", distM/1000.0)
                    CompassBottomBar(nextCapStr, distStr, relDeg, speedStr)
                } else {
                    // Remaining distance is capKm minus partTrip, floored at zero, so 2.5 − 2.1 =
                    // 0.4 km shows "400 m".
                    val partialStr = activeNow.capKm?.let { kmCap ->
                        maxOf(0.0, kmCap - partTrip.value).let { pKm ->
                            if (pKm < 1) String.format(Locale.US, "%.0f m", pKm*1000) else String.format(Locale.US, "%.2f km", pKm)
                        }
                    } ?: "--"
                    // Here the note's fixed heading, not a bearing to a point, is compared with
                    // the live bearing.
                    val angleToNext = liveBearingDeg?.let { wrap180(capNow - it) }
                    CompassBottomBar(nextCapStr, partialStr, angleToNext, speedStr)
                }
            } else {
                GpsBottomBar(latStr.value, lonStr.value, speedStr)
            }
        }
    }
}
