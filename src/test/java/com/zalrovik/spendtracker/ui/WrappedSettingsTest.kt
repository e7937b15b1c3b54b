/*
 * Robolectric and Compose tests drive the month-in-review screen, the Wrapped statistics behind
 * it, the settings and lock screens, and the hide-amounts formatting. Screens read their data from
 * mutableStateOf holders, so assigning a new value mid-test recomposes the same content.
 * AppSettings is stored in the application's preferences and outlives a single test, so every test
 * ends by switching amounts back on.
 */
package com.zalrovik.spendtracker.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.zalrovik.spendtracker.data.AppSettings
import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.insights.Wrapped
import com.zalrovik.spendtracker.parser.TxnSource
import com.zalrovik.spendtracker.parser.TxnType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class WrappedSettingsTest {
    @get:Rule val rule = createComposeRule()

    private val zone = ZoneId.systemDefault()

    /**
     * Builds a payment, a debit unless told otherwise, at noon of the given day in the system
     * zone, the same zone the tests pass to Wrapped.compute, so each payment sits well inside its
     * calendar day; amounts are in paise, so 500_00 is ₹500.
     */
    private fun txn(
        month: YearMonth, day: Int, paise: Long, category: String, merchant: String?,
        type: TxnType = TxnType.DEBIT,
    ) = Transaction(
        amountPaise = paise, type = type, merchant = merchant, accountLast4 = null,
        source = TxnSource.SMS, sourceApp = "VM-HDFCBK",
        timestamp = month.atDay(day).atTime(12, 0).atZone(zone).toInstant().toEpochMilli(),
        upiRef = null, category = category, rawText = "",
    )

    /**
     * Runs after each test so a test that hides amounts does not leave every formatted amount
     * masked for the next one.
     */
    @After fun showAmounts() = AppSettings.update(RuntimeEnvironment.getApplication()) { it.copy(hideAmounts = false) }

    /** Job 6: the story pages in order, then "Back to dashboard" on the last one; no spending → the fallback. */
    @Test fun monthInReview() {
        // The recap month depends on the day of the month (see wrappedStats), so the payments are
        // placed in whatever month the screen will show today.
        val m = Wrapped.monthFor(LocalDate.now())
        val txns = listOf(
            txn(m, 2, 500_00, "Food", "Cafe"),
            txn(m, 3, 300_00, "Food", "Cafe"),
            txn(m, 4, 2000_00, "Shopping", "Mall"),
            txn(m, 5, 2500_00, "Other", null),
            txn(m, 5, 99_000_00, "Self transfer", null),
            txn(m, 6, 2000_00, "Income", null, TxnType.CREDIT),
        )
        var done = 0
        var data by mutableStateOf(txns)
        rule.setContent { SpendTheme { WrappedScreen(data, onDone = { done++ }) } }

        // Spend, top category (not "Other"), number one place, regular, biggest, weekday, savings, wrap-up.
        val pages = listOf(
            "spent across 4 payments", "₹2,000 · 37% of your spending", "Mall", "You paid them 2 times",
            "Other · ", "₹2,500 spent on them", "165% over", "See you next month",
        )
        // Counted spending is 500 + 300 + 2000 + 2500 = ₹5,300 over 4 debits, without the self
        // transfer and the credit; Shopping's ₹2,000 is 37.7% of that, shown as 37; Cafe is paid
        // twice; and spending is over the ₹2,000 income by 3,300 / 2,000 = 165%. Each page after
        // the first is reached by one left swipe.
        pages.forEachIndexed { i, text ->
            if (i > 0) rule.onRoot().performTouchInput { swipeLeft() }
            rule.onNodeWithText(text, substring = true).assertExists()
        }
        rule.onNodeWithText("Back to dashboard").performClick()
        // Tapping Back to dashboard invokes onDone exactly once.
        assertEquals(1, done)

        // Replacing the state with an empty list recomposes the same screen into its fallback.
        data = emptyList()
        rule.onNodeWithText("Not enough payments yet", substring = true).assertExists()
    }

    /** The recap's rules: which month, what counts as spending, which optional pages have data. */
    @Test fun wrappedStats() {
        // A date up to the 7th maps to the previous month; from the 8th the current month is used.
        assertEquals(YearMonth.of(2024, 2), Wrapped.monthFor(LocalDate.of(2024, 3, 7)))
        assertEquals(YearMonth.of(2024, 3), Wrapped.monthFor(LocalDate.of(2024, 3, 8)))

        val m = YearMonth.of(2024, 3)
        val one = listOf(
            txn(m, 8, 900_00, "Other", null),
            txn(m, 9, 400_00, "Food", null),
            txn(m, 9, 50_000_00, "Self transfer", null),
            txn(m.minusMonths(1), 20, 7000_00, "Food", "Cafe"),
        )
        // Only March debits other than Self transfer count: 900 + 400 = 1,300, and the February
        // Cafe payment falls outside the month. Food is the top category even though Other is
        // larger.
        val s = Wrapped.compute(one, m, zone)!!
        assertEquals(1300_00L, s.spentPaise)
        assertEquals("Food", s.topCategory)
        // With no merchant and no credit in March, the merchant pages and the savings rate have
        // nothing to show and come back null.
        assertNull(s.topMerchant)
        assertNull(s.mostVisited)
        assertNull(s.savingsRate)
        // The biggest payment can still be one in Other.
        assertEquals(900_00L, s.biggest.amountPaise)
        // A month with only income has no spending, so compute returns null.
        assertNull(Wrapped.compute(listOf(txn(m, 8, 100_00, "Income", null, TxnType.CREDIT)), m, zone))
    }

    /** Job 7: each switch and theme choice reports its new value; the version is shown. */
    @Test fun settingsAndLock() {
        // seen records each callback's argument in order, so one list checks both the values and
        // their sequence.
        val seen = mutableListOf<Any>()
        var s by mutableStateOf(AppSettings.Values())
        var unlocked = 0
        var locked by mutableStateOf(false)
        rule.setContent {
            SpendTheme {
                if (locked) LockScreen(onUnlock = { unlocked++ })
                else SettingsScreen(
                    s, "1.0", onAppLockChange = { seen += "lock $it" }, onHideAmountsChange = { seen += "hide $it" },
                    onNotifChange = { seen += "alerts $it" }, onThemeChange = { seen += it },
                )
            }
        }
        rule.onNodeWithText("Spend Tracker 1.0").assertExists()
        rule.onNodeWithText("App lock").performScrollTo().performClick()
        rule.onNodeWithText("Hide amounts").performScrollTo().performClick()
        rule.onNodeWithText("Unusual payment alerts").performScrollTo().performClick()
        rule.onNodeWithText("Dark").performScrollTo().performClick()
        // Each switch reports its new value: lock and hide go from off to on, alerts from on to
        // off, and the theme choice passes the enum itself.
        assertEquals(listOf("lock true", "hide true", "alerts false", AppSettings.ThemeMode.DARK), seen)

        // The switch follows the settings passed in, so updating s is what turns App lock on.
        s = s.copy(appLock = true)
        rule.onNodeWithText("App lock").assertIsOn()

        // Flipping locked swaps the settings screen for the lock screen inside the same content.
        locked = true
        rule.onNodeWithText("Unlock").performClick()
        assertEquals(1, unlocked)
    }

    /** Hide amounts, as the settings screen stores it: persisted, and every amount masked until shown again. */
    @Test fun hideAmountsMasksEverywhere() {
        val ctx = RuntimeEnvironment.getApplication()
        // update writes the flag to the preferences file settings under hide_amounts, and the
        // formatters below reflect it.
        AppSettings.update(ctx) { it.copy(hideAmounts = true) }
        assertTrue(ctx.getSharedPreferences("settings", 0).getBoolean("hide_amounts", false))
        assertEquals("₹••••", formatRupeesShort(1234_50))
        // maskable = false skips the mask, and the short form rounds 1,234.50 up to 1,235.
        assertEquals("₹1,235", formatRupeesShort(1234_50, maskable = false))
        AppSettings.update(ctx) { it.copy(hideAmounts = false) }
        // Once amounts are shown again, the full format keeps the paise.
        assertEquals("₹1,234.50", formatRupees(1234_50))
    }
}
