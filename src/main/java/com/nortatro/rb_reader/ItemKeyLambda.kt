/*
 * Wraps a two-argument key function so callers can look up keys by index alone.
 */
package com.nortatro.rb_reader

class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
