/*
 * Animates the list to the active note, then beeps once the scroll finishes.
 */
package com.nortatro.rb_reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun scrollToActiveAndBeep(
    listState: LazyListState,
    activeIdx: MutableState<Int>
) {
    // Converts the 1-based activeIdx to a list index, keeping 0 at 0.
    val target = (activeIdx.value - 1).coerceAtLeast(0)
    listState.animateScrollToItem(target)
    Beeper.beep()
}
