package com.zalrovik.spendtracker.insights

import java.time.YearMonth

/** Everything the monthly-recap card needs, computed purely. */
data class MonthSummary(
    val month: YearMonth,        // the month being reviewed
    val spentPaise: Long,
    val previousPaise: Long,     // for the month-over-month comparison
    val payments: Int,
    val topCategory: String?,
    val topCategoryPaise: Long,
    val overBudget: List<Pair<String, Long>>, // (category, paise over the cap), worst first
)
