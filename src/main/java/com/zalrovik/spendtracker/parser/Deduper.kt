package com.zalrovik.spendtracker.parser

import com.zalrovik.spendtracker.data.Transaction
import kotlin.math.abs

/**
 * Detects the same payment recorded more than once. Transactions with the
 * same amount, type and close-together timestamp are presumed to be one
 * payment.
 */
object Deduper {

    /**
     * Three minutes, inclusive, in either direction.
     */
    const val WINDOW_MS = 180_000L

    /** Returns the existing transaction `new` duplicates, or null. */
    fun findDuplicate(new: ParsedTxn, candidates: List<Transaction>): Transaction? {
        // Fast path: same UPI reference and type is the same payment.
        val ref = new.upiRef
        if (ref != null) {
            // A same-reference match returns immediately, even when the amount or time differs.
            candidates.firstOrNull { it.upiRef == ref && it.type == new.type }?.let { return it }
        }
        return candidates.firstOrNull { old ->
            old.amountPaise == new.amountPaise &&
                old.type == new.type &&
                abs(old.timestamp - new.timestamp) <= WINDOW_MS &&
                // Within one source, only an identical message is a duplicate.
                (old.source != new.source || old.rawText == new.rawText)
        }
    }

    /**
     * Given the rows sharing a UPI reference, returns the equal-amount debit
     * and credit legs, or empty when no debit has a matching credit.
     */
    fun selfTransferPair(sameRef: List<Transaction>): List<Transaction> {
        val debits = sameRef.filter { it.type == TxnType.DEBIT }
        val credits = sameRef.filter { it.type == TxnType.CREDIT }
        // Debits and credits are paired by amount only, so several equal amounts all match one
        // another and no legs are consumed one-to-one.
        val matched = debits.filter { d -> credits.any { it.amountPaise == d.amountPaise } }
        if (matched.isEmpty()) return emptyList()
        val matchedCredits = credits.filter { c -> matched.any { it.amountPaise == c.amountPaise } }
        return matched + matchedCredits
    }

    /** Keep old identity, enrich fields the richer duplicate has. */
    fun merge(old: Transaction, new: ParsedTxn): Transaction {
        val merchant = when {
            old.merchant == null -> new.merchant
            new.merchant == null -> old.merchant
            // Prefer a notification's payee name over a VPA.
            new.source == TxnSource.NOTIFICATION && old.merchant.contains('@') -> new.merchant
            else -> old.merchant
        }
        return old.copy(
            merchant = merchant,
            accountLast4 = old.accountLast4 ?: new.accountLast4,
            sourceApp = if (old.sourceApp.contains(new.sourceApp)) old.sourceApp
                        else "${old.sourceApp} + ${new.sourceApp}",
            upiRef = old.upiRef ?: new.upiRef,
        )
    }
}
