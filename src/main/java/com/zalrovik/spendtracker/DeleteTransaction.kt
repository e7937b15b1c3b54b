/*
 * Deletes a transaction by passing it to the app's repository and returning that call's result.
 */
package com.zalrovik.spendtracker

import com.zalrovik.spendtracker.data.Transaction

suspend fun deleteTransaction(app: SpendApp, t: Transaction) = app.repository.delete(t)
