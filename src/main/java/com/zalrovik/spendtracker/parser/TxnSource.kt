/*
 * Records which channel a transaction was captured from.
 */
package com.zalrovik.spendtracker.parser

enum class TxnSource { SMS, NOTIFICATION, MANUAL }
