package com.zalrovik.spendtracker

import com.zalrovik.spendtracker.data.Transaction

/**
 * Passing a null category is forwarded unchanged to the repository.
 */
private suspend fun SpendApp.setCategoryAction(
    transaction: Transaction,
    category: String?,
) {
    repository.setCategory(transaction, category)
}
