package com.zalrovik.spendtracker.ui

import com.zalrovik.spendtracker.data.Transaction

/**
 * A time range plus optional category/merchant filters.
 */
data class PaymentQuery(
    val title: String,
    val from: Long,
    val to: Long,
    val category: String? = null,
    val merchant: String? = null
) {
    /** True when the range spans more than one day. */
    val multiDay: Boolean get() = (to - from) > 86_400_000L

    /**
     * Half-open range: a timestamp equal to from matches, one equal to to does not. A null
     * category or merchant places no constraint on that field.
     */
    fun matches(t: Transaction): Boolean =
        t.timestamp in from until to &&
            (category == null || t.category == category) &&
            (merchant == null || t.merchant == merchant)
}
