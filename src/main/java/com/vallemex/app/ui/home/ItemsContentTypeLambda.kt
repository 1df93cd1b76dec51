/*
 * Adapts a per-Session content-type function into an index lookup over the items list.
 */
package com.vallemex.app.ui.home

import com.vallemex.app.data.Session

class ItemsContentTypeLambda(
    private val items: List<Session>,
    private val contentType: (Session) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
