package com.zalrovik.spendtracker.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.parser.Categorizer
import com.zalrovik.spendtracker.parser.TxnType

// ── Sort screen ───────────────────────────────────────────────────────────────

/**
 * Returns merchant groups that still have at least one uncategorized ("Other")
 * debit, sorted by total descending. Groups with no remaining Other txns are
 * dropped.
 */
private fun uncategorised(txns: List<Transaction>): List<MerchantGroup> =
    txns.filter { it.type == TxnType.DEBIT && it.category == "Other" }
        .groupBy { it.merchant }
        .map { (key, list) -> MerchantGroup(key, list) }
        .sortedByDescending { it.total }

/** Count of uncategorized txns. */
fun uncategorisedCount(txns: List<Transaction>): Int =
    txns.count { it.type == TxnType.DEBIT && it.category == "Other" }

@Composable
fun SortScreen(
    txns: List<Transaction>,
    onSetCategory: (Transaction, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Recomputed only when the txns list changes, which happens after onSetCategory updates a
    // transaction.
    val groups    = remember(txns) { uncategorised(txns) }
    // Captured once on first composition, so it stays the initial uncategorised total.
    val maxTotal  = remember { groups.sumOf { it.total }.coerceAtLeast(1L) }
    // Recomputed on every composition, unlike maxTotal, so it drops below maxTotal as groups get
    // categorised and leave the list.
    val total     = groups.sumOf { it.total }
    // "Other" is left out because choosing it would keep the group in this list; computed once,
    // with no key.
    val categories = remember { Categorizer.all - listOf("Other", "Income") }

    LazyColumn(
        modifier       = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 32.dp),
    ) {
        item(key = "header") { SortScreenHeader(total, maxTotal, groups) }

        // The header still renders when nothing is left to sort.
        if (groups.isEmpty()) {
            item(key = "done") { SortScreenDone() }
        }

        // Keys come from groupBy, so they are unique; stable keys let the remaining rows keep
        // their state when a categorised group drops out.
        items(groups, key = { it.key }) { group ->
            MerchantRow(
                group       = group,
                categories  = categories,
                onSetCategory = onSetCategory,
            )
        }
    }
}
