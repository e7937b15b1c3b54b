package com.zalrovik.spendtracker.parser

/**
 * Payment-app notifications. Two filters: reject anything that looks like a
 * non-payment before anything else, and only accept a notification if it has
 * both an amount-shaped string AND a recognized payment verb.
 */
object NotificationParser {

    // package name -> display name of the apps whose notifications are parsed
    val supportedApps = mapOf(
        "com.google.android.apps.nbu.paisa.user" to "Google Pay",
        "com.phonepe.app" to "PhonePe",
        "net.one97.paytm" to "Paytm",
        "in.org.npci.upiapp" to "BHIM",
        "in.amazon.mShop.android.shopping" to "Amazon Pay",
        "com.dreamplug.androidapp" to "CRED",
        "money.super.payments" to "super.money",
        "com.mobikwik_new" to "MobiKwik",
        "com.freecharge.android" to "Freecharge",
        "com.csam.icici.bank.imobile" to "iMobile",
        "com.snapwork.hdfc" to "HDFC Bank",
        "com.sbi.lotusintouch" to "YONO SBI",
        "com.axis.mobile" to "Axis Mobile",
        "com.msf.kbank.mobile" to "Kotak"
    )

    // non-payment noise: accept/request prompts, reminders, offers, status updates
    private val ignore = Regex(
        """\b(request(?:ed|s)?|reminder|offer|cashback|reward|scratch|failed|declined|pending|due|recharge now|expir\w*|win|bill is|autopay set|collect)\b""",
        RegexOption.IGNORE_CASE
    )
    private val credit = Regex("""\b(received|sent you|credited|refund(?:ed)?|added to)\b""", RegexOption.IGNORE_CASE)
    private val debit = Regex("""\b(paid|sent|payment (?:of|to)|debited|transferred|spent)\b""", RegexOption.IGNORE_CASE)
    // "Priya Sharma sent you ₹2,000": the sender's name comes first
    private val senderFirst = Regex("""^([^.:!]+?)\s+(?:has\s+)?sent\s+you\b""", RegexOption.IGNORE_CASE)
    fun parse(packageName: String, title: String?, text: String?, timestamp: Long): ParsedTxn? {
        val appName = supportedApps[packageName] ?: return null
        val body = listOfNotNull(title, text).joinToString(". ")
            .replace(Regex("[\\s\\u00A0\\u200B-\\u200F\\u202A-\\u202E\\u2060-\\u2069\\uFEFF]+"), " ").trim()
        if (body.isEmpty() || ignore.containsMatchIn(body)) return null

        val type = ParseUtils.earliest(body, TxnType.CREDIT to credit, TxnType.DEBIT to debit) ?: return null

        val paise = ParseUtils.findAmountPaise(body) ?: return null // amount required, per the filter rule above
        val party = if (type == TxnType.DEBIT) ParseUtils.findParty(body, listOf("to", "at")) else senderFirst.find(body)?.groupValues?.get(1)?.trim()
            ?: ParseUtils.findParty(body, listOf("from", "by"))

        return ParsedTxn(paise, type, party, null, ParseUtils.findRef(body), timestamp, TxnSource.NOTIFICATION, appName, body)
    }
}
