package com.zalrovik.spendtracker.ingest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.zalrovik.spendtracker.data.Notifier
import com.zalrovik.spendtracker.parser.SmsParser
import com.zalrovik.spendtracker.spendApp
import kotlinx.coroutines.launch

/**
 * Fires when a new SMS arrives. We parse it right away and save any payment, then hand the saved
 * payments to Notifier.
 * The heavy lifting — parsing the message and writing to the database — happens off the main
 * thread (goAsync + the app-wide scope) so we never block the receiver.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        val app = context.spendApp
        // goAsync keeps the broadcast alive past onReceive's return; pending.finish() must run
        // exactly once, or the system may kill the process.
        val pending = goAsync()
        // An SMS can arrive split into several parts; glue parts from the same sender together
        // so the full message is parsed in one piece.
        val fullBodies = messages.groupBy { it.originatingAddress.orEmpty() }
            .map { (sender, parts) ->
                Triple(sender, parts.joinToString("") { it.messageBody.orEmpty() }, parts.first().timestampMillis)
            }
        app.appScope.launch {
            try {
                // Messages that don't parse are dropped, and only ingested results reach Notifier;
                // an empty list is still passed on.
                val saved = fullBodies.mapNotNull { (sender, body, ts) ->
                    val parsed = SmsParser.parse(sender, body, ts)
                    if (parsed != null) app.repository.ingest(parsed) else null
                }
                Notifier.afterNewPayment(context, saved)
            } finally {
                // In finally so the broadcast is released even when parsing, saving or notifying
                // throws.
                pending.finish()
            }
        }
    }
}
