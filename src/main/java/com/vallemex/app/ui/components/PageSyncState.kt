package com.vallemex.app.ui.components

/** The values last pushed to the answer page, so SessionPageView resends only what changed. */
class PageSyncState {
    var theme: Boolean? = null
    var pageKey: String? = null
    var answer: String? = null
    var thinking: String? = null
    var status: String? = null
    var error: String? = null
}
