package com.zalrovik.spendtracker.insights

/** Why a payment was flagged as unusual. */
sealed interface Unusual {
    /** Way above what you usually pay this merchant. [typicalPaise] is the median before this one. */
    data class BigForMerchant(val typicalPaise: Long, val times: Int) : Unusual

    /** A large payment to someone you have never paid before. */
    data object LargeToNewPayee : Unusual

    /** A large payment in the small hours. */
    data class LateNight(val hour: Int) : Unusual
}
