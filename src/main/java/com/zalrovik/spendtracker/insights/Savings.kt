package com.zalrovik.spendtracker.insights

import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.parser.TxnType
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

/** Month-by-month money in vs out. */
object Savings {

    /**
     * The last [count] months, oldest first, each with the money that came in and went out.
     *
     * Self transfers are left out.
     */
    fun lastMonths(
        txns: List<Transaction>,
        today: YearMonth,
        count: Int = 6,
        zone: ZoneId = ZoneId.systemDefault()
    ): List<MonthFlow> {
        // With count 6 and today March, this gives October through March, oldest first; count 0 or
        // less gives an empty list.
        val months = (count - 1 downTo 0).map { today.minusMonths(it.toLong()) }
        // Transactions are bucketed by the month of their timestamp in zone, so the same instant
        // can land in different months in different zones.
        val byMonth = txns
            .filter { it.category != "Self transfer" }
            .groupBy { YearMonth.from(Instant.ofEpochMilli(it.timestamp).atZone(zone)) }

        // Months with no transactions still appear, with zero inflow and outflow.
        return months.map { month ->
            val inMonth = byMonth[month].orEmpty()
            MonthFlow(
                month = month,
                incomePaise = inMonth.filter { it.type == TxnType.CREDIT }.sumOf { it.amountPaise },
                spentPaise = inMonth.filter { it.type == TxnType.DEBIT }.sumOf { it.amountPaise }
            )
        }
    }
}
