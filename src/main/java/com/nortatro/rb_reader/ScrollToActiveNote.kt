package com.nortatro.rb_reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun scrollToActiveNote(
    listState: LazyListState,
    activeIdx: MutableState<Int>
) {
    // Item 0 is the pack title, so note i is item i + 1: item activeIdx keeps the note before the
    // active one visible above it.
    listState.scrollToItem(activeIdx.value.coerceAtLeast(0))
}
