package com.zalrovik.spendtracker.parser

object ParseUtils {
    private val amountRegex = Regex(
        """(?:\u20B9|\b(?:rs|inr))\.?\s*:?\s*([0-9][0-9,]*(?:\.[0-9]{0,2})?)""",
        RegexOption.IGNORE_CASE
    )
    // balance/limit figures also look like amounts — skip amounts preceded
    // by these words when scanning for an actual payment/transfer amount
    private val notPaymentAmount = Regex(
        """(bal|balance|limit|avl|available)[^0-9]{0,12}$""",
        RegexOption.IGNORE_CASE
    )
    // fallback: a bare number that immediately follows
    // "debited by 150.00", "credited with 1200"
    private val bareAmount = Regex(
        """\b(?:debited|credited)\s+(?:by|for|with)\s+([0-9][0-9,]*(?:\.[0-9]{1,2})?)\b""",
        RegexOption.IGNORE_CASE
    )
    // stops party names from running into the next field: a following field
    // word, punctuation, sentence end, end of text or a date
    private val stopAhead =
        """(?=\s+(?:on|ref|refno|upi|via|using|for|avl|if|not|txn|thru|dated|at|of|with|is|has|was|from|by|utr|total|bal|dr|cr|call)\b|\s*[,;()|]|\.\s|\.?$|\s+\d{2}[-/])"""

    // candidates that are not a payee/payer: own account, masked numbers,
    // dates/times, channel words ("by UPI", "at ATM")
    private val skipCandidate = Regex(
        """^(?:your|you|self|my)\b|^[\W\d_x*]*$|^(?:upi|imps|neft|rtgs|net\s*banking|mobile\s*banking|transfer|cash|cheque|atm|card|a/?c|acct|account|wallet|customer|rs|inr|\u20B9)\b""",
        RegexOption.IGNORE_CASE
    )
    // leading labels before a name: "VPA x@y" (and any words before it), "UPI ID: ..."
    private val partyNoise = Regex(
        """^(?:(?:.*?\bvpa|upi\s*id|upi|beneficiary|payee|info)\b[\s.:\-]*)+""",
        RegexOption.IGNORE_CASE
    )

    // "Info: BIL*0012*AMAZON", "Info: SWIGGY" — the last segment names the party
    private val infoField = Regex(
        """\binfo\s*[:.\-]?\s*(?:[a-z0-9]+[*/])*([^*/]+?)""" + stopAhead,
        RegexOption.IGNORE_CASE
    )
    // "UPI/P2M/634512345678/SWIGGY/...": ref, then party
    private val upiInfo = Regex(
        """\bupi/(?:(?:p2[am]|cr|dr)/)?(\d{6,16})/([^/]+?)(?:(?=/)|""" + stopAhead + ")",
        RegexOption.IGNORE_CASE
    )

    fun findAmountPaise(text: String): Long? {
        // walk every candidate, not just the first: balance/limit figures
        // are skipped individually instead of voiding the whole message
        for (m in amountRegex.findAll(text)) {
            val before = text.substring(maxOf(0, m.range.first - 20), m.range.first)
            if (notPaymentAmount.containsMatchIn(before)) continue
            val n = m.groupValues[1].replace(",", "").trimEnd('.').toBigDecimalOrNull()
                ?.movePointRight(2)?.toLong()
            if (n != null && n > 0) return n
        }
        return bareAmount.find(text)?.groupValues?.get(1)
            ?.replace(",", "")?.toBigDecimalOrNull()
            ?.movePointRight(2)?.toLong()?.takeIf { it > 0 }
    }

    /**
     * Type of whichever regex matches EARLIEST in the text; on a tie the
     * first group wins. No hit → null.
     */
    fun earliest(text: String, vararg groups: Pair<TxnType, Regex>): TxnType? =
        groups.mapNotNull { (type, regex) -> regex.find(text)?.let { type to it.range.first } }
            .minByOrNull { it.second }?.first

    fun cleanParty(raw: String): String? {
        val s = raw.replace(partyNoise, "")
            .replace(Regex("""[\s\-/:]*(?:[x*]{2,}\d*|\d{6,})\s*$""", RegexOption.IGNORE_CASE), "")
            .trim().trimEnd('.', ',', '-', ':', ';', '/', '*').trim()
        return s.takeIf { it.length >= 2 && (it.contains('@') || !skipCandidate.containsMatchIn(it)) }
    }

    fun findParty(text: String, prepositions: List<String>): String? =
        Regex("""\b(?:""" + prepositions.joinToString("|") + """)\s+(?:(?:mr|mrs|ms|dr|shri|smt)\.\s*)?([^,;()|]{2,60}?)""" + stopAhead, RegexOption.IGNORE_CASE)
            .findAll(text).firstNotNullOfOrNull { cleanParty(it.groupValues[1]) }

    fun findInfoParty(text: String): String? {
        val m = infoField.find(text)?.groupValues?.get(1) ?: return null
        return cleanParty(m)
    }

    fun findUpiInfo(text: String): Pair<String, String?>? {
        val m = upiInfo.find(text) ?: return null
        return m.groupValues[1] to cleanParty(m.groupValues[2])
    }

    private val refRegex = Regex(
        """(?:ref(?:erence)?\.?\s*(?:no\.?|number|#|id)?|refno|rrn|utr|\bupi)[\s:.\-]*(\d{6,16})""",
        RegexOption.IGNORE_CASE
    )

    fun findRef(text: String): String? =
        refRegex.find(text)?.groupValues?.get(1)
}
