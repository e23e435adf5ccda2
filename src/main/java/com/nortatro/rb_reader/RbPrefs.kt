/*
 * Persists the reader's session as a SavedState in the private "rb_state" SharedPreferences file.
 * save writes every field in one editor and commits it asynchronously with apply(), while load
 * rebuilds the state and falls back to a default for each missing key.
 */
package com.nortatro.rb_reader

import android.content.Context

/* ---------- Persistence (SharedPreferences semplici) ---------- */

internal object RbPrefs {
    private const val PREFS = "rb_state"
    private const val K_RB_NAME  = "rb_name"
    private const val K_RB_HASH  = "rb_hash"
    private const val K_CSV_URI  = "csv_uri"
    private const val K_ACTIVE   = "active_idx"
    private const val K_LASTOK   = "last_validated_idx"
    private const val K_PROG     = "prog_trip"
    private const val K_PART     = "part_trip"

    private const val K_TEAM   = "team_id"   // squadra selezionata
    private const val K_EVENT  = "event_id"  // evento selezionato

    fun save(ctx: Context, s: SavedState) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            putString(K_RB_NAME, s.rbName)
            putString(K_RB_HASH, s.rbHash)
            putString(K_CSV_URI, s.csvUri)
            putInt(K_ACTIVE, s.activeIdx)
            putInt(K_LASTOK, s.lastValidatedIdx)
            // Doubles are stored as text because SharedPreferences has no double type, and load
            // parses them back.
            putString(K_PROG, s.progTrip.toString())
            putString(K_PART, s.partTrip.toString())
            putString(K_TEAM, s.teamId)
            putString(K_EVENT, s.eventId)
        }.apply()
    }

    fun load(ctx: Context): SavedState? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Without a stored hash, nothing is restored, even if other keys exist.
        val hash = p.getString(K_RB_HASH, null) ?: return null
        val name = p.getString(K_RB_NAME, "RB") ?: "RB"
        val csv  = p.getString(K_CSV_URI, null)
        val a    = p.getInt(K_ACTIVE, 0)
        // Defaults to -1 when never saved, which is below any valid index.
        val lok  = p.getInt(K_LASTOK, -1)
        // A missing or unparsable value yields 0.0, and the !! holds because the default passed is
        // non-null.
        val pr   = p.getString(K_PROG, "0.0")!!.toDoubleOrNull() ?: 0.0
        val pt   = p.getString(K_PART, "0.0")!!.toDoubleOrNull() ?: 0.0
        val team = p.getString(K_TEAM, null)
        val event= p.getString(K_EVENT, null)
        return SavedState(name, hash, csv, a, lok, pr, pt, team, event)
    }
}
