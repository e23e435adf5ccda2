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
    val capKm: Double? = null,    // Direzione da Percorrenza

    val odo_end_km: Double? = null,   // odometro a fine nota (km), inserito a mano
    val start: NoteTime = NoteTime(),
    val end: NoteTime = NoteTime(),
    val speed_kmh: Int? = null,       // media del tratto, da autoValidateIfArmed
    val extra: Boolean = false        // la nota chiude un tratto extra
) {
    fun hasExtra(): Boolean = extra
}

/** A note's time of day as HHMM text; empty when not known. */
data class NoteTime(val time: String = "")
