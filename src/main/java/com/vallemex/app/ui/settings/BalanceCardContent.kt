/*
 * Renders the balance row of a settings card from observed state: a wallet icon, a column of
 * amount and status text, and a refresh button. Until the balance has data, the amount line shows
 * a placeholder. The status line picks one message by priority: loading first, then error, then
 * availability with the relative update time. Refresh launches container.balance.refresh() in the
 * caller's scope. The loading and error flags come from the caller and are only read here.
 */
package com.vallemex.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vallemex.app.data.AppContainer
import com.vallemex.app.data.AppSettings
import com.vallemex.app.ui.components.relativeTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on ColumnScope so the row sits inside the card's column; every State is read in the
 * body, so a change to any of them recomposes the row.
 */
@Composable
fun ColumnScope.BalanceCardContent(
    scope: CoroutineScope,
    container: AppContainer,
    settings: State<AppSettings>,
    balanceLoading: State<Boolean>,
    balanceError: State<String?>
) {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Rounded.AccountBalanceWallet,
            null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column all leftover width, which pushes the refresh button to
        // the row's end.
        Column(Modifier.weight(1f)) {
            Text(
                if (settings.value.balance.hasData) settings.value.balance.amountText else "尚未查询",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary
            )
            Text(
                when {
                    // Branch order matters: while loading, any old error or balance text is
                    // hidden, and an error shows only once loading is false.
                    balanceLoading.value -> "正在刷新…"
                    // orEmpty only satisfies the nullable type, since this branch already checked
                    // for non-null.
                    balanceError.value != null -> balanceError.value.orEmpty()
                    settings.value.balance.hasData ->
                        (if (settings.value.balance.available) "余额可用" else "余额不足，请充值") +
                            " · " + settings.value.balance.updatedAt.relativeTime()
                    else -> "每次搜题结束会自动刷新一次"
                },
                style = MaterialTheme.typography.bodySmall,
                color = if (balanceError.value != null)
                    MaterialTheme.colorScheme.error
                else
                    MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The breakdown needs both data and a non-blank granted value; toppedUp is printed as
            // is, even when blank.
            if (settings.value.balance.hasData && settings.value.balance.granted.isNotBlank()) {
                Text(
                    "赠送 ${settings.value.balance.symbol}${settings.value.balance.granted} · 充值 ${settings.value.balance.symbol}${settings.value.balance.toppedUp}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // Disabling during loading stops repeated taps from launching overlapping refreshes.
        IconButton(
            onClick = { scope.launch { container.balance.refresh() } },
            enabled = !balanceLoading.value
        ) { RefreshIcon(balanceLoading) }
    }
}
