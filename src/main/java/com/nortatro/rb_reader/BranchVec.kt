/*
 * An immutable value that needs only dx and dy; th defaults to 2 and the other fields to 0.
 */
package com.nortatro.rb_reader

data class BranchVec(
    val dx: Float, val dy: Float, val th: Float = 2f,
    val ox: Float = 0f,
    val oy: Float = 0f,
    val rt: Int = 0
)
