/*
 * Suspends while container.balance.refresh() runs, so callers invoke it from a coroutine.
 */
package com.vallemex.app.ui.settings

import com.vallemex.app.data.AppContainer

suspend fun refreshBalance(container: AppContainer) { container.balance.refresh() }
