package com.vallemex.app.ui.ask

/**
 * Gives every item the same null content type.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
