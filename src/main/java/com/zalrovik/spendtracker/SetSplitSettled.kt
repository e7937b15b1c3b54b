/*
 * Sets a split's settled state from the on flag through the app's repository.
 */
package com.zalrovik.spendtracker

import com.zalrovik.spendtracker.data.Split

suspend fun setSplitSettled(app: SpendApp, sp: Split, on: Boolean) = app.repository.setSettled(sp, on)
