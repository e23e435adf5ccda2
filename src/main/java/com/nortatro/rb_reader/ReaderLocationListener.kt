/*
 * Turns each location fix into updates of shared Compose state: position, waypoint departure
 * tracking, an overspeed flag and maxima, trip distances and odometer, live speed and a smoothed
 * bearing. onLocationChanged runs these stages in order on one fix, and the batch overload
 * forwards only the newest fix. Later stages read state written earlier in the same call, such as
 * the odometer total used as a departure start and the speed used to pick the bearing gain. Only
 * fixes whose accuracy is within accMax feed distance, computed speed and computed bearing.
 */
package com.nortatro.rb_reader

import android.location.Location
import android.location.LocationListener
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import java.util.Locale
import kotlin.math.abs

/**
 * accMax caps the accepted accuracy value and minDisp is the smallest move in metres that counts.
 * speedMinValid is in metres per second, since it is compared with Location.speed, and deadBandDeg
 * is the smallest bearing change in degrees that the filter follows.
 */
class ReaderLocationListener(
    private val accMax: Float,
    private val minDisp: Float,
    private val speedMinValid: Float,

    private val gpsLat: MutableState<Double?>,
    private val gpsLon: MutableState<Double?>,
    private val notes: MutableState<List<NoteUI>>,
    private val activeIdx: MutableState<Int>,

    private val extraLastIdx: MutableState<Int>,
    private val extraActive: MutableState<Boolean>,
    private val extraStartOdo: MutableState<Double>,
    private val extraNoteIdx: MutableState<Int?>,
    private val extraBaseM: MutableState<Int>,
    private val extraReachedClose: MutableState<Boolean>,

    private val odoM: MutableState<Double>,

    private val curLimitKmh: MutableState<Int?>,
    private val segMaxOverKmh: MutableState<Double>,
    private val segMaxAbsKmh: MutableState<Double>,
    private val overLimitSince: MutableState<Long?>,
    private val overLimit: MutableState<Boolean>,
    private val latStr: MutableState<String>,
    private val lonStr: MutableState<String>,
    private val lastTripLoc: MutableState<Location?>,
    private val partTrip: MutableState<Double>,
    private val progTrip: MutableState<Double>,
    private val lastSpeedLoc: MutableState<Location?>,
    private val gpsSpeed: MutableState<Float?>,
    private val speedValidUntil: MutableState<Long>,
    private val deadBandDeg: Float,
    private val filteredBearing: MutableState<Double?>,
    private val gpsBearing: MutableState<Double?>,
): LocationListener {

    override fun onLocationChanged(loc: Location) {
        gpsLat.value = loc.latitude
        gpsLon.value = loc.longitude

        // --- RANGE-BASED "CLOSE" DETECTION (+100m => START) ---
        val activeNote = notes.value.getOrNull(activeIdx.value)
        val stLat = activeNote?.lat
        val stLon = activeNote?.lon
        // A waypoint counts as departed only after a fix has been within 100 m of it and a later
        // one is beyond 100 m. For example, fixes at 300 m, 80 m and 120 m start it on the third
        // fix. Fixes that stay beyond 100 m never start it.
        if (activeNote != null && stLat != null && stLon != null) {
            // Reset state when the active waypoint changes
            if (extraLastIdx.value != activeIdx.value) {
                // Runs once per change of active index; extraLastIdx is written here so later
                // fixes for the same waypoint keep the accumulated state.
                extraLastIdx.value = activeIdx.value
                extraActive.value = false
                extraStartOdo.value = 0.0
                extraNoteIdx.value = null
                extraBaseM.value = 0

                // range-based completion logic
                extraReachedClose.value = false
            }

            val stLoc = Location("wpt").apply {
                latitude = stLat
                longitude = stLon
            }

            val d = loc.distanceTo(stLoc).toDouble() // meters

            // first time we get under 100m, we have "reached close"
            if (!extraReachedClose.value && d <= 100.0) {
                extraReachedClose.value = true
            }

            // only start if we already reached close,
            // and then user goes beyond 100m again
            if (extraReachedClose.value && !extraActive.value && d > 100.0) {
                extraActive.value = true
                // Snapshots the odometer before the trip stage below adds this fix's distance.
                extraStartOdo.value = odoM.value
                extraNoteIdx.value = activeIdx.value
                extraBaseM.value = 0  // reset display accumulation
            }
        }
        // ------------------------------------------------------------

        // --- OVERSPEED logic ---
        val speedKmh = loc.speed * 3.6
        val posted = curLimitKmh.value
        val nowOver: Boolean
        val nowMs = SystemClock.uptimeMillis()

        // A null limit resets the flag, the timer and both maxima, so the maxima only cover the
        // stretch since a limit became known.
        if (posted != null) {
            // overBy is negative under the limit, so after a reset to 0 segMaxOverKmh only rises
            // once the limit is exceeded; e.g. 25 m/s is 90 km/h, which is 10 over a posted 80.
            val overBy = speedKmh - posted
            nowOver = overBy > 0.0

            // Track maxima while a limit is known
            if (overBy > segMaxOverKmh.value) segMaxOverKmh.value = overBy
            if (speedKmh > segMaxAbsKmh.value) segMaxAbsKmh.value = speedKmh

            // The flag turns on only when a later fix is still over the limit at least 500 ms of
            // uptime after the first over fix. Any fix at or under the limit clears both the flag
            // and the timer. For example, over fixes at 0 ms and 400 ms leave it off, and another
            // at 600 ms turns it on.
            if (nowOver) {
                // start timer
                if (overLimitSince.value == null) overLimitSince.value = nowMs
                // debounce 500 ms
                if (!overLimit.value && (nowMs - (overLimitSince.value ?: nowMs)) >= 500L) {
                    overLimit.value = true
                }
            } else {
                overLimit.value = false
                overLimitSince.value = null
            }

        } else {
            // limit unknown: reset everything
            overLimit.value = false
            overLimitSince.value = null
            segMaxOverKmh.value = 0.0
            segMaxAbsKmh.value = 0.0
        }
        // -----------------------

        latStr.value = String.format(Locale.US, "%.5f", loc.latitude)
        lonStr.value = String.format(Locale.US, "%.5f", loc.longitude)

        // ####################################################
        // BELOW IS ALL TRIP COMPUTER STUFF

        val acc = if (loc.hasAccuracy()) loc.accuracy else Float.MAX_VALUE
        // A fix without accuracy counts as Float.MAX_VALUE error, so it is never accurate.
        val accurate = acc <= accMax

        if (accurate) {
            val prev = lastTripLoc.value
            // The first accurate fix only sets the anchor and adds no distance.
            if (prev == null) {
                lastTripLoc.value = Location(loc)
            } else {
                val d = prev.distanceTo(loc)
                // Moves under minDisp keep the old anchor, so slow movement accumulates against
                // the same point until it reaches minDisp rather than being dropped fix by fix.
                if (d >= minDisp) {
                    val dKm = d / 1000.0
                    // Trip counters are in kilometres and the odometer in metres; a 250 m step
                    // adds 0.25 to each trip and 250 to odoM.
                    partTrip.value += dKm
                    progTrip.value += dKm
                    odoM.value += d
                    lastTripLoc.value = Location(loc)
                }
            }
        }

        // live speed
        val liveSpeed: Float? = if (!accurate) {
            null
        } else if (loc.hasSpeed() && loc.speed >= speedMinValid) {
            loc.speed
        } else {
            // Fallback speed is the distance divided by the fix-time difference from the last
            // accurate fix; 30 m over 2 s gives 15 m/s. It is null when the time did not advance
            // or the move is under minDisp.
            val prev = lastSpeedLoc.value
            if (prev != null) {
                val dtS = (loc.time - prev.time) / 1000f
                if (dtS > 0f) {
                    val res = FloatArray(1)
                    Location.distanceBetween(
                        prev.latitude, prev.longitude,
                        loc.latitude, loc.longitude,
                        res
                    )
                    val dist = res[0]
                    if (dist >= minDisp) dist / dtS else null
                } else null
            } else null
        }

        val now = System.currentTimeMillis()
        // if valid speed -> keep + extend TTL, else clear it
        if (liveSpeed != null && liveSpeed >= speedMinValid) {
            gpsSpeed.value = liveSpeed
            speedValidUntil.value = now + 2000
        } else {
            gpsSpeed.value = null
            speedValidUntil.value = 0 // expire immediately
        }
        // Captures the previous accurate fix before it is replaced, for the computed bearing
        // below.
        val prev = lastSpeedLoc.value
        if (accurate) {
            lastSpeedLoc.value = loc
        }

        // ----- Bearing watchdog (when no GPS bearing) -----
        var candidateBearing: Double? = null

        // Prefer provider bearing when available
        if (loc.hasBearing()) {
            // Normalises into [0, 360); for example, -10 becomes 350.
            candidateBearing = (loc.bearing % 360.0 + 360.0) % 360.0
        } else if (accurate && prev != null) {
            val res = FloatArray(1)
            Location.distanceBetween(
                prev.latitude, prev.longitude,
                loc.latitude, loc.longitude,
                res
            )
            // Uses the same minDisp threshold as speed, so a bearing is only derived from moves of
            // at least that size.
            if (res[0] >= minDisp) {
                candidateBearing = (prev.bearingTo(loc).toDouble() % 360.0 + 360.0) % 360.0
            }
        }

        candidateBearing?.let { newB ->
            val vKmh = (gpsSpeed.value ?: speedMinValid) * 3.6

            val prevFiltered = filteredBearing.value

            // init on first bearing
            if (prevFiltered == null) {
                filteredBearing.value = newB
                gpsBearing.value = newB
                // The lambda is inline, so this returns from onLocationChanged itself; nothing
                // follows the block, so only the filter step is skipped.
                return
            }

            val delta = wrap180((newB - prevFiltered).toFloat()).toDouble()

            // Changes smaller than deadBandDeg leave both bearings unchanged.
            if (abs(delta) >= deadBandDeg) {
                // Faster travel follows new bearings more strongly; with no speed the gain uses
                // speedMinValid. For example, from 90 toward 110 at 20 km/h the result is 90 + 0.6
                // × 20 = 102.
                val alpha = when {
                    vKmh > 15 -> 0.6
                    vKmh > 5 -> 0.4
                    else -> 0.25
                }

                val filtered = prevFiltered + alpha * delta
                // The sum can leave [0, 360), for example 350 + 12 = 362, which wraps to 2.
                val filteredNorm = ((filtered % 360.0) + 360.0) % 360.0

                filteredBearing.value = filteredNorm
                gpsBearing.value = filteredNorm
            }
        }


    }

    override fun onLocationChanged(locations: MutableList<Location>) {
        // Only the newest fix of a batch is processed, so earlier fixes in it add no distance.
        if (locations.isNotEmpty()) onLocationChanged(locations.last())
    }

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

}
