package com.zalrovik.spendtracker.data

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import androidx.test.core.app.ApplicationProvider
import com.android.internal.telephony.GsmAlphabet
import com.zalrovik.spendtracker.SpendApp
import com.zalrovik.spendtracker.parser.ParsedTxn
import com.zalrovik.spendtracker.parser.TxnSource
import com.zalrovik.spendtracker.parser.TxnType
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Stand-ins for the phone shared by the data, ingest, widget and insights tests. */
internal val app: SpendApp get() = ApplicationProvider.getApplicationContext()

/** Fresh settings, no limit, notifications allowed: the app objects keep state between tests. */
internal fun freshPhone() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    AppSettings.update(app) { AppSettings.Values() }
    DailyLimit.setLimit(app, 0)
}

/** An SMS_RECEIVED intent holding one GSM SMS-DELIVER pdu from an alphanumeric [sender]. */
internal fun smsIntent(sender: String, body: String, ts: Long = System.currentTimeMillis()): Intent {
    val addr = GsmAlphabet.stringToGsm7BitPacked(sender) // [septets, packed bytes...]
    val t = Instant.ofEpochMilli(ts).atZone(ZoneOffset.UTC)
    fun bcd(n: Int) = ((n % 10) shl 4 or (n / 10)).toByte() // swapped semi-octets
    val pdu = byteArrayOf(0, 4, ((addr[0] * 7 + 3) / 4).toByte(), 0xD0.toByte()) +
        addr.copyOfRange(1, addr.size) + byteArrayOf(0, 0) +
        listOf(t.year % 100, t.monthValue, t.dayOfMonth, t.hour, t.minute, t.second, 0).map(::bcd) +
        GsmAlphabet.stringToGsm7BitPacked(body)
    return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
}

/** A parsed payment as the parsers hand it over. */
internal fun parsed(
    paise: Long, merchant: String?, type: TxnType = TxnType.DEBIT, ref: String? = null,
    ts: Long = System.currentTimeMillis(), source: TxnSource = TxnSource.SMS, from: String = "VM-HDFCBK",
    text: String = "$type $paise $merchant $ref",
) = ParsedTxn(paise, type, merchant, "1234", ref, ts, source, from, text)

/** Polls [block] (running the main looper in between) until it gives non-null, for up to 10 s. */
internal fun <T : Any> waitFor(block: suspend () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { block() }?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Waits until the app scope runs nothing but its long-lived widget refresher. */
internal fun settle() = waitFor { Unit.takeIf { app.appScope.coroutineContext[Job]!!.children.count() <= 1 } }

internal fun rows() = runBlocking { app.repository.allOnce().sortedBy { it.id } }

private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

/** Titles of the notifications posted since the last call (clears them). */
internal fun posted(): List<String> = notifications.allNotifications
    .map { it.extras.getString(Notification.EXTRA_TITLE).orEmpty() }
    .also { app.getSystemService(NotificationManager::class.java).cancelAll() }
