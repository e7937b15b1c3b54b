/*
 * Holds two builders of composable lambdas. whereItWentCard chooses a budget subtitle and a "Sort
 * N" action from the period and the unsorted count, then passes a whereItWentContent lambda to
 * SectionCard. That content draws one BreakdownRow per category, in the order of byCategory. A
 * click on a row writes a category PaymentQuery into listQuery. Both builders read period.value,
 * so switching between month and other views changes the subtitle and whether budgets appear.
 */
package com.zalrovik.spendtracker.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zalrovik.spendtracker.data.Transaction

/** Per-category breakdown rows; a click opens the category's payments since the period start. */
internal fun whereItWentContent(
    byCategory: List<Map.Entry<String, Long>>,
    spent: List<Transaction>,
    spentTotal: Long,
    budgets: Map<String, Long>,
    growth: Animatable<Float, *>,
    periodStart: Long,
    period: MutableState<Period>,
    listQuery: MutableState<PaymentQuery?>,
): @Composable () -> Unit = {
    if (byCategory.isEmpty()) {
        // There is no early return here, but forEach over an empty list draws nothing, so only
        // this message appears.
        EmptyLine("No spending in this period.")
    }
    byCategory.forEach { (cat, total) ->
        val count = spent.count { it.category == cat }
        // count scans all of spent once per category. The fraction uses total over spentTotal,
        // e.g. 3000 of 12000 gives 0.25; a zero spentTotal is divided as 1.
        BreakdownRow(
            category = cat,
            label = cat,
            sub = "$count ${if (count == 1) "payment" else "payments"}",
            totalPaise = total,
            fraction = total.toFloat() / spentTotal.coerceAtLeast(1L),
            enter = growth::value,
            onClick = remember(cat, periodStart) {
                {
                    // The title is the category's emoji followed by its name. The remember keys
                    // are cat and periodStart, so a new period start gives a new lambda.
                    listQuery.value = PaymentQuery(
                        title = "${categoryEmoji(cat)} $cat",
                        from = periodStart,
                        to = Long.MAX_VALUE,
                        category = cat,
                    )
                }
            },
            // Budgets are monthly, so they are only drawn for the month view.
            budgetPaise = if (period.value == Period.MONTH) (budgets[cat] ?: 0L) else 0L,
        )
    }
}

/** The "Where it went" card wrapping [whereItWentContent]. */
internal fun whereItWentCard(
    budgets: Map<String, Long>,
    unsorted: Int,
    onOpenSort: () -> Unit,
    period: MutableState<Period>,
    byCategory: List<Map.Entry<String, Long>>,
    spent: List<Transaction>,
    spentTotal: Long,
    growth: Animatable<Float, *>,
    periodStart: Long,
    listQuery: MutableState<PaymentQuery?>,
): @Composable () -> Unit = {
    val subtitle = if (period.value == Period.MONTH && budgets.isNotEmpty()) "Bars show your monthly budgets" else null
    val actionLabel = if (unsorted > 0) "Sort $unsorted" else null
    SectionCard(
        title = "Where it went",
        subtitle = subtitle,
        actionLabel = actionLabel,
        onAction = onOpenSort,
        content = whereItWentContent(byCategory, spent, spentTotal, budgets, growth, periodStart, period, listQuery),
    )
}
