package com.nortatro.rb_reader

import androidx.compose.runtime.MutableState

/**
 * Emette un "near" beep quando si entra nella zona di attenzione.
 * Usa un latch (wasNear) per evitare ripetizioni.
 *
 * @param warnThisRow true se la riga è in zona di attenzione
 * @param wasNear stato latch
 */
internal fun updateNearWarning(
    warnThisRow: Boolean,
    wasNear: MutableState<Boolean>
) {
    // Beeps only on entering the zone, not while staying.
    if (warnThisRow && !wasNear.value) {
        Beeper.near()
    }
    // Cleared on leaving, so re-entry beeps again.
    wasNear.value = warnThisRow
}
