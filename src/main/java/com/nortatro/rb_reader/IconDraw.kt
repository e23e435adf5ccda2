/*
 * An immutable description of one named icon draw; anchorCenter defaults to true and pos to null.
 */
package com.nortatro.rb_reader

data class IconDraw(
    val name: String,
    val x: Float,
    val y: Float,
    val rot: Float,
    val pxSize: Float,
    val flipX: Boolean,
    val anchorCenter: Boolean = true,
    val pos: List<Float>? = null
)
