/*
 * Runs the SMS inbox import, reports how many payments it added in a long toast, and clears the
 * shared backfillRunning flag whether the import succeeds or throws.
 */
package com.zalrovik.spendtracker

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import com.zalrovik.spendtracker.ingest.InboxBackfill

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun backfillOnce(lastBackfillVersion: Int, app: SpendApp, context: Context, prefs: SharedPreferences) {
        val added = try {
            // A previous import exists: drop its SMS rows before re-importing the window
            if (lastBackfillVersion > 0) app.repository.clearSmsImports(
                InboxBackfill.windowStart()
            )
            val found = InboxBackfill.run(context)
            // Reached only if the import returned, so a failed run leaves the stored parser
            // version as it was.
            prefs.edit().putInt(MainActivity.KEY_PARSER_VERSION, MainActivity.PARSER_VERSION).apply()
            found
        } catch (t: Throwable) {
            // Reset before rethrowing so a crash does not leave the flag stuck on.
            MainActivity.backfillRunning.set(false)
            throw t
        }
        MainActivity.backfillRunning.set(false)
        // Toasts need the main thread, so only this step leaves the caller's dispatcher.
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                "Imported $added payments from SMS",
                Toast.LENGTH_LONG
            ).show()
        }
}
