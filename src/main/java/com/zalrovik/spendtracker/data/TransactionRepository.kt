package com.zalrovik.spendtracker.data

import com.zalrovik.spendtracker.parser.Categorizer
import com.zalrovik.spendtracker.parser.Deduper
import com.zalrovik.spendtracker.parser.ParsedTxn
import com.zalrovik.spendtracker.parser.TxnType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Wraps the DAO and applies the reconciliation rules: dedupe near-duplicates
 * and pair internal transfers as "Self transfer".
 */
class TransactionRepository(private val dao: TransactionDao) {

    // Serializes ingests so two racing sources (e.g. notification + SMS for the
    // same payment) can't both pass dedupe and insert duplicate rows.
    private val ingestLock = Mutex()

    val transactions: Flow<List<Transaction>> = dao.observeAll()

    val splits: Flow<List<Split>> = dao.observeSplits()

    /** Ingest a parsed message. Returns the saved row, or null if it was a duplicate. */
    suspend fun ingest(parsed: ParsedTxn): Transaction? = ingestLock.withLock {
        val window = Deduper.WINDOW_MS
        // The window is plus or minus 3 minutes (180000 ms) around the parsed timestamp. The UPI
        // ref is passed too, so the DAO can narrow or widen the candidate set.
        val candidates = dao.candidates(parsed.timestamp - window, parsed.timestamp + window, parsed.upiRef)
        val existing = Deduper.findDuplicate(parsed, candidates)

        val result = if (existing != null) {
            // Update the existing row instead of adding a new one.
            val merged = Deduper.merge(existing, parsed)
            // Writes only when merging changed something, which skips a no-op update for an exact
            // repeat.
            if (merged != existing) dao.update(merged)
            null
        } else {
            insertNew(parsed)
        }

        // Whether we added a row or just upgraded one, the same UPI ref may now
        // have a SELF leg — link the pair if so.
        linkSelfTransfer(parsed.upiRef)
        // Settlement runs only for newly inserted credits. A credit merged into an existing row
        // returns null here, so it never ticks splits twice.
        result?.let { if (it.type == TxnType.CREDIT) settleFromCredit(it) }
        result
    }

    /** Reconciliation: a credit often IS your friend paying you back — tick matching splits. */
    private suspend fun settleFromCredit(credit: Transaction) {
        SplitMatcher.settledBy(credit, dao.outstandingSplits()).forEach { split ->
            dao.updateSplit(split.copy(settledAt = credit.timestamp))
        }
    }

    // ---- Manual actions (note / tags / split) ----

    suspend fun saveNote(txn: Transaction, note: String?, tags: String?) {
        dao.updateNote(txn.id, note?.trim()?.takeIf { it.isNotEmpty() }, Tags.join(Tags.parse(tags)))
    }

    /** Split a transaction into equal shares among you + [people] (by name). */
    suspend fun split(txn: Transaction, people: List<String>) {
        // Preserve the settled state of splits kept under the same name.
        val prior = dao.splitsFor(txn.id).filter { it.settledAt != null }
            .associate { it.person.lowercase() to it.settledAt }
        // Old rows are deleted before the new list is validated, so an empty or all-blank list
        // clears the split. Settled times survive only through the prior map, which is keyed by
        // lowercased name.
        dao.deleteSplitsFor(txn.id)
        val names = people.map { it.trim() }.filter { it.isNotEmpty() }.distinctBy { it.lowercase() }
        if (names.isEmpty()) return  // cleared the split entirely
        // Integer division in paise, and the payer also takes a share: 1000 paise split with 2
        // names gives 333 each, and the 1 paise remainder is never assigned to anyone.
        val share = txn.amountPaise / (names.size + 1)
        dao.insertSplits(names.map { n ->
            Split(txnId = txn.id, person = n, sharePaise = share, settledAt = prior[n.lowercase()])
        })
    }

    suspend fun removeSplits(txn: Transaction) {
        dao.deleteSplitsFor(txn.id)
    }

    suspend fun setSettled(split: Split, settled: Boolean) {
        dao.updateSplit(split.copy(settledAt = if (settled) System.currentTimeMillis() else null))
    }

    /** Link the SELF leg of a self-transfer pair, then also catch later outflows to it. */
    private suspend fun linkSelfTransfer(upiRef: String?) {
        if (upiRef == null) return
        val pairs = Deduper.selfTransferPair(dao.byUpiRef(upiRef))
            .filter { it.category != "Self transfer" }
        if (pairs.isEmpty()) return
        pairs.forEach { dao.update(it.copy(category = "Self transfer")) }
        markPaymentsToOwnPayees()
    }

    /**
     * Extend the "Self transfer" rule to future payments: any debit to an account name
     * you've previously moved money to is a self-transfer, not spend. We only auto-mark
     * names we have NO learned merchant mapping for — one you've explicitly categorized
     * (e.g. "Mom" → Gifts) is treated as your labeled intent and overrides the auto-mark.
     */
    private suspend fun markPaymentsToOwnPayees() {
        val ownPayees = ownPayees()
        // Only debits not already in "Self transfer" are scanned. A payee with a learned merchant
        // category is skipped, so the user's explicit label wins.
        dao.debitsNotIn("Self transfer")
            .filter { t ->
                Categorizer.isOwnPayee(t.merchant, ownPayees) &&
                    (Categorizer.merchantKey(t.merchant)
                        ?.let { dao.merchantCategory(it) } == null)
            }
            .forEach { dao.update(it.copy(category = "Self transfer")) }
    }

    /** Names you've moved money to. */
    private suspend fun ownPayees(): List<String> =
        Categorizer.ownPayees(dao.inCategory("Self transfer"))

    private suspend fun insertNew(parsed: ParsedTxn): Transaction {
        // A merchant the user already categorized keeps that category.
        val key = Categorizer.merchantKey(parsed.merchant)
        // A learned merchant label takes priority. Auto-categorization runs only when there is no
        // merchant key or no saved mapping.
        val category = key?.let { dao.merchantCategory(it) }
            ?: Categorizer.categorize(parsed.type, parsed.merchant, parsed.rawText, ownPayees())
        val txn = Transaction(
            amountPaise = parsed.amountPaise,
            type = parsed.type,
            merchant = parsed.merchant,
            accountLast4 = parsed.accountLast4,
            source = parsed.source,
            sourceApp = parsed.sourceApp,
            timestamp = parsed.timestamp,
            upiRef = parsed.upiRef,
            category = category,
            rawText = parsed.rawText
        )
        val id = dao.insert(txn)
        return txn.copy(id = id)
    }

    /**
     * Manual re-categorization: a known merchant updates all its transactions,
     * an unknown one only the row.
     */
    suspend fun setCategory(txn: Transaction, category: String) {
        val key = Categorizer.merchantKey(txn.merchant)
        // Without a usable merchant key there is nothing to remember, so only this row changes.
        if (txn.merchant == null || key == null) {
            dao.update(txn.copy(category = category))
            return
        }
        // Remember the label so it auto-applies to future transactions from this merchant.
        dao.saveMerchantCategory(MerchantCategory(key, category))
        // This bulk update goes by the raw merchant string, while the saved mapping uses the
        // derived key.
        dao.setCategoryForMerchant(txn.merchant, category)
    }

    suspend fun delete(txn: Transaction) {
        // Splits are removed first so no split rows are left pointing at the deleted transaction.
        dao.deleteSplitsFor(txn.id)
        dao.delete(txn)
    }

    /**
     * Self transfers are excluded, since they move money between your own accounts rather than
     * spending it.
     */
    suspend fun spentSince(from: Long): Long =
        dao.spentSince(from, "Self transfer")

    suspend fun spentInCategorySince(category: String, from: Long): Long =
        dao.spentInCategorySince(category, from)

    /** Fresh one-shot read of every transaction, for export. */
    suspend fun allOnce(): List<Transaction> = dao.all()

    /** Remove SMS imports from [since] onward. */
    suspend fun clearSmsImports(since: Long): Unit = ingestLock.withLock {
        dao.deleteSmsImportsSince(since)
    }

    /**
     * Import [rows], skipping ones already present (timestamp + amount + type dedupe).
     * Returns how many were imported.
     */
    suspend fun importBackup(rows: List<Transaction>): Int = ingestLock.withLock {
        // Holding the ingest lock keeps live ingests from interleaving with the duplicate check
        // and insert.
        var inserted = 0
        rows.forEach { txn ->
            if (dao.countSame(txn.timestamp, txn.amountPaise, txn.type.name) <= 0) {
                // Import as a new row; id 0 lets the database assign a fresh one.
                dao.insert(txn.copy(id = 0))
                inserted++
                Categorizer.merchantKey(txn.merchant)?.let { key ->
                    // Restore a learned label where it differs from the auto-categorize default.
                    if (txn.category != Categorizer.categorize(txn.type, txn.merchant, txn.rawText))
                        dao.saveMerchantCategory(MerchantCategory(key, txn.category))
                }
            }
        }
        inserted
    }
}
