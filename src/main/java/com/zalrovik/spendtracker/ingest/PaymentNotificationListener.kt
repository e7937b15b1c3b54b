package com.zalrovik.spendtracker.ingest

import android.app.Notification
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import androidx.core.app.NotificationManagerCompat

import com.zalrovik.spendtracker.data.Notifier
import com.zalrovik.spendtracker.spendApp
import com.zalrovik.spendtracker.parser.NotificationParser

import kotlinx.coroutines.launch

/**
 * Watches notifications from supported payment apps, parses them and saves the
 * transaction.
 *
 * Requires notification access to be granted in the system settings.
 */
class PaymentNotificationListener : NotificationListenerService() {

    /**
     * Runs on the service's main thread, so database work is handed off to appScope below.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Unsupported packages are dropped before any extras are read.
        if (sbn.packageName !in NotificationParser.supportedApps) return

        val notification = sbn.notification
        // Skip group-summary duplicates.
        if (notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return

        val extras = notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        // Prefer the full text (BigTextStyle) over the collapsed preview.
        val text = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString()

        // A notification that does not parse as a transaction is ignored.
        val txn = NotificationParser.parse(sbn.packageName, title, text, sbn.postTime) ?: return

        val app = spendApp
        // appScope, not a service scope, so the insert can complete even if the listener is
        // unbound.
        app.appScope.launch {
            val inserted = app.repository.ingest(txn)
            // listOfNotNull gives an empty list when ingest returns null, so Notifier is told of
            // no new payment.
            Notifier.afterNewPayment(app, listOfNotNull(inserted))
        }
    }

    /**
     * Checks the enabled-listener package list, which works when the service is not running.
     */
    companion object {
        /** True if this app's notification-listener access has been granted. */
        fun isEnabled(context: Context): Boolean =
            NotificationManagerCompat.getEnabledListenerPackages(context)
                .contains(context.packageName)
    }
}
