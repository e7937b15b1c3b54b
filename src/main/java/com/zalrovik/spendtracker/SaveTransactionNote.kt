/*
 * Saves a note and a tags string for a transaction through the app's repository.
 */
package com.zalrovik.spendtracker

import com.zalrovik.spendtracker.data.Transaction

suspend fun saveTransactionNote(app: SpendApp, t: Transaction, note: String, tags: String) =
    app.repository.saveNote(t, note, tags)
