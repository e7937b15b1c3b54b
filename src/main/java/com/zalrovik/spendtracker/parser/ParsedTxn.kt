/*
 * Holds one parsed payment as its amount in paise, direction, party, reference, source app and
 * normalized text.
 */
package com.zalrovik.spendtracker.parser

/**
 * NotificationParser always passes a positive amountPaise and a null accountLast4.
 */
data class ParsedTxn(
    val amountPaise: Long,
    val type: TxnType,
    val merchant: String?,
    val accountLast4: String?,
    val upiRef: String?,
    val timestamp: Long,
    val source: TxnSource,
    val sourceApp: String,
    val rawText: String
)
