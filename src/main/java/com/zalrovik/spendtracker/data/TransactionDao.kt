package com.zalrovik.spendtracker.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TransactionDao {
    /**
     * Newest first, so the emitted list can be shown directly as a recent-activity feed.
     */
    @Query("SELECT * FROM transactions ORDER BY timestamp DESC")
    fun observeAll(): Flow<List<Transaction>>

    /**
     * No ORDER BY, so row order is whatever SQLite returns and callers must not rely on it.
     */
    @Query("SELECT * FROM transactions")
    suspend fun all(): List<Transaction>

    /**
     * IGNORE means a row that violates a constraint is skipped and Room returns -1 instead of the
     * new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(txn: Transaction): Long

    @Update
    suspend fun update(txn: Transaction)

    @Delete
    suspend fun delete(txn: Transaction)

    /** Updates only the note and tags of one transaction. */
    @Query("UPDATE transactions SET note = :note, tags = :tags WHERE id = :id")
    suspend fun updateNote(id: Long, note: String?, tags: String?)

    /** Sets [category] on every transaction of [merchant]. */
    @Query("UPDATE transactions SET category = :category WHERE merchant = :merchant")
    suspend fun setCategoryForMerchant(merchant: String, category: String)

    /**
     * Compares category exactly, so a differently cased name matches nothing.
     */
    @Query("SELECT * FROM transactions WHERE category = :category ORDER BY timestamp DESC")
    suspend fun inCategory(category: String): List<Transaction>

    /** Debit total for a category since [from] (epoch millis). */
    @Query("SELECT COALESCE(SUM(amountPaise), 0) FROM transactions WHERE category = :category AND type = 'DEBIT' AND timestamp >= :from")
    suspend fun spentInCategorySince(category: String, from: Long): Long

    // --- Split expenses ---
    @Insert
    suspend fun insertSplits(splits: List<Split>)

    /**
     * Highest id first means most recently inserted splits lead the list.
     */
    @Query("SELECT * FROM splits ORDER BY id DESC")
    fun observeSplits(): Flow<List<Split>>

    @Query("SELECT * FROM splits WHERE txnId = :txnId")
    suspend fun splitsFor(txnId: Long): List<Split>

    /**
     * settledAt is null until the split is settled; null selects splits not yet settled.
     */
    @Query("SELECT * FROM splits WHERE settledAt IS NULL ORDER BY id DESC")
    suspend fun outstandingSplits(): List<Split>

    @Update
    suspend fun updateSplit(split: Split)

    @Query("DELETE FROM splits WHERE txnId = :txnId")
    suspend fun deleteSplitsFor(txnId: Long)

    /**
     * Returns null when no mapping exists for the key.
     */
    @Query("SELECT category FROM merchant_category WHERE merchantKey = :key")
    suspend fun merchantCategory(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveMerchantCategory(mc: MerchantCategory)

    // --- Duplicate detection ---

    /** How many transactions already exist at this exact moment for this amount + type. */
    @Query("SELECT COUNT(*) FROM transactions WHERE timestamp = :timestamp AND amountPaise = :amountPaise AND type = :type")
    suspend fun countSame(timestamp: Long, amountPaise: Long, type: String): Int

    /** Transactions within [from, to] whose UPI reference is missing or equals [upiRef]. */
    @Query(
        "SELECT * FROM transactions WHERE timestamp BETWEEN :from AND :to " +
            "AND (:upiRef IS NULL OR upiRef IS NULL OR upiRef = :upiRef)"
    )
    /**
     * A null [upiRef] (e.g. a notification) returns every row in the window, so it can still meet
     * its bank SMS; BETWEEN includes both ends.
     */
    suspend fun candidates(from: Long, to: Long, upiRef: String?): List<Transaction>

    /**
     * With NULL the equality is never true, so rows without a reference are never returned.
     */
    @Query("SELECT * FROM transactions WHERE upiRef = :upiRef AND upiRef IS NOT NULL")
    suspend fun byUpiRef(upiRef: String): List<Transaction>

    /** Debit total since [from] whose category is not [excluded]. */
    @Query("SELECT COALESCE(SUM(amountPaise), 0) FROM transactions WHERE type = 'DEBIT' AND category != :excluded AND timestamp >= :from")
    suspend fun spentSince(from: Long, excluded: String): Long

    /** Debits whose category is not [excluded]. */
    @Query("SELECT * FROM transactions WHERE type = 'DEBIT' AND category != :excluded")
    suspend fun debitsNotIn(excluded: String): List<Transaction>

    /** Removes inbox-imported SMS transactions from [since] on. */
    @Query("DELETE FROM transactions WHERE source = 'SMS' AND timestamp >= :since")
    suspend fun deleteSmsImportsSince(since: Long)
}
