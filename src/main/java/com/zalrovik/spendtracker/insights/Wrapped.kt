package com.zalrovik.spendtracker.insights

import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.parser.TxnType
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * The monthly Wrapped. Pure: no Context, no clock beyond the argument.
 */
object Wrapped {

    /**
     * Which month Wrapped covers on a given day: the **previous** one, while it gets opened in its
     * first week.
     */
    fun monthFor(today: LocalDate): YearMonth =
        if (today.dayOfMonth <= 7) YearMonth.from(today).minusMonths(1) else YearMonth.from(today)

    private fun dateOf(zone: ZoneId, t: Transaction): LocalDate =
        Instant.ofEpochMilli(t.timestamp).atZone(zone).toLocalDate()

    fun compute(
        txns: List<Transaction>,
        month: YearMonth,
        zone: ZoneId = ZoneId.systemDefault(),
    ): WrapStats? {
        // Self transfers are not spending or income; keep only this month's transactions.
        val real = txns.filter {
            // Month is judged by the local date in the given zone, so a payment just after
            // midnight UTC can land in a different month than its timestamp suggests.
            it.category != "Self transfer" && YearMonth.from(dateOf(zone, it)) == month
        }

        val debits = real.filter { it.type == TxnType.DEBIT }
        // Returning null here keeps the later maxBy calls from throwing on an empty list.
        if (debits.isEmpty()) return null

        val spent = debits.sumOf { it.amountPaise }

        // Ties keep grouping order, since sortedByDescending is stable.
        val byCategory = debits.groupBy { it.category }.mapValues { (_, v) -> v.sumOf { it.amountPaise } }
            .entries.sortedByDescending { it.value }
        // "Other" is not a brag.
        val (topCategory, topCategoryPaise) = byCategory.firstOrNull { it.key != "Other" }
            ?: byCategory.first()

        // Only merchant-tagged debits.
        val named = debits.filter { it.merchant != null }.groupBy { it.merchant!! }
        val byMerchantSpend = named.mapValues { (_, v) -> v.sumOf { it.amountPaise } }
        // Null when no debit has a merchant; the stats then carry 0 paise for it.
        val topMerchant = byMerchantSpend.maxByOrNull { it.value }
        // The most *visited*, which is not the most spent at; named only when visited at least twice.
        val frequent = named.maxByOrNull { it.value.size }

        // Sums every date falling on that weekday in the month, so a weekday that occurs five
        // times can win over one occurring four times.
        val weekday = debits.groupBy { dateOf(zone, it).dayOfWeek }
            .mapValues { (_, v) -> v.sumOf { it.amountPaise } }
            .maxBy { it.value }

        // Money in this month, self transfers excluded.
        val income = real.filter { it.type == TxnType.CREDIT }.sumOf { it.amountPaise }
        val biggest = debits.maxBy { it.amountPaise }

        return WrapStats(
            month = month,
            spentPaise = spent,
            payments = debits.size,
            topCategory = topCategory,
            topCategoryPaise = topCategoryPaise,
            topMerchant = topMerchant?.key,
            topMerchantPaise = topMerchant?.value ?: 0L,
            mostVisited = frequent?.takeIf { it.value.size >= 2 }?.key,
            visits = frequent?.value?.size ?: 0,
            biggest = biggest,
            priciestWeekday = weekday.key,
            priciestWeekdayPaise = weekday.value,
            // No money in, no savings rate.
            savingsRate = if (income > 0) ((income - spent) * 100 / income).toInt() else null,
        )
    }
}
