/*
 * Pairs a pack's title with how many notes it holds.
 */
package com.nortatro.rb_reader

data class PackInfo(val title: String, val notesCount: Int)
