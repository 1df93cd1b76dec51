/*
 * Turns a per-item key function into a lookup by index; an out-of-range index throws.
 */
package com.vallemex.app.ui.ask

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
