/*
 * Gives each item index a content type, which is always null.
 */
package com.nortatro.rb_reader

class ItemTypeLambda(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        // nessun tipo di contenuto
        return null
    }
}
