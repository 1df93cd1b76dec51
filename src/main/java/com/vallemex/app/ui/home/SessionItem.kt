/*
 * Composes one session card per list index. The card's click is wired to SessionOpenAction, and
 * its delete is wired to DeleteSessionAction, which only records the session in deleteTarget.
 */
package com.vallemex.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.vallemex.app.data.Session

class SessionItem(
    private val items: List<Session>,
    private val onOpen: (String) -> Unit,
    private val deleteTarget: MutableState<Session?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val session = items[index]
        // Remembering the handlers keyed on the session reuses the same action objects across
        // recompositions.
        SessionCard(
            session,
            onClick = remember<() -> Unit>(onOpen, session) { SessionOpenAction(session, onOpen) },
            onDelete = remember<() -> Unit>(session) { DeleteSessionAction(session, deleteTarget) }
        )
    }
}
