/*
 * Turns a per-item content-type function into a lookup by index into the string list.
 */
package com.vallemex.app.ui.ask

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
