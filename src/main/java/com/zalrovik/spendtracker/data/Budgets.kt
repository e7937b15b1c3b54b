package com.zalrovik.spendtracker.data

import android.content.Context
import com.zalrovik.spendtracker.spendApp
import com.zalrovik.spendtracker.ui.formatRupeesShort
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Monthly budgets: one limit per expense category, stored in SharedPreferences.
 * Also dedups the "you've crossed your budget" alerts so each threshold fires
 * once a month.
 */
object Budgets {

    private const val PREFS = "budgets"
    private const val ALERT_PREFIX = "alert:" // marks alert-state keys stored next to the budgets

    private val _budgets = MutableStateFlow<Map<String, Long>?>(null)

    fun budgets(context: Context): StateFlow<Map<String, Long>?> {
        if (_budgets.value == null) _budgets.value = load(context)
        return _budgets
    }

    fun current(context: Context): Map<String, Long> = budgets(context).value ?: emptyMap()

    /** Set the monthly limit for [category], or 0 to clear the budget. */
    fun set(context: Context, category: String, paise: Long) {
        val editor = prefs(context).edit()
        if (paise > 0) editor.putLong(category, paise) else editor.remove(category)
        // a new budget starts a fresh alert cycle (e.g. raising the limit after hitting it)
        editor.remove(ALERT_PREFIX + category)
        editor.apply()
        _budgets.value = load(context)
    }

    /** Epoch ms for the start of the current calendar month (local time). */
    fun startOfMonth(): Long = LocalDate.now().withDayOfMonth(1)
        .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Checks every budget against this month's spend and notifies on a newly
     * crossed threshold. Each threshold fires at most once per calendar month.
     */
    suspend fun checkAndNotify(context: Context) {
        val month = YearMonth.now().toString() // "yyyy-MM"
        val prefs = prefs(context)
        for ((category, limit) in current(context)) {
            val spent = context.spendApp.repository
                .spentInCategorySince(category, startOfMonth())
            val level = DailyLimit.level(spent, limit)
            if (level == DailyLimit.Level.OK) continue

            val key = ALERT_PREFIX + category
            // The stored value is "yyyy-MM:ordinal"; an entry from an earlier month is ignored, so
            // alerts restart each month.
            val thisMonthEntry = prefs.getString(key, null)?.takeIf { it.startsWith("$month:") }
            // No entry this month gives 0, so any level with a higher ordinal than 0 alerts; the
            // first level past OK is the lowest that can fire.
            val lastLevel = thisMonthEntry?.substringAfter(':')?.toIntOrNull() ?: 0
            // Alerts only escalate: after OVER fires, a lower level this month stays silent.
            if (level.ordinal <= lastLevel) continue // already alerted at/above this level

            // The level is recorded before notifying, so a failed notification is not retried this
            // month.
            prefs.edit().putString(key, "$month:${level.ordinal}").apply()
            val (title, body) = if (level == DailyLimit.Level.OVER) {
                "$category budget crossed" to
                    "${formatRupeesShort(spent, false)} spent this month, " +
                    "${formatRupeesShort(spent - limit, false)} over your ${formatRupeesShort(limit, false)} budget."
            } else {
                // Integer division truncates, e.g. 8,500 of 10,000 paise reports 85%. The limit is
                // always positive because set() never stores 0.
                val percent = (100 * spent / limit).toString()
                "$category budget at $percent%" to
                    "${formatRupeesShort(spent, false)} of ${formatRupeesShort(limit, false)} spent this month. " +
                    "${formatRupeesShort(limit - spent, false)} left."
            }
            // Masking the hash to 12 bits keeps IDs in 2000..6095, one per category, so a later
            // alert replaces the earlier one; two categories can share an ID.
            Notifier.notify(context, Notifier.Channel.BUDGET, 2000 + (category.hashCode() and 0xfff), title, body)
        }
    }

    /**
     * Alert-state keys share this file, so they are filtered out; only Long values count as
     * budgets.
     */
    private fun load(context: Context): Map<String, Long> =
        prefs(context).all
            .filterKeys { !it.startsWith(ALERT_PREFIX) }
            .mapNotNull { (category, value) -> (value as? Long)?.let { category to it } }
            .toMap()

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
