/*
 * Describes one repeating payment with its typical amount, spacing, and last and next dates.
 */
package com.zalrovik.spendtracker.insights

import java.time.LocalDate
import java.time.temporal.ChronoUnit

data class RecurringPayment(
    val merchant: String,
    val category: String,
    val typicalPaise: Long,
    val intervalDays: Int,
    val lastPaid: LocalDate,
    val nextDue: LocalDate,
    val count: Int
) {
    /**
     * Negative when overdue: with today the 5th and nextDue the 3rd, the result is -2.
     */
    fun daysUntilDue(today: LocalDate): Int =
        ChronoUnit.DAYS.between(today, nextDue).toInt()
}
