package com.zalrovik.spendtracker.ingest

import android.content.Context
import android.provider.Telephony

import com.zalrovik.spendtracker.spendApp
import com.zalrovik.spendtracker.parser.SmsParser


/** Reads recent SMS from the device inbox and ingests those that parse as transactions. */
object InboxBackfill {
    /**
     * Window length in days; 90 days is 7,776,000,000 ms.
     */
    private const val DAYS = 90L

    /** Epoch-millis lower bound for the backfill window (the last [DAYS] days). */
    fun windowStart(): Long = System.currentTimeMillis() - DAYS * 24L * 60L * 60L * 1000L

    /** Scans the inbox since [windowStart]; ingests every SMS that parses as a transaction and returns how many. */
    suspend fun run(context: Context): Int {
        // Taken once so the query bound and the returned window agree for the whole run.
        val since = windowStart()
        val repo = context.spendApp.repository
        var imported = 0
        // A null cursor, for example when the provider is unavailable, ends the run with zero
        // imports.
        val cursor = context.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(
                Telephony.Sms.ADDRESS,
                Telephony.Sms.BODY,
                Telephony.Sms.DATE
            ),
            "${Telephony.Sms.DATE} >= ?",
            arrayOf(since.toString()),
            "${Telephony.Sms.DATE} ASC"
        ) ?: return 0

        // use closes the cursor even if parsing or ingest throws.
        cursor.use { c ->
            while (c.moveToNext()) {
                // Columns are read by position, so this order must match the projection above.
                val address = c.getString(0) ?: ""
                val body = c.getString(1) ?: ""
                val timestamp = c.getLong(2)
                val txn = SmsParser.parse(address, body, timestamp)
                if (txn != null) {
                    repo.ingest(txn)
                    // Counts every parsed SMS handed to ingest, even if the repository then drops
                    // it as a duplicate.
                    imported++
                }
            }
        }
        return imported
    }
}
