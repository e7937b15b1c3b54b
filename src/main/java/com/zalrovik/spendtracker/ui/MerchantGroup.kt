package com.zalrovik.spendtracker.ui

import com.zalrovik.spendtracker.data.Transaction

/** One merchant's transactions and their total. */
internal data class MerchantGroup(val merchant: String?, val txns: List<Transaction>) {
    val total = txns.sumOf { it.amountPaise }
    /**
     * A null merchant maps to the empty string, giving it a non-null key.
     */
    val key get() = merchant ?: ""
}
