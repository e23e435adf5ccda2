/*
 * Renders the pack title as a bold, centred, full-width header row in a lazy list. It reads
 * packInfo, so the text updates when that state changes.
 */
package com.nortatro.rb_reader

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Titolo del "pack" sopra la lista

class PackTitleItem(
    private val packInfo: MutableState<PackInfo?>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Falls back to "Roadbook" whenever the left side is null, for example when packInfo holds
        // null.
        val title = packInfo.value?.title ?: "Roadbook"
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
