/*
 * Feeds payments in through the phone's own entry points: an SMS broadcast to the app's receiver,
 * a notification handed straight to the listener service, and an "sms" content provider that
 * serves a fixed inbox. Each test then polls rows(), posted() or the splits flow with waitFor
 * until the expected state appears. It calls settle() before checking that something stayed
 * unchanged. The Inbox counts its queries, so the backfill test can tell whether the inbox was
 * read again.
 */
package com.zalrovik.spendtracker.ingest

import android.Manifest
import android.app.Notification
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import com.zalrovik.spendtracker.MainActivity
import com.zalrovik.spendtracker.data.DailyLimit
import com.zalrovik.spendtracker.data.app
import com.zalrovik.spendtracker.data.freshPhone
import com.zalrovik.spendtracker.data.posted
import com.zalrovik.spendtracker.data.rows
import com.zalrovik.spendtracker.data.settle
import com.zalrovik.spendtracker.data.smsIntent
import com.zalrovik.spendtracker.data.waitFor
import com.zalrovik.spendtracker.parser.TxnSource
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

private const val DAY = 24 * 60 * 60 * 1000L
/**
 * Variants are made with String.replace on "250.00", "5678)" or the payee handle. replace changes
 * nothing if its target does not occur, so editing this text can quietly turn a variant back into
 * a duplicate.
 */
private const val HDFC = "Rs.250.00 debited from A/c XX1234 on 12-12-26 to VPA swiggy@icici (UPI Ref No 634512345678). Not you? Call 18002586161"

/** Jobs 1-4 of issue 3: payments arriving by SMS, notification and inbox backfill, and split settlement. */
@RunWith(RobolectricTestRunner::class)
class IngestTest {
    @Before fun setUp() = freshPhone()

    /** The phone delivers an SMS to the app's manifest receiver ([SmsReceiver]). */
    private fun receive(sender: String, body: String) {
        app.sendBroadcast(smsIntent(sender, body))
        // Idling the paused main looper delivers the queued broadcast before the test starts
        // polling.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The limit is 20_000 paise (₹200) and the SMS spends ₹250 (25_000 paise), so this one payment
     * crosses it.
     */
    @Test fun bankSmsIsSavedOnceCategorisedAndChecked() {
        DailyLimit.setLimit(app, 20_000)
        receive("VM-HDFCBK", HDFC)
        val t = waitFor { rows().singleOrNull() }
        assertEquals(listOf(25_000L, "swiggy@icici", "Food", "634512345678"), listOf(t.amountPaise, t.merchant, t.category, t.upiRef))
        assertEquals(listOf("Daily limit crossed"), waitFor { posted().ifEmpty { null } })
        // the same SMS again merges into the saved payment
        receive("VM-HDFCBK", HDFC); settle()
        // settle() comes first; without it the count could be taken before the duplicate was even
        // processed.
        assertEquals(1, rows().size)
        // a learned merchant category wins over the built-in one
        runBlocking { app.repository.setCategory(t, "Treats") }
        receive("VM-HDFCBK", HDFC.replace("250.00", "180.00").replace("5678)", "9999)"))
        assertEquals("Treats", waitFor { rows().getOrNull(1) }.category)
    }

    @Test fun paymentAppNotificationTakesTheSamePath() {
        // ₹100 against a ₹120 notification, so the limit alert fires on this path too.
        DailyLimit.setLimit(app, 10_000)
        val listener = Robolectric.buildService(PaymentNotificationListener::class.java).create().get()
        val n = Notification.Builder(app, "x").setContentTitle("Paid ₹120 to Ramesh Tea Stall")
            .setContentText("Paid from your account").build()
        // The posting package matters: ParserTest shows the same title from another package gives
        // null.
        listener.onNotificationPosted(StatusBarNotification("com.phonepe.app", "com.phonepe.app", 1, null, 0, 0,
            n, Process.myUserHandle(), null, System.currentTimeMillis()))
        val t = waitFor { rows().singleOrNull() }
        assertEquals(listOf(12_000L, "Ramesh Tea Stall", TxnSource.NOTIFICATION), listOf(t.amountPaise, t.merchant, t.source))
        assertEquals(listOf("Daily limit crossed"), waitFor { posted().ifEmpty { null } })
        // the bank's SMS for the same payment merges, keeping the payee's name
        receive("VM-HDFCBK", HDFC.replace("250.00", "120.00").replace("swiggy@icici", "ramesh@ybl"))
        // The notification alone leaves upiRef null, so a reference on the single row shows the
        // SMS has merged into it.
        val merged = waitFor { rows().single().takeIf { it.upiRef != null } }
        assertEquals(listOf("Ramesh Tea Stall", "PhonePe + VM-HDFCBK", "1234"), listOf(merged.merchant, merged.sourceApp, merged.accountLast4))
    }

    /** The phone's SMS inbox: two payments, an OTP, and a payment older than the 90-day window. */
    class Inbox : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only the first selection argument is used, as an epoch-millisecond lower bound on each
         * row's date. The projection p must name three columns in this row order, since
         * MatrixCursor.addRow rejects rows of another length. Of the four rows, the 100-day-old
         * one is cut here and the OTP is not a payment, which leaves two imports.
         */
        override fun query(uri: Uri, p: Array<String>?, sel: String?, args: Array<String>?, order: String?) =
            MatrixCursor(p).apply {
                queries++
                val now = System.currentTimeMillis()
                listOf(
                    arrayOf("VM-HDFCBK", HDFC, now - 2 * DAY),
                    arrayOf("JD-SBIUPI", "Dear Customer, your A/c XX5678 is credited with INR 1,500.00 on 12-12-26 by UPI from RAVI KUMAR. UPI Ref 512345678901", now - DAY),
                    arrayOf("VM-HDFCBK", "Your OTP for payment of Rs 500 is 123456", now),
                    arrayOf("VM-HDFCBK", HDFC.replace("5678)", "0000)"), now - 100 * DAY),
                ).filter { it[2] as Long >= args!![0].toLong() }.forEach(::addRow)
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        companion object { var queries = 0 }
    }

    @Test fun firstStartImportsTheInboxOncePerParserVersion() {
        Robolectric.setupContentProvider(Inbox::class.java, "sms")
        Inbox.queries = 0
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        MainActivity.backfillOnce(app)
        assertEquals("Imported 2 payments from SMS", waitFor { ShadowToast.getTextOfLatestToast() })
        val first = rows()
        // 25_000 paise comes from the debit and 150_000 from "INR 1,500.00", in that order.
        assertEquals(listOf(25_000L, 150_000L), first.map { it.amountPaise })
        // a second start with the same parser version reads nothing
        MainActivity.backfillOnce(app); settle()
        // One query after two calls: with the parser version unchanged, backfill skipped the
        // inbox.
        assertEquals(1, Inbox.queries)
        // a newer parser re-imports the window in place of the old rows
        app.getSharedPreferences("spend", 0).edit().putInt("parser_version", 9).commit()
        MainActivity.backfillOnce(app)
        waitFor { Unit.takeIf { Inbox.queries == 2 } }; settle()
        assertEquals(listOf(25_000L, 150_000L), rows().map { it.amountPaise })
        // No old id survives, so the old rows were replaced rather than kept beside the new ones.
        assertEquals(emptyList<Long>(), rows().map { it.id }.intersect(first.map { it.id }.toSet()).toList())
    }

    @Test fun creditFromAFriendSettlesTheirSplit() {
        receive("VM-HDFCBK", HDFC.replace("250.00", "3,000.00"))
        val dinner = waitFor { rows().singleOrNull() }
        runBlocking { app.repository.split(dinner, listOf("Ravi", "Priya")) }
        // The credit's sender name starts with one of the two split names; only that person's
        // share is expected to settle.
        receive("JD-SBIUPI", "Dear Customer, your A/c XX5678 is credited with INR 1,000.00 on 12-12-26 by UPI from RAVI KUMAR. UPI Ref 512345678901")
        val credit = waitFor { rows().getOrNull(1) }
        val splits = waitFor { runBlocking { app.repository.splits.first() }.takeIf { s -> s.any { it.settledAt != null } } }
        // settledAt is the credit's own timestamp, not the time it was processed; the other share
        // stays open.
        assertEquals(credit.timestamp, splits.single { it.person == "Ravi" }.settledAt)
        assertNull(splits.single { it.person == "Priya" }.settledAt)
    }
}
