/*
 * Splits a transaction among the listed people by delegating to the app's repository.
 */
package com.zalrovik.spendtracker

import com.zalrovik.spendtracker.data.Transaction

suspend fun splitTransaction(app: SpendApp, t: Transaction, people: List<String>) =
    app.repository.split(t, people)
