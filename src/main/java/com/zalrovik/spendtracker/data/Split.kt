package com.zalrovik.spendtracker.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A settle-up entry: one person's share of a [Transaction].
 *
 * [settledAt] null means outstanding; otherwise the split has been settled.
 */
@Entity(
    tableName = "splits",
    foreignKeys = [ForeignKey(
        entity = Transaction::class, parentColumns = ["id"], childColumns = ["txnId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("txnId"), Index("person"), Index("settledAt")]
)
/**
 * Deleting the parent transaction deletes its splits too. An id of 0 lets Room assign one on
 * insert.
 */
data class Split(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val txnId: Long,
    val person: String,
    val sharePaise: Long,
    val settledAt: Long? = null,
)
