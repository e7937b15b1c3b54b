/*
 * Removes a transaction's splits by delegating to the app's repository removeSplits call.
 */
package com.zalrovik.spendtracker

import com.zalrovik.spendtracker.data.Transaction

suspend fun removeSplits(app: SpendApp, t: Transaction) = app.repository.removeSplits(t)
