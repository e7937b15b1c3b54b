package com.zalrovik.spendtracker

import com.zalrovik.spendtracker.data.Transaction

/**
 * The category is forwarded unchanged to the repository.
 */
internal suspend fun SpendApp.setCategoryAction(
    transaction: Transaction,
    category: String,
) {
    repository.setCategory(transaction, category)
}
