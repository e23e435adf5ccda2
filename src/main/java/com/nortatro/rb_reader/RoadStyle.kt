package com.nortatro.rb_reader

import androidx.compose.ui.graphics.Color

/** Stile di disegno di una strada: colore, spessore, tratteggio e linea centrale opzionali. */
data class RoadStyle(val color: Color, val thick: Float, val dashUnits: FloatArray? = null, val centerThick: Float? = null)
