/*
 * Posts the app's local alerts through notify. On Android 13 and later, notify first checks the
 * notification permission. It then registers the channel for the chosen Channel entry and builds
 * an auto-cancelling notification whose tap opens MainActivity. afterNewPayment runs after
 * payments are added: the daily-limit and budget checks run first, and then, if unusual alerts are
 * enabled, each added transaction is tested against the full history. Each flagged transaction
 * produces one message through notifyUnusual.
 */
package com.zalrovik.spendtracker.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zalrovik.spendtracker.MainActivity
import com.zalrovik.spendtracker.R
import com.zalrovik.spendtracker.spendApp
import com.zalrovik.spendtracker.insights.Unusual
import com.zalrovik.spendtracker.insights.UnusualPayments
import com.zalrovik.spendtracker.ui.formatRupeesShort
import com.zalrovik.spendtracker.ui.formatTime

/**
 * Central point for posting the app's local notifications. Each alert type
 * lives on its own channel so the user can tune or silence them independently.
 *
 * The per-type checkers ([DailyLimit], [Budgets]) decide *whether* to notify;
 * [notify] just shows whatever they hand over.
 */
object Notifier {

    /**
     * Each id is the key the system stores the user's channel settings under, and importance is
     * only a starting value for a newly created channel.
     */
    enum class Channel(val id: String, val title: String, val importance: Int) {
        LIMIT("daily_limit", "Daily limit alerts", NotificationManager.IMPORTANCE_HIGH),
        BUDGET("budgets", "Budget alerts", NotificationManager.IMPORTANCE_HIGH),
        SUMMARY("monthly_summary", "Monthly summary", NotificationManager.IMPORTANCE_DEFAULT),
        UNUSUAL("unusual_payments", "Unusual payments", NotificationManager.IMPORTANCE_HIGH),
    }

    /** Posts a notification on [channel]. No-op until notification permission is granted. */
    fun notify(context: Context, channel: Channel, id: Int, title: String, text: String) {
        // Before Android 13 no runtime permission exists, so the check is skipped and posting goes
        // ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        val nm = context.getSystemService(NotificationManager::class.java)
        // This runs on every post so the channel exists before the first one; re-creating an
        // existing id does not undo the user's changes.
        nm.createNotificationChannel(NotificationChannel(channel.id, channel.title, channel.importance))

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val tap = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // With app lock on, VISIBILITY_SECRET hides the alert from the lock screen entirely;
        // otherwise VISIBILITY_PRIVATE shows only a redacted version there.
        val n = NotificationCompat.Builder(context, channel.id)
            .setSmallIcon(R.drawable.ic_stat_limit)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setVisibility(
                if (AppSettings.current(context).appLock)
                    NotificationCompat.VISIBILITY_SECRET else NotificationCompat.VISIBILITY_PRIVATE
            )
            .build()
        // The permission can be revoked between the check above and posting.
        try { NotificationManagerCompat.from(context).notify(id, n) }
        catch (_: SecurityException) { }
    }

    /** Runs all the payment-driven checks after new payments are added. */
    suspend fun afterNewPayment(context: Context, added: List<Transaction>) {
        // These two checks run even when added is empty.
        DailyLimit.checkAndNotify(context)
        Budgets.checkAndNotify(context)

        if (added.isEmpty() || !AppSettings.current(context).unusualAlerts) return
        // History is loaded once and shared by every transaction in the loop.
        val history = context.spendApp.repository.allOnce()
        for (t in added) {
            // A null result means the payment looks normal, so nothing is posted for it.
            val why = UnusualPayments.check(t, history) ?: continue
            notifyUnusual(context, t, why)
        }
    }

    /**
     * For example, a transaction with id 12345 gives 12345 % 1000 = 345 and notification id 4345.
     */
    private fun notifyUnusual(context: Context, t: Transaction, why: Unusual) {
        val amount = formatRupeesShort(t.amountPaise, false)
        // A transaction with no merchant still gets an alert, naming "an unknown payee".
        val payee = t.merchant ?: "an unknown payee"
        val detail = when (why) {
            is Unusual.LargeToNewPayee -> "It's your first payment to them."
            is Unusual.BigForMerchant ->
                "That's about ${why.times}× your usual ${formatRupeesShort(why.typicalPaise, false)} there."
            is Unusual.LateNight -> "It was made at ${formatTime(t.timestamp)}."
        }
        // Per-transaction id in the 4000–4999 range.
        val id = 4000 + (t.id % 1000).toInt()
        notify(context, Channel.UNUSUAL, id, "Unusual payment: $amount to $payee",
            "$detail If this wasn't you, call your bank right away.")
    }
}
