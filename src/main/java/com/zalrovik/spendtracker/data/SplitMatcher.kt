package com.zalrovik.spendtracker.data

import java.util.Locale
import kotlin.math.abs

/**
 * Decides when an incoming payment is someone settling back a split, matching
 * by payer name and amount.
 */
object SplitMatcher {

    /** Honorifics etc. that shouldn't count as part of a person's name. */
    private val titles = setOf("mr", "mrs", "ms", "miss", "dr", "prof", "shri", "smt", "sri")

    /** Amounts within this many paise (₹1) are treated as the same. */
    private const val TOLERANCE_PAISE = 100L

    /**
     * Everything after an '@' is dropped, so "ravi.k@bank" yields [ravi]. One-letter pieces such
     * as initials are discarded.
     */
    private fun tokens(s: String): List<String> =
        s.substringBefore('@').lowercase(Locale.ROOT)
            .split(Regex("[^a-z]+"))
            .filter { it.length >= 2 }

    /**
     * True if someone named [person] is the same as the credit's [payer] —
     * the first name token of [person] (ignoring titles) appears in [payer].
     */
    fun samePerson(person: String, payer: String?): Boolean {
        if (payer.isNullOrBlank()) return false
        val personTokens = tokens(person).filterNot { it in titles }
        // A name made only of titles or one-letter tokens never matches anyone.
        val firstName = personTokens.firstOrNull() ?: return false
        return tokens(payer).contains(firstName)
    }

    /**
     * The outstanding [Split]s that an incoming [credit] settles, or empty.
     *
     * A single split of ~equal amount wins. Failing that, all of one person's
     * splits are settled together if their shares add up to the credit.
     */
    fun settledBy(credit: Transaction, outstanding: List<Split>): List<Split> {
        val payerMatches = outstanding.filter { samePerson(it.person, credit.merchant) }
        val byPerson = payerMatches.groupBy { it.person.lowercase(Locale.ROOT) }
        for ((_, group) in byPerson) {
            // An exact single-split match is tried before the group sum, so a credit near one
            // share settles only that share. For example, with shares 500 and 300 paise, a credit
            // of 300 settles just the 300 split rather than neither.
            group.firstOrNull { abs(it.sharePaise - credit.amountPaise) <= TOLERANCE_PAISE }
                ?.let { return listOf(it) }
            // The group sum counts only when a person has two or more splits, and it must fall
            // within ₹1 of the credit. For example, shares 250 and 250 match a credit of 500.
            if (group.size > 1 &&
                abs(group.sumOf { it.sharePaise } - credit.amountPaise) <= TOLERANCE_PAISE
            ) return group
        }
        return emptyList()
    }
}
