package com.zalrovik.spendtracker.data

import com.zalrovik.spendtracker.parser.TxnSource
import com.zalrovik.spendtracker.parser.TxnType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import com.zalrovik.spendtracker.parser.Categorizer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the data jobs of issue 3 rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val repo get() = app.repository
    private val now = System.currentTimeMillis()

    @Test fun dedupeAndMerge() = runBlocking {
        val sms = parsed(25_000, "swiggy@icici", ref = "634512345678", ts = now)
        repo.ingest(sms)
        // an exact repeat, or the same reference later, is the same payment
        assertNull(repo.ingest(sms))
        assertNull(repo.ingest(sms.copy(timestamp = now + 120_000, rawText = "other words")))
        // the app's notification a minute later merges too, and its payee name replaces the VPA
        assertNull(repo.ingest(parsed(25_000, "Swiggy", ref = null, ts = now + 60_000, source = TxnSource.NOTIFICATION, from = "PhonePe")))
        // a different message from the same bank for the same amount is another payment
        repo.ingest(parsed(25_000, "swiggy@icici", ref = null, ts = now + 30_000, text = "second order"))
        val (first, second) = repo.allOnce().sortedBy { it.id }
        assertEquals(listOf("Swiggy", "VM-HDFCBK + PhonePe", "634512345678"), listOf(first.merchant, first.sourceApp, first.upiRef))
        assertEquals("second order", second.rawText)
    }

    @Test fun selfTransferPairing() = runBlocking {
        repo.ingest(parsed(20_000, "Ravi Kumar", ref = "1"))
        repo.ingest(parsed(500_000, "Ravi Kumar", ref = "2"))
        assertEquals(520_000, repo.spentSince(0))
        // money arriving in another own account under the same reference pairs the legs
        repo.ingest(parsed(500_000, "Ravi Kumar", TxnType.CREDIT, ref = "2", from = "JD-SBIUPI"))
        // ... and the earlier and later payments to that payee are self transfers too
        repo.ingest(parsed(30_000, "Ravi Kumar", ref = "3"))
        repo.ingest(parsed(10_000, "swiggy@icici", ref = "4"))
        assertEquals(listOf("Self transfer", "Self transfer", "Self transfer", "Self transfer", "Food"),
            repo.allOnce().sortedBy { it.id }.map { it.category })
        // self transfers are not spend
        assertEquals(10_000, repo.spentSince(0))
        // an own VPA matches on the same provider, whichever handle is the longer
        assertTrue(Categorizer.isOwnPayee("ravi@ybl", listOf("ravi123@ybl")))
        assertTrue(Categorizer.isOwnPayee("ravi123@ybl", listOf("ravi@ybl")))
        assertFalse(Categorizer.isOwnPayee("ravi@okaxis", listOf("ravi@ybl")))
    }

    @Test fun splitSettlementMatching() {
        fun credit(paise: Long, from: String) = Transaction(amountPaise = paise, type = TxnType.CREDIT, merchant = from,
            accountLast4 = null, source = TxnSource.SMS, sourceApp = "", timestamp = 0, upiRef = null, category = "Income", rawText = "")
        val splits = listOf(Split(1, 1, "Ravi", 50_000), Split(2, 2, "Ravi", 30_000), Split(3, 3, "Priya", 25_000),
            Split(4, 4, "priya", 25_000), Split(5, 5, "Dr. Amit", 10_000))
        fun settled(paise: Long, from: String) = SplitMatcher.settledBy(credit(paise, from), splits).map { it.id }
        assertEquals(listOf(2L), settled(30_050, "RAVI KUMAR")) // one share within ₹1
        assertEquals(listOf(3L, 4L), settled(50_000, "PRIYA SHARMA")) // all of one person's shares together
        assertEquals(listOf(5L), settled(10_000, "AMIT SHAH")) // titles don't count
        assertEquals(emptyList<Long>(), settled(40_000, "RAVI KUMAR")) // neither one share nor the sum
        assertEquals(emptyList<Long>(), settled(30_000, "KAVITA RAO")) // someone else
    }

    @Test fun alertLevels() {
        assertEquals(
            listOf(DailyLimit.Level.OK, DailyLimit.Level.NEAR, DailyLimit.Level.NEAR, DailyLimit.Level.OVER, DailyLimit.Level.OK),
            listOf(7_999L to 10_000L, 8_000L to 10_000L, 9_999L to 10_000L, 10_000L to 10_000L, 5_000L to 0L)
                .map { (spent, limit) -> DailyLimit.level(spent, limit) },
        )
    }

    @Test fun csvRoundTripAndRejectedFile() {
        val txns = listOf(
            Transaction(1, 12_345, TxnType.DEBIT, "Cafe, \"Blue\"", "1234", TxnSource.SMS, "VM-HDFCBK", 1_700_000_000_000,
                "634512345678", "Food", "Rs.123.45 debited\nline two", "with \"friends\"", "work,trip"),
            Transaction(2, 150_000, TxnType.CREDIT, null, null, TxnSource.NOTIFICATION, "Google Pay", 1_700_000_100_000,
                null, "Income", "Priya sent you ₹1,500"),
        )
        val back = CsvBackup.read(CsvBackup.write(txns))
        assertEquals(txns.map { it.copy(id = 0) }, back)
        assertThrows(IllegalArgumentException::class.java) { CsvBackup.read("name,amount\nTea,10\n") }
        assertThrows(IllegalArgumentException::class.java) {
            CsvBackup.read(CsvBackup.HEADER.joinToString(",") + "\n2026-12-12 10:00,DEBIT,1.00\n")
        }
    }
}
