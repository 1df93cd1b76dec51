/*
 * Click handler that passes the bound session's id to onOpen when it is invoked.
 */
package com.vallemex.app.ui.home

import com.vallemex.app.data.Session

internal class SessionOpenAction(
    private val session: Session,
    private val onOpen: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        onOpen(session.id)
    }
}
