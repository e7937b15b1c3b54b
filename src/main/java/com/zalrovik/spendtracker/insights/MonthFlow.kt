package com.zalrovik.spendtracker.insights

import java.time.YearMonth

/** A month's money in/out. Saved = income − spent (negative when you overspent.) */
data class MonthFlow(
    val month: YearMonth,
    val incomePaise: Long,
    val spentPaise: Long,
) {
    /**
     * Spending 1200000 against income 1000000 gives -200000, an overspend.
     */
    val savedPaise: Long get() = incomePaise - spentPaise

    /** Share of income you kept, as a whole percent. Null when there was no income logged. */
    val savingsRate: Int?
        get() = if (incomePaise > 0) ((savedPaise * 100) / incomePaise).toInt() else null
}
