/*
 * Stops a listener's location updates once the Compose effect that returned this result is
 * disposed.
 */
package com.nortatro.rb_reader

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult

class LocationListenerDisposable(
    private val lm: LocationManager,
    private val listener: ReaderLocationListener
) : DisposableEffectResult {
    override fun dispose() {
        // Unregisters the listener so lm stops delivering updates to it.
        lm.removeUpdates(listener)
    }
}
