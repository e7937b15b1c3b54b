/*
 * Unit tests for Recurring.detect on hand-built payments, with a fixed today and UTC as the zone,
 * so gaps, next-due dates and lapses do not depend on when the test runs. One test pins every
 * field of a detected pattern, one feeds shapes that must yield nothing, and one checks the order
 * of results.
 */
package com.zalrovik.spendtracker.insights

import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.parser.TxnSource
import com.zalrovik.spendtracker.parser.TxnType
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneOffset

class RecurringTest {
    private val today = LocalDate.of(2025, 3, 25)

    /**
     * Each payment is at 09:00 UTC, and detect also uses UTC, so each payment lands on its stated
     * calendar day.
     */
    private fun pay(
        merchant: String?, day: LocalDate, paise: Long, category: String = "Subscriptions",
        type: TxnType = TxnType.DEBIT,
    ) = Transaction(
        amountPaise = paise, type = type, merchant = merchant, accountLast4 = null, source = TxnSource.SMS,
        sourceApp = "VM-HDFCBK", timestamp = day.atTime(9, 0).toInstant(ZoneOffset.UTC).toEpochMilli(),
        upiRef = null, category = category, rawText = "",
    )

    private fun detect(vararg t: Transaction) = Recurring.detect(t.toList(), today, ZoneOffset.UTC)

    /** Steady gaps and amounts make a pattern: median gap and amount, next due, spellings grouped by merchant key. */
    @Test fun steadyPaymentsAreRecurring() {
        // Two spellings of one merchant group together. Gaps of 31, 29 and 30 days give a median
        // of 30, and amounts 649, 649, 599 and 649 give a median of ₹649. Next due is the last
        // payment plus 30 days, and the category comes from the latest payment.
        val found = detect(
            pay("NETFLIX", LocalDate.of(2024, 12, 5), 649_00),
            pay("Netflix", LocalDate.of(2025, 1, 5), 649_00),
            pay("Netflix", LocalDate.of(2025, 2, 3), 599_00), // 29 days, 8% cheaper: still steady
            pay("Netflix", LocalDate.of(2025, 3, 5), 649_00, category = "Entertainment"),
        )
        assertEquals(
            listOf(RecurringPayment("Netflix", "Entertainment", 649_00, 30, LocalDate.of(2025, 3, 5), LocalDate.of(2025, 4, 4), 4)),
            found,
        )
    }

    /** Too few, too frequent, irregular, swinging amounts, lapsed, and credits / self transfers / no payee. */
    @Test fun irregularPaymentsAreNot() {
        val d = { m: Int, day: Int -> LocalDate.of(2025, m, day) }
        assertEquals(emptyList<RecurringPayment>(), detect(pay("Gym", d(2, 1), 999_00), pay("Gym", d(3, 1), 999_00)))
        // Five payments on consecutive days: too frequent.
        assertEquals(emptyList<RecurringPayment>(), detect(*(15..19).map { pay("Cafe", d(3, it), 150_00) }.toTypedArray()))
        // Gaps of 30, 30 and 44 days: irregular.
        assertEquals(emptyList<RecurringPayment>(), detect(*listOf(LocalDate.of(2024, 12, 1), LocalDate.of(2024, 12, 31), d(1, 30), d(3, 15)).map { pay("Rent", it, 20000_00) }.toTypedArray()))
        // ₹800, ₹2,400, ₹800: the amount swings threefold.
        assertEquals(emptyList<RecurringPayment>(), detect(pay("Mart", d(1, 5), 800_00), pay("Mart", d(2, 5), 2400_00), pay("Mart", d(3, 5), 800_00)))
        // Weekly, but it stopped long before today: lapsed.
        assertEquals(emptyList<RecurringPayment>(), detect(pay("Old", d(1, 1), 99_00), pay("Old", d(1, 8), 99_00), pay("Old", d(1, 15), 99_00)))
        assertEquals(emptyList<RecurringPayment>(), detect(
            *listOf(d(1, 5), d(2, 5), d(3, 5)).flatMap { day ->
                listOf(pay("Employer", day, 50000_00, "Income", TxnType.CREDIT), pay("Me", day, 1000_00, "Self transfer"), pay(null, day, 500_00))
            }.toTypedArray(),
        ))
    }

    /** Weekly allows a few days' slack; the soonest due comes first. */
    @Test fun soonestDueFirst() {
        // Gaps of 7, 8 and 6 days give a median of 7, so next due is a week after the last
        // payment.
        val weekly = listOf(3, 10, 18, 24).map { pay("Milk", LocalDate.of(2025, 3, it), 210_00, "Groceries") }
        // Gaps of 31 and 28 days; the expected due date is 31 days after the last payment.
        val monthly = listOf(1, 2, 3).map { pay("Phone", LocalDate.of(2025, it, 10), 299_00, "Bills & Recharge") }
        // The monthly payments are passed first, so the weekly one leading the result shows
        // sorting by due date, not input order.
        val found = detect(*(monthly + weekly).toTypedArray())
        assertEquals(listOf("Milk" to LocalDate.of(2025, 3, 31), "Phone" to LocalDate.of(2025, 4, 10)), found.map { it.merchant to it.nextDue })
    }
}
