/*
 * Composes HomeScreen in SpendTheme over fixed payments, splits and a Food budget, then walks it
 * as a user would. It covers the access cards, today against yesterday, the daily-limit dialog,
 * hiding amounts, the month view, splits, sort, recurring payments and a drill-down to one
 * payment. Navigation callbacks append to opened so their order can be checked. introPlayed and
 * the limit are Compose state, so the screen recomposes when a callback changes them.
 */
package com.zalrovik.spendtracker.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.zalrovik.spendtracker.data.AppSettings
import com.zalrovik.spendtracker.data.Split
import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.parser.TxnSource
import com.zalrovik.spendtracker.parser.TxnType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val rule = createComposeRule()

    private val today = LocalDate.now()

    /**
     * 01:00 local time on that day, well inside its calendar day.
     */
    private fun txn(id: Long, daysAgo: Long, paise: Long, category: String, merchant: String?, type: TxnType = TxnType.DEBIT) =
        Transaction(
            id = id, amountPaise = paise, type = type, merchant = merchant, accountLast4 = null,
            source = TxnSource.SMS, sourceApp = "VM-HDFCBK",
            timestamp = today.minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).plusHours(1).toInstant().toEpochMilli(),
            upiRef = null, category = category, rawText = "",
        )

    /**
     * The eye toggle writes to AppSettings rather than to composition state, so hideAmounts is set
     * back to false after each test.
     */
    @After fun showAmounts() = AppSettings.update(RuntimeEnvironment.getApplication()) { it.copy(hideAmounts = false) }

    /**
     * Scrolls the scrollable container until the text is composed, so rows below the fold can be
     * found.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /** Home as PageContent composes it, over four months of payments. */
    @Test fun home() {
        // Today's ₹300 against yesterday's ₹500 gives "₹200 less than yesterday". The four
        // subscription payments 30 days apart, the latest 5 days ago, form a monthly pattern due
        // in 25 days.
        val txns = listOf(
            txn(1, 0, 300_00, "Food", "Swiggy"),
            txn(2, 1, 500_00, "Food", "Swiggy"),
            txn(3, 45, 120_00, "Other", "Shop"),
            txn(4, 40, 50_000_00, "Income", "Employer", TxnType.CREDIT),
        ) + listOf(5L, 35L, 65L, 95L).map { txn(10 + it, it, 649_00, "Subscriptions", "Netflix") }
        // One open share and one settled share, so the card counts one person and one open split.
        val splits = listOf(Split(id = 1, txnId = 2, person = "Asha", sharePaise = 250_00), Split(id = 2, txnId = 1, person = "Ravi", sharePaise = 1_00, settledAt = 1L))
        val opened = mutableListOf<String>()
        val introPlayedState = mutableStateOf(false)
        var limit by mutableStateOf(0L)
        val actions = TxnActions({ _, _ -> }, {}, { _, _, _ -> }, { _, _ -> }, {}, { _, _ -> })
        rule.setContent {
            val context = LocalContext.current
            // settings is null until AppSettings first emits, and hideAmounts reads that as shown.
            val settings by remember { AppSettings.values(context) }.collectAsState()
            SpendTheme {
                HomeScreen(
                    txns = txns, introPlayed = introPlayedState.value, onIntroDone = { introPlayedState.value = true },
                    hideAmounts = settings?.hideAmounts == true,
                    onToggleHideAmounts = { AppSettings.update(context) { it.copy(hideAmounts = !it.hideAmounts) } },
                    budgets = mapOf("Food" to 2000_00), onOpenSort = { opened += "sort" },
                    smsGranted = false, notifEnabled = false,
                    onRequestSms = { opened += "sms" }, onOpenNotifSettings = { opened += "notif" },
                    dailyLimit = limit, onSetDailyLimit = { limit = it },
                    splits = splits, actions = actions, onOpenSplits = { opened += "splits" },
                )
            }
        }
        // Lets the intro run and call onIntroDone.
        rule.waitForIdle()
        assertTrue(introPlayedState.value)

        // Job 7: the access cards.
        rule.onNodeWithText("Allow SMS").performClick()
        rule.onNodeWithText("Open settings").performClick()

        // Jobs 1-2: today against yesterday; the daily limit set through the dialog becomes the ring's target.
        scrollTo("Set a daily limit")
        rule.onNodeWithText("₹200 less than yesterday").assertExists()
        rule.onNodeWithText("Set a daily limit").performClick()
        // The amount is entered in rupees and stored as 500_00 paise.
        rule.onNode(hasSetTextAction()).performTextInput("500")
        rule.onNodeWithText("Save").performClick()
        assertEquals(500_00L, limit)
        // The ₹500 limit less today's ₹300.
        rule.onNodeWithText("₹200 left of ₹500").assertExists()

        // Job 3: the eye hides amounts.
        rule.onNodeWithContentDescription("Hide amounts").performClick()
        rule.onNodeWithText("₹•••• less than yesterday").assertExists()
        rule.onNodeWithContentDescription("Show amounts").performClick()

        // The month view counts every payment since the 1st.
        val monthStart = today.withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        rule.onNodeWithText("Month").performClick()
        rule.onNodeWithText("spent this month").assertExists()
        // The expected total is computed from the same data, so it holds on any day of the month.
        // onFirst is used because the figure may appear in more than one node.
        rule.onAllNodesWithText(formatRupeesShort(txns.filter { it.type == TxnType.DEBIT && it.timestamp >= monthStart }.sumOf { it.amountPaise }))
            .onFirst().assertExists()

        // Jobs 4-6: Sort N, what is owed (open splits only), recurring payments, money in vs out.
        scrollTo("Owed to you")
        rule.onNodeWithText("1 person · 1 open split").assertExists()
        rule.onNodeWithText("Owed to you").performClick()
        scrollTo("Sort 1")
        rule.onNodeWithText("Sort 1").performClick()
        // Each callback fired once, in click order.
        assertEquals(listOf("sms", "notif", "splits", "sort"), opened)
        scrollTo("Monthly · due in 25 days")
        scrollTo("Money in vs out")

        // A category opens its payments, and a payment there its detail.
        scrollTo("Where it went")
        rule.onNodeWithText("Food").performClick()
        rule.onNodeWithText("🍔 Food").assertExists()
        // Rows read "<time> · <category>"; txns[0] is today's ₹300 payment.
        rule.onAllNodesWithText(formatTime(txns[0].timestamp) + " · Food").onFirst().performClick()
        rule.onNodeWithText("Save note and tags").assertExists()
    }
}
