/*
 * Shows this month's spend against per-category monthly budgets as a scrollable card, and lets the
 * user tap a category to set, change or remove its budget in a dialog. BudgetsScreen totals this
 * month's debits per category and orders the categories with budgetCategoryOrder. It then draws
 * one BudgetRow per category; each row gets its colour and caption wording from DailyLimit.level
 * through levelColor, and its bar from SpendBar. The only local state is which category's dialog
 * is open. Budgets come in as a parameter and changes go out through onSetBudget, so the list
 * reflects an edit only once the caller passes the updated map back. Amounts stay as Long paise
 * throughout and are turned into text only by formatRupeesShort or the dialog's BigDecimal
 * conversion.
 */
package com.zalrovik.spendtracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrovik.spendtracker.data.Budgets
import com.zalrovik.spendtracker.data.DailyLimit
import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.parser.Categorizer
import com.zalrovik.spendtracker.parser.TxnType
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * All categories except "Income" and "Self transfer": budgeted ones first, then each group
 * sorted by this month's spend, highest first.
 */
internal fun budgetCategoryOrder(
    budgets: Map<String, Long>,
    spentByCat: Map<String, Long>,
): List<String> =
    (Categorizer.all - listOf("Income", "Self transfer")).sortedWith(
        compareByDescending<String> { it in budgets }
            .thenByDescending { spentByCat[it] ?: 0L },
    )

/** Monthly per-category budgets. */
@Composable
fun BudgetsScreen(
    txns: List<Transaction>,
    budgets: Map<String, Long>,
    onSetBudget: (category: String, paise: Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds the category whose AmountDialog is open, or null when no dialog is shown. A row click
    // sets it, and dismissing or saving clears it.
    var editing by remember { mutableStateOf<String?>(null) }
    // Read on every recomposition and a key of the remember below, so spentByCat is recomputed
    // when txns changes and when the month rolls over.
    val monthStart = Budgets.startOfMonth()
    // This month's debits, excluding self transfers, summed per category.
    val spentByCat = remember(txns, monthStart) {
        // Credits and transactions before monthStart are dropped. Categories with no debits are
        // absent from the map, so every lookup below falls back to 0.
        txns.filter { it.timestamp >= monthStart && it.type == TxnType.DEBIT && it.category != "Self transfer" }
            .groupBy { it.category }.mapValues { e -> e.value.sumOf { it.amountPaise } }
    }
    // Re-sorted only when budgets or spending change. For example, a budgeted Food with no spend
    // still lists above an unbudgeted Travel with 5000 spent.
    val categories = remember(budgets, spentByCat) { budgetCategoryOrder(budgets, spentByCat) }
    // Only budgeted categories count toward the header total, so it compares like with like. With
    // budgets Food 10000 and Fuel 5000, and spend of Food 12000 and Travel 8000, the header
    // compares 12000 with 15000 and leaves Travel out.
    val spentTotal = budgets.keys.sumOf { spentByCat[it] ?: 0L }
    val budgetTotal = budgets.values.sum()

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp),
    ) {
        item(key = "header") {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp),
            ) {
                Text(
                    "Budgets",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // With no budgets set, budgetTotal is 0 and the header reads just "This month".
                Text(
                    if (budgetTotal > 0) {
                        "${formatRupeesShort(spentTotal)} of ${formatRupeesShort(budgetTotal)} this month"
                    } else {
                        "This month"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // All rows sit in one Column in a single lazy item so that they share one rounded Surface.
        // As a result, the rows are composed together rather than lazily.
        item(key = "list") {
            Column(Modifier.padding(top = 2.dp, bottom = 12.dp)) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp)) {
                    Text(
                        "CATEGORY", Modifier.weight(1f),
                        style = MaterialTheme.typography.labelSmall, letterSpacing = 0.5.sp,
                        color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "BUDGET", style = MaterialTheme.typography.labelSmall, letterSpacing = 0.5.sp,
                        color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
                    )
                }
                Surface(
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surfaceContainer, tonalElevation = 2.dp,
                ) {
                    Column {
                        // Every category gets a row, budgeted or not. The click only records the
                        // category, which makes the dialog below appear.
                        categories.forEach { category ->
                            BudgetRow(
                                category = category,
                                spent = spentByCat[category] ?: 0L,
                                budget = budgets[category] ?: 0L,
                                onClick = { editing = category },
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed after the LazyColumn whenever a category is being edited. An
    // unbudgeted category passes 0, so the dialog opens with an empty field and no remove button.
    // onSetBudget runs before editing is cleared.
    editing?.let { category ->
        AmountDialog(
            title = "${categoryEmoji(category)} $category · monthly budget",
            initialPaise = budgets[category] ?: 0L,
            deleteLabel = "Remove budget",
            onDismiss = { editing = null },
            onSave = { paise ->
                onSetBudget(category, paise)
                editing = null
            },
        )
    }
}

/**
 * Draws one tappable category row: avatar, name, the budget or a "Set budget" prompt, a bar once a
 * budget exists, and a caption with the amount spent and what is left or over.
 */
@Composable
private fun BudgetRow(
    category: String,
    spent: Long,
    budget: Long,
    onClick: () -> Unit,
) {
    val level = DailyLimit.level(spent, budget)
    val barColor = levelColor(level, category)
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryAvatar(category, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(category, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium)
                Text(
                    if (budget > 0) formatRupeesShort(budget) else "Set budget",
                    color = if (budget > 0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (budget > 0) {
                Spacer(Modifier.height(6.dp))
                // budget is known to be positive here, so the division is defined. The ratio is
                // clamped so that overspending fills the bar rather than overflowing it: spent
                // 15000 against budget 10000 gives 1.5, which shows as 1.0.
                SpendBar({ (spent.toFloat() / budget).coerceIn(0f, 1f) }, barColor)
                Spacer(Modifier.height(4.dp))
            }
            Text(
                when {
                    // Without a budget there is nothing to compare against, so the caption only
                    // reports the spend.
                    budget <= 0 -> "${formatRupeesShort(spent)} spent this month"
                    // With spent 12000 and budget 10000 at level OVER, this reads as 2000 over.
                    level == DailyLimit.Level.OVER ->
                        "${formatRupeesShort(spent)} spent · ${formatRupeesShort(spent - budget)} over"
                    else -> "${formatRupeesShort(spent)} spent · ${formatRupeesShort(budget - spent)} left"
                },
                color = when {
                    // The caption stays muted with no budget or at level OK. At NEAR or OVER it
                    // takes the warning colour of the bar.
                    budget <= 0 || level == DailyLimit.Level.OK ->
                        MaterialTheme.colorScheme.onSurfaceVariant
                    else -> barColor
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** A round avatar holding the category's emoji on a tint of its colour. */
@Composable
fun CategoryAvatar(category: String, size: Dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(categoryColor(category).copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        // The emoji is scaled to 45% of the avatar, so a 40.dp avatar gets an 18.sp glyph.
        Text(categoryEmoji(category), fontSize = (size.value * 0.45f).sp)
    }
}

/**
 * Edits a rupee amount. Save hands back paise; saving a blank or 0 amount, or the
 * [deleteLabel] button (shown when an amount is set), hands back 0, which removes it.
 */
@Composable
fun AmountDialog(
    title: String,
    initialPaise: Long,
    deleteLabel: String,
    onDismiss: () -> Unit,
    onSave: (Long) -> Unit,
) {
    // The stored paise are seeded as rupees: 12550 becomes "125.5", and 10000 becomes "100"
    // because toPlainString undoes the exponent that stripTrailingZeros leaves. Because remember
    // has no key, the seed is taken once while the dialog stays composed.
    var text by remember {
        mutableStateOf(if (initialPaise > 0) BigDecimal.valueOf(initialPaise, 2).stripTrailingZeros().toPlainString() else "")
    }
    // null when the text is not a non-negative number, which disables Save.
    val paise = text.trim().ifEmpty { "0" }.toBigDecimalOrNull()
        ?.movePointRight(2)?.setScale(0, RoundingMode.HALF_UP)?.toLong()?.takeIf { it >= 0 }
    // The field text is parsed by moving the decimal point two places and rounding half up. For
    // example, "12.345" becomes 1235 paise and blank becomes 0. Input such as "-5" or "abc" gives
    // null, which flags the field as an error and disables Save.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("Amount") },
                prefix = { Text("₹") },
                singleLine = true,
                isError = paise == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        },
        confirmButton = {
            TextButton(onClick = { paise?.let(onSave) }, enabled = paise != null) { Text("Save") }
        },
        dismissButton = {
            Row {
                // The remove button appears only when an amount already exists. It ignores the
                // typed text and saves 0 directly.
                if (initialPaise > 0) {
                    TextButton(onClick = { onSave(0L) }) { Text(deleteLabel, color = MaterialTheme.colorScheme.error) }
                }
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
    )
}

/** A spend level's colour: the category's own while OK, amber when near, the error colour when over. */
@Composable
internal fun levelColor(level: DailyLimit.Level, category: String): Color = when (level) {
    // OK keeps the category's own colour, so a healthy bar matches the avatar tint.
    DailyLimit.Level.OK -> categoryColor(category)
    DailyLimit.Level.NEAR -> WarnAmber
    DailyLimit.Level.OVER -> MaterialTheme.colorScheme.error
}

/** The thin rounded spend bar of the budget and breakdown rows. */
@Composable
internal fun SpendBar(progress: () -> Float, color: Color) {
    // Progress is passed as a lambda so it is read when the bar draws. The empty drawStopIndicator
    // suppresses the end marker, leaving only the rounded bar on its track.
    LinearProgressIndicator(
        progress = progress,
        modifier = Modifier
            .fillMaxWidth()
            .height(5.dp),
        color = color,
        trackColor = MaterialTheme.colorScheme.surfaceContainerHighest,
        strokeCap = StrokeCap.Round,
        drawStopIndicator = {},
    )
}
