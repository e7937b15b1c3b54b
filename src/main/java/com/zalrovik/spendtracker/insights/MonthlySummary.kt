/*
 * Builds the monthly recap from a transaction list. spendIn keeps one calendar month's debits,
 * excluding self transfers. summarize totals them by category, picks a top category, compares
 * against the previous month and lists budget overruns.
 */
package com.zalrovik.spendtracker.insights

import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.parser.TxnType
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

object MonthlySummary {

    // Debits in the given calendar month (in the given zone), excluding self transfers.
    private fun spendIn(txns: List<Transaction>, zone: ZoneId, month: YearMonth): List<Transaction> =
        txns.filter {
            it.type == TxnType.DEBIT &&
            it.category != "Self transfer" &&
            YearMonth.from(Instant.ofEpochMilli(it.timestamp).atZone(zone)) == month
        }

    fun summarize(
        txns: List<Transaction>,
        month: YearMonth,
        budgets: Map<String, Long>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): MonthSummary {
        val monthTxns = spendIn(txns, zone, month)
        val byCategory = monthTxns.groupBy { it.category }
            .mapValues { (_, list) -> list.sumOf { it.amountPaise } }

        // Top category, skipping the catch-all bucket when anything real exists.
        val realTop = byCategory.filterKeys { it != "Other" }.maxByOrNull { it.value }
        // "Other" wins only when it is the sole category. With no spend at all, top is null and
        // topCategoryPaise is 0.
        val top = realTop ?: byCategory.maxByOrNull { it.value }

        // Example: Food capped at 5000 with 6200 spent gives ("Food", 1200). A budgeted category
        // with no spend goes negative and is dropped.
        return MonthSummary(
            month = month,
            spentPaise = monthTxns.sumOf { it.amountPaise },
            previousPaise = spendIn(txns, zone, month.minusMonths(1)).sumOf { it.amountPaise },
            payments = monthTxns.size,
            topCategory = top?.key,
            topCategoryPaise = top?.value ?: 0L,
            overBudget = budgets
                .map { (cat, cap) -> cat to ((byCategory[cat] ?: 0L) - cap) }
                .filter { it.second > 0 }
                .sortedByDescending { it.second },
        )
    }
}
