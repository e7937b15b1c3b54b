package com.zalrovik.spendtracker.insights

import com.zalrovik.spendtracker.data.Transaction
import java.time.DayOfWeek
import java.time.YearMonth

/**
 * Built only by Wrapped.compute, which returns null instead of a WrapStats when the month has no
 * debits, so biggest and priciestWeekday always exist.
 */
data class WrapStats(
    val month: YearMonth,
    val spentPaise: Long,            // real expense only — no self-transfers, no credits
    val payments: Int,
    val topCategory: String,
    val topCategoryPaise: Long,
    val topMerchant: String?,        // most spent-at; null when nothing is merchant-tagged
    val topMerchantPaise: Long,
    val mostVisited: String?,        // null when no merchant was visited twice
    val visits: Int,
    val biggest: Transaction,
    val priciestWeekday: DayOfWeek,
    val priciestWeekdayPaise: Long,
    val savingsRate: Int?,           // null when nothing came in
)
