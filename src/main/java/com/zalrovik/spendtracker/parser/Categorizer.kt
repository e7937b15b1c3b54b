package com.zalrovik.spendtracker.parser

import com.zalrovik.spendtracker.data.Transaction

object Categorizer {

    const val TRANSFERS = "Transfers"
    const val SELF = "Self transfer"
    const val CASH = "Cash"
    const val INCOME = "Income"
    const val OTHER = "Other"

    private val rules: List<Pair<String, List<String>>> = listOf(
        "Food" to listOf(
            "swiggy", "zomato", "eatsure", "domino", "pizza", "mcdonald", "kfc", "burger",
            "starbucks", "cafe", "restaurant", "hotel", "chai", "bakery", "bekery", "dhaba",
            "biryani", "haldiram", "tea", "latte", "icecream", "ice cream", "sweet", "pohe",
            "momos", "chicken", "chiken", "bhelpuri", "bhellpuri", "wadewale", "misal", "vadapav"
        ),
        "Groceries" to listOf(
            "blinkit", "zepto", "instamart", "bigbasket", "dmart", "jiomart", "grofers",
            "kirana", "reliance fresh", "more retail", "nature", "milk", "dairy", "vegetable",
            "dudh", "supermart", "star bazaar"
        ),
        "Shopping" to listOf(
            "amazon", "flipkart", "myntra", "ajio", "meesho", "nykaa", "tata cliq", "croma",
            "reliance digital", "decathlon", "ikea", "lifestyle", "westside", "zara", "h&m", "zudio"
        ),
        "Travel" to listOf(
            "uber", "ola", "rapido", "irctc", "redbus", "makemytrip", "goibibo", "indigo",
            "air india", "metro", "cleartrip", "ixigo", "fastag", "yatra", "railway", "airport"
        ),
        "Fuel" to listOf("petrol", "fuel", "hpcl", "bpcl", "indian oil", "iocl", "shell", "nayara"),
        "Bills & Recharge" to listOf(
            "airtel", "jio", "vodafone", "vi prepaid", "bsnl", "electricity", "mseb", "mahadiscom",
            "bescom", "tata power", "adani", "gas", "broadband", "act fibernet", "recharge",
            "dth", "tatasky", "bill"
        ),
        "Entertainment" to listOf(
            "netflix", "hotstar", "prime video", "spotify", "bookmyshow", "pvr", "inox", "youtube",
            "sonyliv", "zee5", "steam", "playstation", "district"
        ),
        "Subscriptions" to listOf(
            "anthropic", "claude", "openai", "chatgpt", "google one", "google play", "apple.com",
            "icloud", "microsoft", "github", "notion", "canva", "adobe", "linkedin", "zoom.us"
        ),
        "Health" to listOf(
            "pharma", "medical", "chemist", "apollo", "1mg", "netmeds", "pharmeasy", "hospital",
            "clinic", "diagnostic", "lab", "medplus"
        ),
        "Education" to listOf("udemy", "coursera", "byju", "unacademy", "school", "college", "university", "fees"),
        "Loans & EMI" to listOf(
            "l&tfinance", "l&t finance", "landt", "bajaj fin", "hdb fin", "tvs credit",
            "home credit", "muthoot", "loan", "emi", "lending"
        ),
        "Investments" to listOf(
            "zerodha", "groww", "upstox", "mutual fund", "sip", "indmoney", "kuvera", "coin",
            "mfautopay", "kfintech", "iccl", "bsestar"
        ),
        "Rent" to listOf("rent", "nobroker", "housing", "maintenance", "society")
    )

    /**
     * Rule categories come first in their declared order, followed by the fixed non-rule
     * categories.
     */
    val all: List<String> = rules.map { it.first } + listOf(CASH, TRANSFERS, SELF, INCOME, OTHER)

    private val personVpa = Regex(
        "^(\\d{10}|[a-z]+[._]?[a-z]*\\d{0,4})@(ybl|ibl|axl|okaxis|okhdfcbank|okicici|oksbi|paytm|apl|upi)$"
    )

    // Credit-card bill payments: the underlying spends are counted on the
    // card, so these are categorised as Self transfer.
    private val cardBill = Regex(
        "(credit card|\\bcc\\b)[^.]{0,30}\\b(bill|dues)\\b" +
            "|\\b(bill|dues)\\b[^.]{0,30}(credit card|\\bcc\\b)" +
            "|\\btowards\\b[^.]{0,40}(credit card|\\bcc\\b)",
        RegexOption.IGNORE_CASE,
    )

    // ATM cash withdrawals, categorised as Cash.
    private val cashWithdrawal = Regex(
        "\\bwithdrawn\\b.{0,60}?\\b(card|atm)\\b|\\b(atm|cash)\\s+(withdrawal|wdl)\\b",
        RegexOption.IGNORE_CASE,
    )

    // Card-spend wording ("spent"/"purchase"/"using"/"used") vetoes a
    // card-bill match.
    private val cardSpend = Regex("\\b(spent|purchase|using|used)\\b", RegexOption.IGNORE_CASE)

    // A real person's name: 2-4 words of letters only. Digits, "&", dots or
    // any business word are treated as business, never transfer.
    private val personName = Regex("^[A-Za-z]+(?: [A-Za-z]+){1,3}$")

    private val businessWords = setOf(
        "ltd", "limited", "pvt", "private", "llp", "store", "stores", "mart", "enterprise",
        "enterprises", "trader", "traders", "trading", "services", "solutions", "agency",
        "agencies", "hotel", "cafe", "restaurant", "medical", "pharma", "bank", "finance",
        "payment", "payments", "india", "technologies", "tech", "food", "foods", "super",
        "bazaar", "shop", "shope", "shoppe", "centre", "center", "co", "university", "school",
        "college", "sweets", "auto", "corner", "motors", "garage", "general", "provision",
        "provisions", "jewellers", "jewelers", "electrical", "electricals", "hardware",
        "mobile", "mobiles", "collection", "emporium", "works", "industries", "trust",
        "ministries", "bhandar", "kendra", "seva", "studio", "salon", "br", "branch", "agro",
        "movies", "stall", "hub", "king", "fund", "welfare", "mahila", "sahakari"
    )

    // A leading "M/S" marks a business.
    private val messrs = Regex("^m\\s*/?\\s*s\\b", RegexOption.IGNORE_CASE)

    // Bank-style personal handles such as name@okaxis.
    private val personalHandle = Regex("^[a-z][a-z0-9._-]*@ok(axis|hdfcbank|icici|sbi)$")

    private val reversal = Regex("\\b(revers\\w*|refund\\w*)\\b", RegexOption.IGNORE_CASE)

    /** Whole-message check. */
    fun isCardBillPayment(type: TxnType, rawText: String): Boolean =
        type == TxnType.DEBIT && cardBill.containsMatchIn(rawText) &&
            !cardSpend.containsMatchIn(rawText)

    fun categorize(
        type: TxnType,
        merchant: String?,
        rawText: String,
        ownPayees: Collection<String> = emptyList(),
    ): String {
        // The order of these checks matters. Credits are always Income before any other test, and
        // card-bill wording wins over ATM wording and over own-payee matches.
        if (type == TxnType.CREDIT) return INCOME
        if (isCardBillPayment(type, rawText)) return SELF
        if (cashWithdrawal.containsMatchIn(rawText)) return CASH
        // Payments to your own other accounts are not spending.
        if (isOwnPayee(merchant, ownPayees)) return SELF
        // Keys are lowercase, so the merchant is lowercased before matching. Rules are tried in
        // list order and the first category with any matching key wins, so earlier categories take
        // precedence when keys overlap.
        val m = merchant?.lowercase()?.let { name ->
            rules.firstOrNull { (_, keys) -> keys.any { keyMatches(it, name) } }?.first
        }
        if (m != null) return m
        return if (looksLikePerson(merchant)) TRANSFERS else OTHER
    }

    // Short keys (up to 4 chars) match whole words only; longer keys match
    // at the start of a word.
    private fun keyMatches(key: String, haystack: String): Boolean {
        val k = key.trim()
        val kw = Regex.escape(k)
        // Escaping makes "h&m", "apple.com" and "zoom.us" match literally. With the 4-char cutoff,
        // "ola" will not match inside "cola" and "tea" will not match "team", while "swiggy" still
        // matches "swiggyinstamart".
        val pat = if (k.length <= 4) "\\b$kw\\b" else "\\b$kw"
        return Regex(pat).containsMatchIn(haystack)
    }

    /** True when the merchant is a named person, not a business. */
    fun looksLikePerson(merchant: String?): Boolean {
        val m = merchant?.trim() ?: return false
        if (m.contains('@')) {
            val local = m.lowercase()
            // A VPA counts as a person only when its local part fits one of the two handle
            // patterns; any other '@' merchant is never a person, and the name checks below are
            // skipped.
            return personVpa.matches(local) || personalHandle.matches(local)
        }
        // The name shape is tested before the M/S check, so "M/S Sharma" already fails here on the
        // '/' and only "MS Sharma"-style forms reach the next line.
        if (!personName.matches(m)) return false
        if (messrs.containsMatchIn(m)) return false
        val words = m.lowercase().split(' ')
        if (words.any { it in businessWords }) return false
        // Truncated business words: the last word may be a business word
        // cut mid-way.
        val last = words.last()
        // Only last words of 4 or more letters are checked, so "Sharma Tra" is not caught, but
        // "Sharma Trad" counts as business because it is a prefix of "traders".
        if (last.length >= 4 && businessWords.any { it.length > last.length && it.startsWith(last) }) return false
        return true
    }

    /**
     * Personal payees worth remembering from self-transfer txns. Payees of
     * reversed or refunded UPIs are dropped.
     */
    fun ownPayees(selfRows: List<Transaction>): List<String> {
        // A refund anywhere in a group poisons its UPI reference, so every row sharing that
        // reference is dropped, including the original debit.
        val reversed = selfRows.filter { it.upiRef != null && reversal.containsMatchIn(it.rawText) }
            .mapNotNull { it.upiRef }.toSet()
        return selfRows
            .filter { it.upiRef !in reversed && looksLikePerson(it.merchant) }
            .mapNotNull { it.merchant }
            .distinct()
    }

    /**
     * Is this merchant one of `ownPayees`? For VPAs the check is
     * “same provider + user-part prefix” in either direction, since handles
     * can arrive truncated or suffixed with digits. Providers must be
     * identical. Plain names compare on their letters only.
     */
    fun isOwnPayee(merchant: String?, ownPayees: Collection<String>): Boolean {
        if (merchant == null || ownPayees.isEmpty()) return false
        val own = vpaParts(merchant)
        if (own == null) {
            // Plain-name payee: match it against own payees that aren't VPAs.
            val key = merchantKey(merchant) ?: return false
            // Plain names only compare with non-VPA payees; "Ravi Kumar" and "ravi.kumar" share
            // the key "ravikumar".
            return ownPayees.any { !it.contains('@') && merchantKey(it) == key }
        }
        return ownPayees.any { p ->
            val c = vpaParts(p) ?: return@any false
            // Both prefix directions are accepted, so "ravi@ybl" matches "ravi123@ybl" and the
            // reverse. A single-letter user part would match every handle on the same provider.
            c.second == own.second &&
                (c.first.startsWith(own.first) || own.first.startsWith(c.first))
        }
    }

    private fun vpaParts(vpa: String): Pair<String, String>? {
        val v = vpa.trim().lowercase()
        val at = v.indexOf('@')
        // The '*' and space checks reject masked or free-text values, which then fall back to
        // plain-name matching. The '@' position rules out an empty user or provider.
        if (at <= 0 || at == v.length - 1 || '*' in v || ' ' in v) return null
        // A trailing "-<digits>" on the user part is stripped, so "ravi-2@ybl" compares as "ravi".
        val user = v.substring(0, at).replace(Regex("-\\d+$"), "")
        return user to v.substring(at + 1)
    }

    /** Lowercase alnum+'@' core for near-identity matching; null if too short. */
    fun merchantKey(merchant: String?): String? {
        val k = merchant?.lowercase()?.replace(Regex("[^a-z0-9@]"), "") ?: return null
        // Keys shorter than 2 characters return null, so one letter never makes two merchants look
        // identical.
        return k.takeIf { it.length >= 2 }
    }
}
