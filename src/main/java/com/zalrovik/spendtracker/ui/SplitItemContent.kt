/*
 * Produces the item lambda that a lazy list calls with an index to draw one split row. The row
 * shows the person's avatar, their share, and when it was paid back. It also names the merchant of
 * the linked transaction, found by txnId in byId, and has a button that passes the split to
 * actions.setSettled.
 */
package com.zalrovik.spendtracker.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zalrovik.spendtracker.data.Split
import com.zalrovik.spendtracker.data.Transaction

/**
 * The caller must pass indexes inside items, and every split drawn here needs a non-null
 * settledAt, because the paid-back line forces it.
 */
internal fun splitItemContent(
    items: List<Split>,
    actions: TxnActions,
    byId: Map<Long, Transaction>,
): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val s = items[i]
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        MerchantAvatar(s.person, "Transfers", 36.dp)
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column all the width left after the avatar, spacer and button,
        // so long merchant names are cut short with an ellipsis instead of pushing the button off.
        Column(Modifier.weight(1f)) {
            Text("${s.person} · ${formatRupees(s.sharePaise)}", fontWeight = FontWeight.Medium)
            // When the split was paid back and the transaction it belongs to.
            Text(
                "Paid back ${relativeDay(s.settledAt!!)} · ${byId[s.txnId]?.merchant ?: "payment"}",
                style = MaterialTheme.typography.bodySmall,
                color = CreditGreen,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Settles this split; the repository stamps the current time.
        TextButton(onClick = { actions.setSettled(s, true) }) { Text("Settle") }
    }
}
