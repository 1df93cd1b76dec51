/*
 * Content-type function that returns null for every item, so all items share one content type.
 */
package com.vallemex.app.ui.ask

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
