/*
 * Room row for one parsed payment, holding its amount in paise, its direction and source, and the
 * user's note and tags.
 */
package com.zalrovik.spendtracker.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.zalrovik.spendtracker.parser.TxnSource
import com.zalrovik.spendtracker.parser.TxnType

/**
 * These indexes serve the DAO's timestamp-window, amount and UPI-reference lookups for duplicate
 * detection.
 */
@Entity(
    tableName = "transactions",
    indices = [Index("timestamp"), Index(value = ["amountPaise"]), Index("upiRef")]
)
/**
 * Leaving id at 0 lets Room assign the key on insert.
 */
data class Transaction(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val amountPaise: Long,
    val type: TxnType,
    val merchant: String?,
    val accountLast4: String?,
    val source: TxnSource,
    val sourceApp: String,
    val timestamp: Long,
    val upiRef: String?,
    val category: String,
    val rawText: String,
    val note: String? = null,
    /** User tags stored as one string; [tagList] splits them via [Tags.parse]. */
    val tags: String? = null
) {
    /**
     * Has no backing field, so it is parsed again from tags on each read.
     */
    val tagList: List<String> get() = Tags.parse(tags)
}
