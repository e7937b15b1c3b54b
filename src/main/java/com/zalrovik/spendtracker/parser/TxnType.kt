/*
 * The direction of money movement for a parsed transaction.
 */
package com.zalrovik.spendtracker.parser

enum class TxnType { DEBIT, CREDIT }
