/*
 * Loads the account balance for one key on the IO dispatcher and writes the loading flag, the
 * result and the error into three Compose states owned by the caller.
 */
package com.vallemex.app.ui.setup

import androidx.compose.runtime.MutableState
import com.vallemex.app.ai.DeepSeekService
import com.vallemex.app.data.Balance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VerifyKeyBalanceLoader(
    private val balanceLoading: MutableState<Boolean>,
    private val balanceError: MutableState<String?>,
    private val key: String,
    private val balance: MutableState<Balance?>
) { suspend operator fun invoke(scope: CoroutineScope) {
        balanceLoading.value = true
        // Clearing the old error first keeps a stale message from showing during a new attempt.
        balanceError.value = null
        val res = runCatching { withContext(Dispatchers.IO) { DeepSeekService.fetchBalance(key) } }
        // On failure the previous balance stays in place.
        if (res.isSuccess) balance.value = res.getOrNull()
        // Error text is capped at 160 characters, with a fallback when there is no message.
        res.exceptionOrNull()?.let { balanceError.value = it.message?.take(160) ?: "余额获取失败" }
        // runCatching traps the failure, so this line is reached on both outcomes.
        balanceLoading.value = false
    }
}
