/*
 * Renders the shared-expenses screen as one scrolling list: a header with the total still owed,
 * one card per person holding unsettled shares, then up to ten recently settled shares.
 * SplitsScreen splits the incoming shares into open and settled sets and builds an
 * id-to-transaction map. PersonCard and the settled rows use that map to show merchant and date
 * for each share. Tapping Settle only forwards the share to TxnActions.setSettled; the screen
 * keeps no state of its own and reflects the change when new lists arrive.
 */
package com.zalrovik.spendtracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalrovik.spendtracker.data.Split
import com.zalrovik.spendtracker.data.Transaction

/**
 * "People" — who owes you shared-expense money. Unsettled splits grouped per
 * person; settle them individually. The most recently settled splits are listed after them.
 */
@Composable
fun SplitsScreen(
    txns: List<Transaction>,
    splits: List<Split>,
    actions: TxnActions,
    modifier: Modifier = Modifier,
) {
    // Lookup from transaction id to transaction, so each share can show its payment's merchant and
    // day without searching the list.
    val byId = txns.associateBy { it.id }
    val open = splits.filter { it.settledAt == null }
    // Grouping on the lowercased name merges "Asha" and "asha" into one card. Groups are ordered
    // by total owed, largest first: Ben with 1000 paise comes before Asha with 500 + 300 = 800.
    val byPerson = open.groupBy { it.person.lowercase() }.values.sortedByDescending { it.sumOf { s -> s.sharePaise } }
    // Newest settlements come first and the list is capped at ten. The filter removes null
    // timestamps before the sort compares them.
    val settled = splits.filter { it.settledAt != null }.sortedByDescending { it.settledAt }.take(10)
    // Only open shares count toward the header total; settled shares never add to it.
    val totalOwed = byPerson.sumOf { g -> g.sumOf { it.sharePaise } }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp),
    ) {
        item(key = "header") { SplitsScreenHeader(totalOwed) }
        // The hint card appears only when there are neither open nor settled shares.
        if (byPerson.isEmpty() && settled.isEmpty()) {
            item(key = "empty") {
                Card(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                    Text(
                        "Nobody owes you anything — nice. When a debit is shared with someone, tap People in the expanded row to add them here.",
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
        }
        // The "p" and "s" prefixes keep person keys distinct from settled-row keys and the fixed
        // "header" key. Lowercasing matches the grouping, so each person's key is unique.
        items(byPerson.size, key = { "p" + byPerson[it].first().person.lowercase() }) { i -> PersonCard(byPerson[i], byId, actions) }
        if (settled.isNotEmpty()) {
            item(key = "settledTitle") {
                Text(
                    "Recently settled",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
                )
            }
            // Settled rows are built by splitItemContent from the same settled list, actions and
            // lookup map.
            items(settled.size, key = { "s" + settled[it].id }, itemContent = splitItemContent(settled, actions, byId))
        }
    }
}

/** One person's open shares: a header with their total, then a row per payment with a settle button. */
@Composable
private fun PersonCard(shares: List<Split>, byId: Map<Long, Transaction>, actions: TxnActions) {
    // The display name comes from the first share in the group, so a person's casing follows
    // whichever share sorts first. first() cannot fail, because groupBy never yields an empty
    // group.
    val person = shares.first().person
    Surface(
        modifier = Modifier.padding(vertical = 6.dp),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar always uses the "Transfers" category colour, whoever the person is.
                MerchantAvatar(person, "Transfers")
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(person, fontWeight = FontWeight.SemiBold)
                    Text(
                        "${shares.size} ${if (shares.size == 1) "payment" else "payments"}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    formatRupees(shares.sumOf { it.sharePaise }),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            for (split in shares) {
                HorizontalDivider(
                    Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
                )
                // The transaction can be absent from the map. The row then falls back to "Payment"
                // and an empty day.
                val txn = byId[split.txnId]
                Row(
                    Modifier.padding(start = 16.dp, top = 2.dp, end = 4.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            txn?.merchant ?: "Payment",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // When the transaction is missing, the day is empty and the line begins
                        // with the separator.
                        val day = txn?.let { relativeDay(it.timestamp) } ?: ""
                        Text(
                            "$day \u00b7 share ${formatRupees(split.sharePaise)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Marks only this one share as settled; the other shares in the card are
                    // untouched.
                    TextButton(onClick = { actions.setSettled(split, true) }) {
                        Text("Settle")
                    }
                }
            }
        }
    }
}

/** Title and the total still owed to you across all open shares. */
@Composable
private fun SplitsScreenHeader(totalOwed: Long) {
    Column(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Text("Split expenses", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        // A total of zero, or below zero, shows "All settled up" instead of an amount.
        Text(
            if (totalOwed > 0) "${formatRupees(totalOwed)} owed to you" else "All settled up",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A round avatar with the name's first letter, tinted with the category's colour. */
@Composable
fun MerchantAvatar(name: String, category: String, size: Dp = 40.dp) {
    val color = categoryColor(category)
    Box(
        Modifier.size(size).clip(CircleShape).background(color.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        // The initial is the first letter or digit after trimming, uppercased, so "  #raj" shows
        // "R". A name with none shows "?". The font scales with the avatar: a 40 dp circle gets 40
        // × 0.42 = 16.8 sp.
        Text(
            name.trim().firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?",
            color = color,
            fontWeight = FontWeight.SemiBold,
            fontSize = (size.value * 0.42f).sp,
        )
    }
}
