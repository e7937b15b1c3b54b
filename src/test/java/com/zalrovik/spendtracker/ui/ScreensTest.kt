/*
 * Compose tests for the Payments list, payment detail, Sort, Budgets and Split expenses screens,
 * and for the helpers uncategorisedCount, budgetCategoryOrder and DailyLimit.level. The screens
 * take plain lists and callbacks, so each test feeds fixed Transactions and Splits and checks
 * either the rendered text or what the callbacks recorded. TxnActions calls land in calls, while
 * Sort and Budgets picks go into local lists. Where a callback should change the screen, the test
 * holds the data in mutableStateOf and updates it itself, so the screen recomposes with the new
 * data.
 */
package com.zalrovik.spendtracker.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zalrovik.spendtracker.data.DailyLimit
import com.zalrovik.spendtracker.data.Split
import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.parser.TxnSource
import com.zalrovik.spendtracker.parser.TxnType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.ZoneId

/** A tall screen for the Payments list. Not for the Budgets test: a sized screen freezes a text field in a
 *  dialog under Robolectric (robolectric/robolectric#8460). */
private const val TALL = "w411dp-h2000dp"

/** The Payments, payment detail, Sort, Budgets and Split expenses screens, composed as PageContent composes them. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule val rule = createComposeRule()

    /**
     * JUnit creates a new instance for each test, so ids restart at 1 and are unique within a
     * test.
     */
    private var nextId = 1L

    /**
     * Each payment is at noon local time on that day. rawText uses the whole-rupee amount, so
     * 500_00 gives "Rs 500 debited to Cafe", which the detail sheet shows.
     */
    private fun txn(
        paise: Long, category: String, merchant: String?, daysAgo: Long = 0, type: TxnType = TxnType.DEBIT,
        upiRef: String? = null, note: String? = null, tags: String? = null,
    ) = Transaction(
        id = nextId++, amountPaise = paise, type = type, merchant = merchant, accountLast4 = "1234",
        source = TxnSource.SMS, sourceApp = "VM-HDFCBK",
        timestamp = LocalDate.now().minusDays(daysAgo).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
        upiRef = upiRef, category = category, rawText = "Rs ${paise / 100} debited to ${merchant ?: "?"}",
        note = note, tags = tags,
    )

    /** Records every call made through [TxnActions]. */
    private val calls = mutableListOf<String>()
    /**
     * Each callback appends one line naming its arguments. Tests compare the whole list, so both
     * the order of calls and this format matter.
     */
    private val actions = TxnActions(
        setCategory = { t, c -> calls += "category ${t.merchant} $c" },
        delete = { t -> calls += "delete ${t.merchant}" },
        saveNote = { t, n, g -> calls += "note ${t.merchant} $n|$g" },
        split = { t, people -> calls += "split ${t.merchant} $people" },
        removeSplits = { t -> calls += "unsplit ${t.merchant}" },
        setSettled = { s, on -> calls += "settled ${s.person} ${s.sharePaise} $on" },
    )

    private fun payments(txns: List<Transaction>, splits: List<Split> = emptyList()) =
        rule.setContent { SpendTheme { TransactionsScreen(txns, splits, actions) } }

    /**
     * Counts matches instead of asserting, so an absent text gives false rather than failing the
     * test.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Job 1: day headers with each day's total; chips and search filter the list and the totals; nothing matching → empty state. */
    @Test @Config(qualifiers = TALL) fun paymentsList() {
        // Today has ₹500 spent and ₹2,000 received, and yesterday ₹300 with a UPI reference, so
        // total spent is ₹800.
        payments(listOf(
            txn(500_00, "Food", "Cafe"),
            txn(2000_00, "Income", "Employer", type = TxnType.CREDIT),
            txn(300_00, "Travel", "Uber", daysAgo = 1, upiRef = "401122334455"),
        ))
        rule.onNodeWithText("Today").assertExists()
        rule.onNodeWithText("Yesterday").assertExists()
        rule.onNodeWithText("₹500 spent · ₹2,000 received").assertExists()
        rule.onNodeWithText("₹800").assertExists() // Total Spent
        rule.onNodeWithText("₹2,000").assertExists() // Total Received

        rule.onNodeWithText("Spent").performClick()
        // The Spent chip drops the credit, and the totals follow the filter, so the received total
        // falls to ₹0.
        assertTrue(!shown("Employer") && shown("Cafe") && shown("₹0"))

        rule.onNodeWithText("All").performClick()
        // Search matches a prefix of the UPI reference.
        rule.onNodeWithText("Search merchant, bank, note, tag…").performTextInput("4011223")
        assertTrue(shown("Uber") && !shown("Cafe") && shown("₹300"))

        // The field is found by the text typed into it.
        rule.onNodeWithText("4011223").performTextReplacement("zzz")
        rule.onNodeWithText("Nothing matches").assertExists()
    }

    /** Job 2: the detail sheet shows the payment and sends each action through TxnActions. */
    @Test @Config(qualifiers = TALL) fun paymentDetail() {
        // Held as state, so assigning it later updates the open detail sheet.
        var splits by mutableStateOf(emptyList<Split>())
        val cafe = txn(500_00, "Food", "Cafe", upiRef = "401122334455")
        rule.setContent { SpendTheme { TransactionsScreen(listOf(cafe), splits, actions) } }
        rule.onNodeWithText("Cafe").performClick()

        rule.onNodeWithText("Rs 500 debited to Cafe").assertExists()
        // The sender code is shown as a bank name beside the masked account tail.
        rule.onNodeWithText("HDFC Bank · ••1234").assertExists()
        rule.onNodeWithText("401122334455").assertExists()
        rule.onNodeWithText(formatDateTime(cafe.timestamp)).assertExists()

        // Opens the picker from the current category; picking sends one setCategory call.
        rule.onNodeWithText("🍔 Food").performClick()
        rule.onNodeWithText("🛒 Groceries").performClick()
        rule.onNodeWithText("Note").performTextInput("lunch")
        rule.onNodeWithText("Tags (comma separated)").performTextInput("work, team")
        rule.onNodeWithText("Save note and tags").performScrollTo().performClick()
        // A repeated name that differs only in case is dropped, which leaves two people plus you,
        // so ₹500 / 3 is shown as ₹166.66.
        rule.onNodeWithText("Names (comma separated)").performScrollTo().performTextInput("Asha, Ravi, asha")
        rule.onNodeWithText("Equal shares, you included: ₹166.66 each").assertExists()
        // The split call carries the two names as first typed.
        rule.onNodeWithText("Split").performScrollTo().performClick()

        splits = listOf(Split(1, cafe.id, "Asha", 166_66), Split(2, cafe.id, "Ravi", 166_66, settledAt = 1L))
        rule.onNodeWithText("Ravi · ₹166.66 · settled").assertExists()
        rule.onNodeWithText("Remove split").performScrollTo().performClick()
        rule.onNodeWithText("Delete payment").performScrollTo().performClick()
        // The delete callback runs only after the dialog is confirmed.
        rule.onNodeWithText("Delete").performClick()

        // No setSettled call is expected, as nothing in the sheet was settled.
        assertEquals(listOf(
            "category Cafe Groceries", "note Cafe lunch|work, team", "split Cafe [Asha, Ravi]",
            "unsplit Cafe", "delete Cafe",
        ), calls)
    }

    /** The Payments rules: tag chips ignore case, category chips, search by bank / note / padded text, self transfers out of the totals. */
    @Test @Config(qualifiers = TALL) fun paymentFilters() {
        // The spent totals work out as follows: the work tag gives 120 + 700 = ₹820, Food gives
        // 120 + 80 = ₹200, and everything but the self transfer gives 120 + 80 + 700 = ₹900.
        payments(listOf(
            txn(120_00, "Food", "Cafe", tags = "Work"),
            txn(80_00, "Food", "Bakery", note = "birthday cake"),
            txn(700_00, "Shopping", "Mall", tags = "work"),
            txn(5000_00, "Self transfer", "My savings"),
        ))
        // One chip matches both "Work" and "work".
        rule.onNodeWithText("#Work").performScrollTo().performClick()
        assertTrue(shown("Cafe") && shown("Mall") && !shown("Bakery") && shown("₹820"))

        rule.onNodeWithText("Food").performScrollTo().performClick()
        assertTrue(shown("Cafe") && shown("Bakery") && !shown("Mall") && shown("₹200"))

        rule.onNodeWithText("All").performScrollTo().performClick()
        // Surrounding spaces and case are ignored, so this matches the note "birthday cake".
        rule.onNodeWithText("Search merchant, bank, note, tag…").performTextInput("  CAKE ")
        assertTrue(shown("Bakery") && !shown("Cafe"))
        // Matches every payment through the bank name of their shared sender.
        rule.onNodeWithText("  CAKE ").performTextReplacement("hdfc")
        // Every payment is listed, but the self transfer is not spending.
        assertTrue(shown("My savings") && shown("₹900"))
    }

    /** Job 3: "Other" debits grouped by merchant, biggest first; a pick moves the group; then the done state. */
    @Test fun sortPayments() {
        val acme1 = txn(300_00, "Other", "Acme")
        // Two payments to one merchant total ₹500 and one to the other ₹1,000: 2 merchants,
        // ₹1,500, with the bigger group listed first.
        var txns by mutableStateOf(listOf(acme1, txn(200_00, "Other", "Acme"), txn(1000_00, "Other", "Bolt")))
        val picked = mutableListOf<String>()
        rule.setContent {
            SpendTheme {
                // For a named merchant the screen makes one call for the whole group, passing its
                // first payment. The test then recategorises every payment of that merchant
                // itself, so the group leaves the list.
                SortScreen(txns, onSetCategory = { t, c ->
                    picked += "${t.id} $c"
                    txns = txns.map { if (it.merchant == t.merchant) it.copy(category = c) else it }
                })
            }
        }
        rule.onNodeWithText("2 merchants · ₹1,500 left to sort").assertExists()
        // A node's top edge in root coordinates, so a smaller value is higher on screen.
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Bolt") < top("Acme"))

        rule.onNodeWithText("Acme").performClick()
        rule.onNodeWithText("🍔 Food").performClick()
        assertEquals(listOf("${acme1.id} Food"), picked)
        // The group is gone once the state update recomposes the list.
        assertTrue(!shown("Acme"))
        rule.onNodeWithText("1 merchant · ₹1,000 left to sort").assertExists()

        rule.onNodeWithText("Bolt").performClick()
        rule.onNodeWithText("🛍️ Shopping", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("All sorted").assertExists()
    }

    /** Sort grouping: only "Other" debits count; payments with no merchant form one group, each set on its own. */
    @Test fun sortGrouping() {
        val picked = mutableListOf<Long>()
        // The two no-payee "Other" debits form one "Unknown payee" group of 40 + 60 = ₹100; the
        // Food debit and the "Other" credit are left out.
        val a = txn(40_00, "Other", null)
        val b = txn(60_00, "Other", null)
        val txns = listOf(a, b, txn(900_00, "Food", "Cafe"), txn(500_00, "Other", "Refund", type = TxnType.CREDIT))
        // Counts payments, not groups, so the two no-payee debits give 2.
        assertEquals(2, uncategorisedCount(txns))
        rule.setContent { SpendTheme { SortScreen(txns, onSetCategory = { t, _ -> picked += t.id }) } }
        rule.onNodeWithText("1 merchant · ₹100 left to sort").assertExists()
        rule.onNodeWithText("Unknown payee").performClick()
        rule.onNodeWithText("🍔 Food").performClick()
        // Unlike a named group, the no-payee group calls back once for each payment.
        assertEquals(listOf(a.id, b.id), picked)
    }

    /** Job 4: each category with this month's spend; budgeted rows show left / over; the dialog sets and removes budgets. */
    @Test fun budgets() {
        val set = mutableListOf<String>()
        // Food at ₹800 of ₹1,000 leaves ₹200, and Travel at ₹1,200 of ₹1,000 is ₹200 over.
        // Shopping has no budget, so the header sums only 800 + 1,200 spent against 1,000 + 1,000
        // budgeted.
        val txns = listOf(txn(800_00, "Food", "Cafe"), txn(1200_00, "Travel", "Uber"), txn(300_00, "Shopping", "Mall"))
        rule.setContent {
            SpendTheme {
                BudgetsScreen(txns, mapOf("Food" to 1000_00L, "Travel" to 1000_00L), onSetBudget = { c, p -> set += "$c $p" })
            }
        }
        rule.onNodeWithText("₹2,000 of ₹2,000 this month").assertExists()
        rule.onNodeWithText("₹800 spent · ₹200 left").assertExists()
        rule.onNodeWithText("₹1,200 spent · ₹200 over").assertExists()
        rule.onNodeWithText("₹300 spent this month").assertExists()

        rule.onNodeWithText("Shopping").performClick()
        // 450.5 rupees is sent as 45050 paise.
        rule.onNodeWithText("Amount").performTextInput("450.5")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Food").performClick()
        // The dialog opens prefilled with the existing budget in whole rupees.
        rule.onNodeWithText("1000").assertExists()
        // Removing a budget sends 0 paise.
        rule.onNodeWithText("Remove budget").performClick()
        assertEquals(listOf("Shopping 45050", "Food 0"), set)
    }

    /** Budget rules: budgeted categories first, then by spend; Income and Self transfer left out; the OK / NEAR / OVER levels. */
    @Test fun budgetOrderAndLevels() {
        // Budgeted categories come first, by spend (Fuel's 5 before Rent with none), then the rest
        // by spend (Food's 9 before Travel's 3).
        val order = budgetCategoryOrder(mapOf("Rent" to 1L, "Fuel" to 1L), mapOf("Fuel" to 5L, "Food" to 9L, "Travel" to 3L))
        assertEquals(listOf("Fuel", "Rent", "Food", "Travel"), order.take(4))
        assertTrue("Income" !in order && "Self transfer" !in order && "Other" in order)

        // 799 of 1000 is OK and 800 is NEAR, so NEAR starts at 80% of the limit.
        assertEquals(DailyLimit.Level.OK, DailyLimit.level(799, 1000))
        assertEquals(DailyLimit.Level.NEAR, DailyLimit.level(800, 1000))
        // Reaching the limit exactly already counts as OVER.
        assertEquals(DailyLimit.Level.OVER, DailyLimit.level(1000, 1000))
        // A limit of 0 gives OK whatever the spend.
        assertEquals(DailyLimit.Level.OK, DailyLimit.level(5000, 0))
    }

    /** Job 5: who owes you, their total and each share; Settle marks one share; recently settled below. */
    @Test fun splitExpenses() {
        val cafe = txn(900_00, "Food", "Cafe")
        // Two ₹300 shares of a ₹900 payment: one open, one settled now, so it lists under today in
        // Recently settled.
        val splits = listOf(
            Split(1, cafe.id, "Asha", 300_00),
            Split(2, cafe.id, "Ravi", 300_00, settledAt = System.currentTimeMillis()),
        )
        rule.setContent { SpendTheme { SplitsScreen(listOf(cafe), splits, actions) } }
        // Only the open share counts toward what is owed.
        rule.onNodeWithText("₹300 owed to you").assertExists()
        rule.onNodeWithText("Today · share ₹300", substring = true).assertExists()
        rule.onNodeWithText("Recently settled").assertExists()
        rule.onNodeWithText("Paid back Today · Cafe").assertExists()
        // The first Settle button belongs to the open share; the call carries its 30000 paise and
        // true.
        rule.onAllNodesWithText("Settle")[0].performClick()
        assertEquals(listOf("settled Asha 30000 true"), calls)
    }

    /** Split grouping: names grouped ignoring case, biggest total first; only open shares count; nothing at all → the empty card. */
    @Test fun splitGrouping() {
        val t = txn(1000_00, "Food", "Cafe")
        // One name in two cases adds up to ₹200, and the other open name has ₹150. The settled
        // ₹500 share is left out, so ₹350 is owed.
        var splits by mutableStateOf(listOf(
            Split(1, t.id, "ravi", 100_00), Split(2, t.id, "Asha", 150_00),
            Split(3, t.id, "Ravi", 100_00), Split(4, t.id, "Meera", 500_00, settledAt = 5L),
        ))
        rule.setContent { SpendTheme { SplitsScreen(listOf(t), splits, actions) } }
        rule.onNodeWithText("₹350 owed to you").assertExists()
        rule.onNodeWithText("2 payments").assertExists()
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        // The ₹200 group sorts above the ₹150 one.
        assertTrue(top("ravi") < top("Asha"))
        // The merged group appears under the spelling seen first only.
        assertTrue(!shown("Ravi"))

        splits = emptyList()
        // With no splits at all, the empty card shows.
        rule.onNodeWithText("Nobody owes you anything", substring = true).assertExists()
    }
}
