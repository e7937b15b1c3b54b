package com.zalrovik.spendtracker.insights

import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.parser.Categorizer
import com.zalrovik.spendtracker.parser.TxnType
import java.time.Instant
import java.time.ZoneId

/**
 * Flags a debit as unusual: much bigger than usual for its merchant, large to a new payee, or
 * large in the small hours.
 */
object UnusualPayments {

    /** Late-night payments are only flagged at or above this. */
    private const val LATE_NIGHT_PAISE = 200_000L // ₹2,000

    /** Hours 0 to 4, inclusive. */
    private val LATE_HOURS = 0..4

    /** A first payment to a new payee is only worth flagging above this. */
    private const val NEW_PAYEE_PAISE = 500_000L // ₹5,000

    /** A payment must be at least this, and this much above the median, to count as big for its merchant. */
    private const val MIN_BIG_PAISE = 100_000L // ₹1,000

    /**
     * Checks [new] against the earlier debits in [history]; returns null if nothing stands out.
     */
    fun check(
        new: Transaction,
        history: List<Transaction>,
        zone: ZoneId = ZoneId.systemDefault()
    ): Unusual? {
        // Only debits are checked.
        if (new.type != TxnType.DEBIT) return null
        // Self transfers are skipped.
        if (new.category == "Self transfer") return null

        val key = Categorizer.merchantKey(new.merchant)
        // Only strictly earlier debits count, so a payment at the same millisecond is not history,
        // and new itself is excluded by id even if history holds it.
        val before = history.filter {
            it.id != new.id &&
                it.timestamp < new.timestamp &&
                it.type == TxnType.DEBIT &&
                it.category != "Self transfer"
        }

        // Without a merchant key, neither merchant check runs and only the late-night rule can
        // flag.
        if (key != null) {
            val sameMerchant = before.filter {
                Categorizer.merchantKey(it.merchant) == key
            }
            val amounts = sameMerchant.map { it.amountPaise }.sorted()

            // At least three earlier payments are needed for a median.
            if (amounts.size >= 3) {
                // For an even count this takes the upper middle: amounts 100, 200, 300, 400 give
                // 300.
                val median = amounts[amounts.size / 2]
                val bigEnough = new.amountPaise >= MIN_BIG_PAISE
                // With a median of ₹400, a ₹1,200 payment is three times it but only ₹800 above,
                // so it fails farAbove.
                val wayUp = new.amountPaise >= median * 3
                val farAbove = new.amountPaise - median >= MIN_BIG_PAISE
                if (bigEnough && wayUp && farAbove) {
                    return Unusual.BigForMerchant(
                        typicalPaise = median,
                        times = (new.amountPaise / median.coerceAtLeast(1)).toInt()
                    )
                }
            } else if (amounts.isEmpty() && new.amountPaise >= NEW_PAYEE_PAISE) {
                return Unusual.LargeToNewPayee
            }
        }

        // The hour is read in zone, so the same payment may or may not fall in the late hours.
        val hour = Instant.ofEpochMilli(new.timestamp).atZone(zone).hour
        if (hour in LATE_HOURS && new.amountPaise >= LATE_NIGHT_PAISE) {
            return Unusual.LateNight(hour)
        }

        return null
    }
}
