package com.zalrovik.spendtracker.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A learned category for a merchant, from the user's corrections.
 */
@Entity(tableName = "merchant_category")
data class MerchantCategory(@PrimaryKey val merchantKey: String, val category: String)
