/*
 * Keeps a daily spending limit in shared preferences, classifies today's spend against it, and
 * posts at most one notification per level each day. limit loads the stored value into a flow on
 * its first call, and setLimit updates both the preferences and the flow. checkAndNotify reads the
 * limit straight from preferences and sums spending since local midnight through the repository.
 * It records the day and the alerted level before notifying.
 */
package com.zalrovik.spendtracker.data

import android.content.Context
import android.content.SharedPreferences
import com.zalrovik.spendtracker.spendApp
import com.zalrovik.spendtracker.ui.formatRupeesShort
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether today's spend has crossed the user's daily expense ceiling. */
object DailyLimit {

    enum class Level { OK, NEAR, OVER }

    /**
     * With a 1000 paise limit, 799 is OK, 800 is NEAR and 1000 is OVER. A limit of zero or less
     * always gives OK.
     */
    fun level(spentPaise: Long, limitPaise: Long): Level = when {
        limitPaise <= 0 -> Level.OK
        spentPaise >= limitPaise -> Level.OVER
        spentPaise * 100 >= limitPaise * 80 -> Level.NEAR
        else -> Level.OK
    }

    private const val PREFS = "spend"
    private const val KEY_LIMIT = "daily_limit_paise"
    private const val KEY_ALERT_DAY = "limit_alert_day"
    private const val KEY_ALERT_LEVEL = "limit_alert_level"

    /**
     * -1 marks the value as not yet loaded from preferences.
     */
    private val _limit = MutableStateFlow(-1L)

    fun limit(context: Context): StateFlow<Long> {
        if (_limit.value < 0) _limit.value = prefs(context).getLong(KEY_LIMIT, 0L)
        return _limit
    }

    /** 0 disables the limit. Re-arms today's alerts. */
    fun setLimit(context: Context, paise: Long) {
        // Removing the stored alert level lets today's NEAR and OVER alerts fire again under the
        // new limit.
        prefs(context).edit().putLong(KEY_LIMIT, paise).remove(KEY_ALERT_LEVEL).apply()
        _limit.value = paise
    }

    /** Local-midnight instant — start of "today" for the spent-vs-limit comparison. */
    fun startOfToday(): Long =
        LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Fires at most once per level per day (NEAR, then OVER).
     */
    suspend fun checkAndNotify(context: Context) {
        val limit = prefs(context).getLong(KEY_LIMIT, 0L)
        if (limit <= 0) return
        val spent = context.spendApp.repository.spentSince(startOfToday())
        val level = level(spent, limit)
        if (level == Level.OK) return

        val prefs = prefs(context)
        val today = LocalDate.now().toString()
        // A level stored on an earlier day counts as none. Comparing ordinals means OVER still
        // fires after NEAR, but NEAR is skipped once OVER has been sent.
        val alerted = if (prefs.getString(KEY_ALERT_DAY, null) == today)
            prefs.getInt(KEY_ALERT_LEVEL, 0) else 0
        if (level.ordinal <= alerted) return

        prefs.edit()
            .putString(KEY_ALERT_DAY, today)
            .putInt(KEY_ALERT_LEVEL, level.ordinal)
            .apply()

        val (title, body) = if (level == Level.OVER) {
            "Daily limit crossed" to
                "You've spent ${formatRupeesShort(spent, false)} today, " +
                "${formatRupeesShort(spent - limit, false)} over your ${formatRupeesShort(limit, false)} limit."
        } else {
            "Close to your daily limit" to
                "${formatRupeesShort(spent, false)} of ${formatRupeesShort(limit, false)} spent today. " +
                "${formatRupeesShort(limit - spent, false)} left."
        }
        Notifier.notify(context, Notifier.Channel.LIMIT, 1001, title, body)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
