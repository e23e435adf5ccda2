package com.nortatro.rb_reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun scrollToActiveNote(
    listState: LazyListState,
    activeIdx: MutableState<Int>
) {
    // Keeps one row above the active note visible; index 0 stays at 0.
    listState.scrollToItem((activeIdx.value - 1).coerceAtLeast(0))
}
