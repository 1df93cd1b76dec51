package com.vallemex.app.ui.home

import androidx.compose.runtime.MutableState

import com.vallemex.app.data.Session

/**
 * Only sets state; nothing is deleted until deleteTarget is acted on.
 */
internal class DeleteSessionAction(
    private val session: Session,
    private val deleteTarget: MutableState<Session?>
) : () -> Unit {
    // Marks the session as pending deletion; the confirmation is shown elsewhere
    override fun invoke() {
        deleteTarget.value = session
    }
}
