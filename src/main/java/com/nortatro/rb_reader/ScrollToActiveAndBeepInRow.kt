/*
 * Scrolls the list to the active note with animation and then plays a beep.
 */
package com.nortatro.rb_reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun scrollToActiveAndBeepInRow(
    listState: LazyListState,
    activeIdx: MutableState<Int>
) {
    // A 1-based activeIdx becomes a 0-based index, never below zero.
    val target = (activeIdx.value - 1).coerceAtLeast(0)
    listState.animateScrollToItem(target)
    Beeper.beep()
}
