/*
 * Holds the session snapshot that RbPrefs writes and reads back, with team and event ids
 * defaulting to null.
 */
package com.nortatro.rb_reader

data class SavedState(
    val rbName: String,
    val rbHash: String,
    val csvUri: String?,
    val activeIdx: Int,
    val lastValidatedIdx: Int,
    val progTrip: Double,
    val partTrip: Double,

    val teamId: String? = null,        // default
    val eventId: String? = null,       // default
)
