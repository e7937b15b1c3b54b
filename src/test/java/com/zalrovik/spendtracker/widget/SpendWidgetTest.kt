/*
 * Checks the home-screen widget end to end: after a payment, a daily limit and later settings
 * changes, the bound widget's amount and detail text are polled until the app repaints them, and a
 * tap on its background starts MainActivity.
 */
package com.zalrovik.spendtracker.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.view.View
import android.widget.TextView
import com.zalrovik.spendtracker.MainActivity
import com.zalrovik.spendtracker.R
import com.zalrovik.spendtracker.data.AppSettings
import com.zalrovik.spendtracker.data.DailyLimit
import com.zalrovik.spendtracker.data.app
import com.zalrovik.spendtracker.data.freshPhone
import com.zalrovik.spendtracker.data.parsed
import com.zalrovik.spendtracker.data.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 6 of issue 3: the home-screen widget. */
@RunWith(RobolectricTestRunner::class)
class SpendWidgetTest {
    @Test fun showsTodayAgainstTheLimitHidesAmountsAndOpensTheApp() {
        freshPhone()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // A placed widget. (The host's createWidget would call onUpdate outside a broadcast, where
        // goAsync() has no pending result.)
        val id = 1
        widgets.bindAppWidgetId(id, ComponentName(app, SpendWidget::class.java))
        // Joins the two text views as amount | detail, or gives null while the widget has no view
        // yet.
        fun shown() = widgets.getViewFor(id)?.run {
            findViewById<TextView>(R.id.widget_amount).text.toString() + " | " + findViewById<TextView>(R.id.widget_detail).text
        }
        DailyLimit.setLimit(app, 100_000)
        // 25_000 paise is ₹250 against a 100_000 paise (₹1,000) limit, leaving ₹750.
        runBlocking { app.repository.ingest(parsed(25_000, "swiggy@icici")) }
        // the app repaints the widget by itself when payments, the limit or settings change
        waitFor { shown().takeIf { it == "₹250 | ₹750 left of ₹1,000" } }
        AppSettings.update(app) { it.copy(hideAmounts = true) }
        waitFor { shown().takeIf { it == "₹•••• | Amounts hidden" } }
        // App lock masks the amount even with amounts shown, and the detail asks for an unlock
        // instead of saying amounts are hidden.
        AppSettings.update(app) { it.copy(hideAmounts = false, appLock = true) }
        waitFor { shown().takeIf { it == "₹•••• | Unlock the app to see today" } }

        // The background view carries the click that opens the app.
        widgets.getViewFor(id).findViewById<View>(android.R.id.background).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
