package com.zalrovik.spendtracker.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5 of issue 3: daily-limit and budget alerts escalate once (80%, then 100%); unusual alerts follow the setting. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {

    /** Saves a payment and runs the checks, as the SMS receiver and notification listener do. */
    private fun pay(paise: Long, merchant: String): List<String> = runBlocking {
        val saved = app.repository.ingest(parsed(paise, merchant))
        Notifier.afterNewPayment(app, listOfNotNull(saved))
        posted()
    }

    @Test fun limitAndBudgetAlertAtEightyThenHundredPercentOnce() {
        freshPhone()
        posted()
        DailyLimit.setLimit(app, 100_000) // ₹1,000 a day
        Budgets.set(app, "Food", 50_000) // ₹500 a month
        assertEquals(listOf("Food budget at 90%"), pay(45_000, "swiggy@icici"))
        assertEquals(listOf("Food budget crossed"), pay(10_000, "zomato@hdfc"))
        assertEquals(listOf("Close to your daily limit"), pay(30_000, "Croma Store"))
        assertEquals(emptyList<String>(), pay(1_000, "Croma Store"))
        assertEquals(listOf("Daily limit crossed"), pay(20_000, "Croma Store"))
        assertEquals(emptyList<String>(), pay(1_000, "swiggy@icici"))
        // unusual payments alert only while the setting is on
        assertEquals(listOf("Unusual payment: ₹6,000 to Tanishq Jewellers"), pay(600_000, "Tanishq Jewellers"))
        AppSettings.update(app) { it.copy(unusualAlerts = false) }
        assertEquals(emptyList<String>(), pay(700_000, "Kalyan Jewellers"))
    }
}
