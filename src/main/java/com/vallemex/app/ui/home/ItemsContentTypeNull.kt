package com.vallemex.app.ui.home

// Default content type for lazy list items: none
object ItemsContentTypeNull : (Any?) -> Any? {
    /**
     * Returning null puts every item in one shared reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}
