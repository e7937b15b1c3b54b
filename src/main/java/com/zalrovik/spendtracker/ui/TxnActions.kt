package com.zalrovik.spendtracker.ui

import com.zalrovik.spendtracker.data.Split
import com.zalrovik.spendtracker.data.Transaction

/** Per-transaction actions bundled into one object, so composables don't each take
 *  a handful of lambdas. */
class TxnActions(
    val setCategory: (Transaction, String) -> Unit,
    val delete: (Transaction) -> Unit,
    val saveNote: (Transaction, String, String) -> Unit,
    val split: (Transaction, List<String>) -> Unit,
    val removeSplits: (Transaction) -> Unit,
    val setSettled: (Split, Boolean) -> Unit,
)
