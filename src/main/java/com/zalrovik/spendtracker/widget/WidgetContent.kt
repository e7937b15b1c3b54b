/*
 * Maps today's spend, the limit and two privacy flags to the texts, ring fraction and level the
 * widget draws. The checks run in order. App lock and then hide amounts each return early with a
 * masked amount, an empty ring and the OK level. Only when neither is set are real amounts
 * formatted.
 */
package com.zalrovik.spendtracker.widget

import com.zalrovik.spendtracker.data.DailyLimit
import com.zalrovik.spendtracker.ui.AmountMask
import com.zalrovik.spendtracker.ui.formatRupeesShort

/**
 * Pure "what should the widget show" logic — lock/privacy-aware and testable. The widget
 * honours the App lock + Hide amounts settings: a locked or
 * privacy-mode phone shows no amounts, just the ring's generic state.
 */
data class WidgetContent(
    val amount: String,
    val detail: String,
    val fraction: Float,
    val level: DailyLimit.Level,
) {
    companion object {
        fun of(
            spentPaise: Long,
            limitPaise: Long,
            appLock: Boolean,
            hideAmounts: Boolean,
        ): WidgetContent {
            // App lock takes priority, so with both flags set the unlock message is shown.
            if (appLock) {
                return WidgetContent(
                    amount = AmountMask.MASKED,
                    detail = "Unlock the app to see today",
                    fraction = 0f,
                    level = DailyLimit.Level.OK,
                )
            }
            if (hideAmounts) {
                return WidgetContent(
                    amount = AmountMask.MASKED,
                    detail = "Amounts hidden",
                    fraction = 0f,
                    level = DailyLimit.Level.OK,
                )
            }

            val level = DailyLimit.level(spentPaise, limitPaise)
            // The limit check comes first, so a missing limit shows the setup prompt whatever the
            // level. When the level is OVER, for example with spent 12000 and limit 10000 paise,
            // the text reports 2000 over 10000.
            val detail = when {
                limitPaise <= 0L -> "Set a daily limit in the app"
                level == DailyLimit.Level.OVER ->
                    "${rupees(spentPaise - limitPaise)} over your ${rupees(limitPaise)} limit"
                else -> "${rupees(limitPaise - spentPaise)} left of ${rupees(limitPaise)}"
            }
            // The limit guard avoids division by zero. Clamping keeps the ring within one turn:
            // 12000 / 10000 = 1.2 becomes 1, and a negative spend becomes 0.
            val fraction = if (limitPaise > 0L) {
                (spentPaise.toFloat() / limitPaise).coerceIn(0f, 1f)
            } else {
                0f
            }
            return WidgetContent(rupees(spentPaise), detail, fraction, level)
        }

        private fun rupees(paise: Long) = formatRupeesShort(paise, false)
    }
}
