/*
 * Checks that app start leaves one unfinished "monthly_summary" unique work, cancels it, and runs
 * MonthlySummaryWorker by hand over payments in the last two calendar months. The notification
 * title and text are compared whole, which pins the rupee format, the month-on-month change, the
 * top category and the over-budget line together. A second run in the same month must post
 * nothing.
 */
package com.zalrovik.spendtracker.insights

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.zalrovik.spendtracker.data.Budgets
import com.zalrovik.spendtracker.data.app
import com.zalrovik.spendtracker.data.freshPhone
import com.zalrovik.spendtracker.data.parsed
import com.zalrovik.spendtracker.data.posted
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 7 of issue 3: the monthly summary, scheduled at app start. */
@RunWith(RobolectricTestRunner::class)
class MonthlySummaryWorkerTest {
    @Test fun postsLastMonthOnceOnTheSummaryChannel() = runBlocking {
        freshPhone()
        val work = WorkManager.getInstance(app)
        assertEquals(1, work.getWorkInfosForUniqueWork("monthly_summary").get().count { !it.state.isFinished })
        work.cancelUniqueWork("monthly_summary").result.get() // the test runs it by hand below

        val last = YearMonth.now().minusMonths(1)
        // Local midnight plus one hour (3_600_000 ms), so the timestamp sits inside that calendar
        // day in the system zone.
        fun day(m: YearMonth, d: Int) = m.atDay(d).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 3_600_000
        Budgets.set(app, "Food", 100_000)
        // Last month has 150_000 + 50_000 paise, ₹2,000 in two payments; the month before has
        // ₹1,000, so 100% more. The first payee is categorised Food, so Food's ₹1,500 tops the
        // month and exceeds its ₹1,000 budget by ₹500.
        listOf(parsed(150_000, "swiggy@icici", ts = day(last, 3)), parsed(50_000, "Croma Store", ts = day(last, 9)),
            parsed(100_000, "Croma Store", ts = day(last.minusMonths(1), 5))).forEach { app.repository.ingest(it) }
        // The result is discarded here and before the second run, so the final empty-list check
        // sees only what that run posts.
        posted()

        val worker = TestListenableWorkerBuilder<MonthlySummaryWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        fun name(m: YearMonth) = m.month.getDisplayName(TextStyle.FULL, Locale.getDefault())
        assertEquals("monthly_summary", n.channelId)
        assertEquals("${name(last)}: ₹2,000 spent", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("₹2,000 in 2 payments, 100% more than ${name(last.minusMonths(1))} (₹1,000). " +
            "Top category: Food (₹1,500). Over budget: Food by ₹500.", n.extras.getString(Notification.EXTRA_TEXT))
        // a later run in the same month stays silent
        posted()
        TestListenableWorkerBuilder<MonthlySummaryWorker>(app).build().doWork()
        assertEquals(emptyList<String>(), posted())
    }
}
