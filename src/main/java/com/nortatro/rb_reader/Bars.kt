/*
 * Draws the reader's black bars and the screen shown when there is no pack. Every bar goes through
 * BarRow, which spreads its items across the full width with even gaps. Every text item goes
 * through BarText, so all bars look the same. Callers pass ready-made strings, and only the speed
 * gets its unit added here.
 */
package com.nortatro.rb_reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A black strip at full width. SpaceBetween pushes the first and last items to the edges and
 * spaces the rest evenly, so each bar only has to list its items in order.
 */
@Composable
private fun BarRow(content: @Composable RowScope.() -> Unit) = Row(
    Modifier.fillMaxWidth().background(Color.Black).padding(horizontal = 8.dp, vertical = 6.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
    content = content
)

/**
 * White, bold, 20 sp text, so it reads against BarRow's black background.
 */
@Composable
private fun BarText(text: String) = Text(text, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)

/** Total trip, bearing, partial trip and clock. */
@Composable
fun ReaderTopBar(prog: String, bearing: String, part: String, clock: String) = BarRow {
    BarText(prog); BarText(bearing); BarText(part); BarText(clock)
}

/** Cap heading, distance to the cap target, a mark turned by relDeg (none when null) and speed. */
@Composable
fun CompassBottomBar(cap: String, distance: String, relDeg: Float?, speed: String) = BarRow {
    BarText(cap)
    BarText(distance)
    // The arrow points up when relDeg is 0 and turns clockwise as it grows, so 90 points right.
    // When relDeg is null the arrow is dropped and the text items spread out over its space.
    if (relDeg != null) Icon(Icons.Filled.KeyboardArrowUp, "direzione", Modifier.rotate(relDeg), tint = Color.Yellow)
    BarText("$speed km/h")
}

@Composable
fun GpsBottomBar(lat: String, lon: String, speed: String) = BarRow {
    BarText(lat); BarText(lon); BarText("$speed km/h")
}

/** Shown when the app starts with no pack. */
@Composable
fun InfoScreen() = Column(
    Modifier.fillMaxSize().padding(24.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally
) {
    Text("RB Reader", fontSize = 28.sp, fontWeight = FontWeight.Bold)
    Text("Nessun roadbook aperto.\nApri un pacchetto roadbook (.zip) da un'altra app per iniziare.", textAlign = TextAlign.Center)
}
