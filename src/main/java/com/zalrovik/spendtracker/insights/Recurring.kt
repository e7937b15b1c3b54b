package com.zalrovik.spendtracker.insights

import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.parser.Categorizer
import com.zalrovik.spendtracker.parser.TxnType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs

/** Finds payments that repeat at a steady interval for a steady amount (subscriptions, rent, EMIs). */
object Recurring {

    /** A pattern needs at least this many payments. */
    private const val MIN_COUNT = 3

    /** Typical gaps from weekly to monthly, in days. */
    private val INTERVALS = 6..35

    /**
     * Debits (self transfers left out) grouped by merchant key; a group is recurring when its
     * median gap is in [INTERVALS], every gap is within a fifth of it (at least 3 days), every
     * amount is within a quarter of the median amount, and it has not lapsed: a full interval past
     * the due date with no payment drops it. Soonest due first.
     */
    fun detect(
        txns: List<Transaction>,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<RecurringPayment> =
        txns.filter { it.type == TxnType.DEBIT && it.category != "Self transfer" }
            .groupBy { Categorizer.merchantKey(it.merchant) }
            .mapNotNull { (key, group) -> if (key == null) null else pattern(group.sortedBy { it.timestamp }, today, zone) }
            .sortedBy { it.nextDue }

    private fun pattern(group: List<Transaction>, today: LocalDate, zone: ZoneId): RecurringPayment? {
        if (group.size < MIN_COUNT) return null
        val days = group.map { Instant.ofEpochMilli(it.timestamp).atZone(zone).toLocalDate() }
        val gaps = days.zipWithNext { a, b -> ChronoUnit.DAYS.between(a, b).toInt() }
        val interval = gaps.sorted()[gaps.size / 2]
        if (interval !in INTERVALS) return null
        val slack = maxOf(3, interval / 5)
        if (gaps.any { abs(it - interval) > slack }) return null
        val amounts = group.map { it.amountPaise }.sorted()
        val typical = amounts[amounts.size / 2]
        if (amounts.any { abs(it - typical) * 4 > typical }) return null
        val nextDue = days.last().plusDays(interval.toLong())
        if (nextDue.plusDays(interval.toLong()) < today) return null
        val last = group.last()
        return RecurringPayment(
            merchant = last.merchant ?: return null,
            category = last.category,
            typicalPaise = typical,
            intervalDays = interval,
            lastPaid = days.last(),
            nextDue = nextDue,
            count = group.size,
        )
    }
}
