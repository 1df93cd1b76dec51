/*
 * Maps a list index to the String key of the Session at that index.
 */
package com.vallemex.app.ui.home

import com.vallemex.app.data.Session

class ItemsKeyLambda(
    private val items: List<Session>,
    private val key: (Session) -> String
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
