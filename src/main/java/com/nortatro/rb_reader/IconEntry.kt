/*
 * An immutable record pairing an icon's id and name with a local path string.
 */
package com.nortatro.rb_reader

data class IconEntry(
    val id: String,
    val name: String,
    val localPath: String
)
