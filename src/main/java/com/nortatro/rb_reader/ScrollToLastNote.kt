/*
 * Scrolls the list to item lastIndex - 1 of the notes, clamped at 0 so empty or one-note lists go
 * to the top.
 */
package com.nortatro.rb_reader

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun scrollToLastNote(
    listState: LazyListState,
    notes: MutableState<List<NoteUI>>
) {
    listState.scrollToItem((notes.value.lastIndex - 1).coerceAtLeast(0))
}
