/*
 * Shows the merchants whose debit payments are still in the "Other" category, biggest total first,
 * and lets the user open a row and tap a category chip to assign one. SortScreen groups the
 * transactions it is given, puts a header with a progress bar above the merchant rows, and adds a
 * done message when no group is left. A chip tap only calls onSetCategory, so the list changes
 * only when the caller passes in new txns and the groups are rebuilt from them.
 */
package com.zalrovik.spendtracker.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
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

/**
 * Holds no transaction state of its own. After onSetCategory the caller must recompose with
 * updated txns, or the same merchants stay listed.
 */
@Composable
fun SortScreen(
    txns: List<Transaction>,
    onSetCategory: (Transaction, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on txns, so the filter, grouping and sort run again only when a different list
    // arrives, not on every recomposition.
    val groups    = remember(txns) { uncategorised(txns) }
    // Captured once on first composition, so it stays the initial uncategorised total.
    val maxTotal  = remember { groups.sumOf { it.total }.coerceAtLeast(1L) }
    // Recomputed on every composition from the current groups. For example, a starting total of
    // 5000 falling to 3000 here puts the bar at 40%.
    val total     = groups.sumOf { it.total }
    // Computed once per screen instance. Removing "Other" and "Income" means the chips never offer
    // either of them, and the remaining names keep Categorizer.all's order.
    val categories = remember { Categorizer.all - listOf("Other", "Income") }

    LazyColumn(
        modifier       = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 32.dp),
    ) {
        // The header stays first under a fixed key, even when the list is empty.
        item(key = "header") { SortScreenHeader(total, maxTotal, groups) }

        // When the list is empty the header reads "Nothing left to sort" and this message is shown
        // below it.
        if (groups.isEmpty()) {
            item(key = "done") { SortScreenDone() }
        }

        // LazyColumn keys must be unique. Each group comes from a distinct groupBy key, and that
        // key also scopes each row's saved open state.
        items(groups, key = { it.key }) { group ->
            MerchantRow(
                group       = group,
                categories  = categories,
                onSetCategory = onSetCategory,
            )
        }
    }
}

/** Title, what is left to sort, and a bar of how much of the starting total is sorted. */
@Composable
private fun SortScreenHeader(total: Long, maxTotal: Long, groups: List<MerchantGroup>) {
    Column(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Text("Sort payments", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        // Picks the singular or plural word, so 1 gives "1 merchant" and 3 gives "3 merchants · …
        // left to sort".
        val n = groups.size
        Text(
            if (n == 0) "Nothing left to sort"
            else "$n ${if (n == 1) "merchant" else "merchants"} · ${formatRupeesShort(total)} left to sort",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        // maxTotal is at least 1, so this never divides by zero. If new "Other" debits push total
        // above the starting total, the value would go negative and is clamped to 0. With total 0
        // the bar is full. The empty drawStopIndicator draws no end marker.
        LinearProgressIndicator(
            progress = { (1f - total.toFloat() / maxTotal).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(5.dp),
            strokeCap = StrokeCap.Round,
            drawStopIndicator = {},
        )
    }
}

/** Shown once every "Other" debit has a category. */
@Composable
private fun SortScreenDone() {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Centred by the column's horizontal alignment.
        Text("🎉", style = MaterialTheme.typography.displaySmall)
        Text("All sorted", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(
            "Every payment has a category. New ones from these merchants will keep theirs.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/** One merchant's uncategorised debits; tap to pick a category for all of them. */
@Composable
private fun MerchantRow(
    group: MerchantGroup,
    categories: List<String>,
    onSetCategory: (Transaction, String) -> Unit,
) {
    // Starts collapsed. Saved per group key, so it survives recreation and a row does not inherit
    // another merchant's open state.
    var open by rememberSaveable(group.key) { mutableStateOf(false) }
    // Payments grouped under a null merchant share one row with this label.
    val name = group.merchant ?: "Unknown payee"
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column {
            // clickable comes before padding, so the whole padded header area toggles the chips.
            Row(
                Modifier.fillMaxWidth().clickable { open = !open }.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Every payment in a group is "Other", so the avatar is always drawn with that
                // category.
                MerchantAvatar(name, "Other")
                Spacer(Modifier.width(12.dp))
                // Weight lets the name column take the leftover width, which keeps the amount at
                // the row's end while long names are cut with an ellipsis.
                Column(Modifier.weight(1f)) {
                    Text(name, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    val n = group.txns.size
                    Text(
                        "$n ${if (n == 1) "payment" else "payments"}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(formatRupeesShort(group.total), fontWeight = FontWeight.SemiBold)
            }
            // Chips are composed only while the row is open.
            if (open) {
                // Scrolls sideways because the chips can be wider than the screen.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Tapping a chip leaves the row open. The row disappears only when txns come
                    // back with these debits no longer in "Other".
                    categories.forEach { c ->
                        SuggestionChip(
                            onClick = {
                                // With a merchant key the repository moves all of the merchant's
                                // payments at once; without one each payment is set on its own.
                                val targets = if (Categorizer.merchantKey(group.merchant) != null) group.txns.take(1) else group.txns
                                targets.forEach { onSetCategory(it, c) }
                            },
                            label = { Text("${categoryEmoji(c)} $c") },
                        )
                    }
                }
            }
        }
    }
}
