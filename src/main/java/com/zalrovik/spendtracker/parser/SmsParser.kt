/*
 * Turns one SMS into a ParsedTxn, or null when it is not a bank transaction alert. parse rejects
 * the message by sender first, then by body filters, then when it has no bank keyword. It then
 * lets ParseUtils.earliest pick debit or credit and requires an amount. Party, account and
 * reference come from UPI info first, then from fallback lookups.
 */
package com.zalrovik.spendtracker.parser

object SmsParser {

    private val ignore = Regex(
        "\\b(otp|one time password|verification code|will be debited|will be credited|to be credited|will be refunded|is due|due on|due date|minimum amount|requested|request|collect|failed|declined|unsuccessful|pre-approved|apply now|offer|emi of|has been registered|mandate|will be processed|ensure sufficient|penal|voucher|claim|unlock|congrat\\w*|lifetime free|get card|beneficiary)\\b",
        RegexOption.IGNORE_CASE
    )

    // "Received Rs.X towards your credit card ending XXXX" = repayment, not income
    private val cardBillAck = Regex("\\breceived\\b[^.]{0,40}\\btowards\\b[^.]{0,30}\\b(credit card|card (account|ending)|cc)\\b", RegexOption.IGNORE_CASE)

    // DLT promotional sender id suffix
    private val promoSender = Regex("-P$", RegexOption.IGNORE_CASE)

    private val bankContext = Regex(
        "\\b(a/?c|acct|account|card|upi|vpa|bank|imps|neft|rtgs|atm|wallet)\\b", RegexOption.IGNORE_CASE
    )
    private val debit = Regex(
        "\\b(debited|spent|paid|sent|withdrawn|purchase|transferred|dr)\\b", RegexOption.IGNORE_CASE
    )
    private val credit = Regex(
        "\\b(credited|received|deposited|refund(?:ed)?|credit alert|cr)\\b", RegexOption.IGNORE_CASE
    )
    private val account = Regex(
        "(?:a/?c|acct|account|card)\\s*(?:no\\.?)?\\s*(?:ending\\s*(?:with|in)?\\s*)?[xX*.\\s]*(\\d{3,6})\\b",
        RegexOption.IGNORE_CASE
    )
    private val apayWallet = Regex("\\bapay wallet\\b", RegexOption.IGNORE_CASE)
    private val phoneSender = Regex("^\\+?\\d{10,13}$")

    fun parse(sender: String, body: String, timestamp: Long): ParsedTxn? {
        // Collapsing whitespace lets multi-word patterns such as "one time password" match even
        // across line breaks.
        val text = body.replace(Regex("\\s+"), " ").trim()
        // Messages from plain phone numbers or DLT promotional senders are
        // never treated as bank transaction alerts.
        val trimmedSender = sender.trim()
        if (phoneSender.matches(trimmedSender) || promoSender.containsMatchIn(trimmedSender)) return null
        // Rejects OTPs, future or pending debits, offers and the like, so "Rs.500 will be debited
        // from A/c" returns null despite its amount.
        if (ignore.containsMatchIn(text) || cardBillAck.containsMatchIn(text)) return null
        if (!bankContext.containsMatchIn(text)) return null
        val type = ParseUtils.earliest(text, TxnType.DEBIT to debit, TxnType.CREDIT to credit) ?: return null
        val paise = ParseUtils.findAmountPaise(text) ?: return null

        val upi = ParseUtils.findUpiInfo(text)
        // A debit's counterparty follows "to" or "at", and a credit's follows "from" or "by".
        val keys = if (type == TxnType.DEBIT) listOf("to", "at", "towards", "trf to") else listOf("from", "by")
        // The UPI party wins, then a keyword lookup, then findInfoParty, and last a fixed name for
        // wallet messages.
        val party = upi?.second
            ?: ParseUtils.findParty(text, keys)
            ?: ParseUtils.findInfoParty(text)
            ?: (if (apayWallet.containsMatchIn(text)) "Amazon Pay" else null)
        // "A/c XX12345" captures "12345" and keeps "2345", while a three-digit match stays as it
        // is.
        val acct = account.find(text)?.groupValues?.get(1)?.takeLast(4)
        val ref = upi?.first ?: ParseUtils.findRef(text)

        // Stores the raw body, not the collapsed text.
        return ParsedTxn(paise, type, party, acct, ref, timestamp, TxnSource.SMS, trimmedSender, body)
    }
}
