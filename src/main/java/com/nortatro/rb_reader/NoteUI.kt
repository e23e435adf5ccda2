package com.nortatro.rb_reader

/**
 * Optional fields default to null or empty lists, so callers pass only the values they have.
 */
data class NoteUI(
    val prog: Double?, val parz: Double?, val desc: String,
    val cap: Int?, val lat: Double?, val lon: Double?,
    val iconsCount: Int,
    val icons: List<String> = emptyList(),
    val draws: List<IconDraw> = emptyList(),
    val bearingOut: Float? = null,
    val branches: List<BranchVec> = emptyList(),
    val bearingIn: Float? = null,
    val roadTypeIn: Int? = null,
    val roadTypeOut: Int? = null,

    val capHdr: Double? = null,   // Direzione da Header
    val capKm: Double? = null     // Direzione da Percorrenza
)
