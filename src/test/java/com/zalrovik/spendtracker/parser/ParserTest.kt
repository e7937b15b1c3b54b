/*
 * Unit tests for SmsParser and NotificationParser on three bank message formats and on payment-app
 * notifications. They check amount in paise, direction, payee, reference and account tail, and the
 * messages that must give null. Timestamps are 0 because no asserted field depends on them.
 */
package com.zalrovik.spendtracker.parser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ParserTest {
    private val hdfc = "Rs.250.00 debited from A/c XX1234 on 12-12-26 to VPA swiggy@icici (UPI Ref No 634512345678). Not you? Call 18002586161"
    private val sbi = "Dear Customer, your A/c XX5678 is credited with INR 1,500.00 on 12-12-26 by UPI from RAVI KUMAR. UPI Ref 512345678901"
    /**
     * Holds two rupee figures, the spend and then the available balance; the reference follows
     * "UPI:".
     */
    private val icici = "ICICI Bank Acct XX9012 debited for Rs 1,299.50 on 11-Dec-26; AMAZON PAY credited. UPI:634500001111. Call 18002662 for dispute. Avl Bal Rs 10,000.00"

    private fun sms(sender: String, body: String) = SmsParser.parse(sender, body, 0L)
    private fun notif(pkg: String, title: String, text: String? = null) = NotificationParser.parse(pkg, title, text, 0L)

    @Test fun amountAndBalance() {
        // "Rs.250.00", with no space after the label, is 25000 paise.
        sms("VM-HDFCBK", hdfc)!!.run { assertEquals(25000L, amountPaise); assertEquals(TxnType.DEBIT, type) }
        // The thousands comma in "1,500.00" is dropped, giving 150000 paise.
        sms("JD-SBIUPI", sbi)!!.run { assertEquals(150000L, amountPaise); assertEquals(TxnType.CREDIT, type) }
        // the available balance after the spend is not the amount
        sms("AX-ICICIB", icici)!!.run { assertEquals(129950L, amountPaise); assertEquals(TxnType.DEBIT, type) }
        // a sentence-ending dot after the figure is not part of it
        assertEquals(50000L, sms("VM-HDFCBK", "A/c XX1234 debited by Rs 500.")!!.amountPaise)
    }

    @Test fun partyAndItsCleanUp() {
        // "VPA" label dropped; the payee then categorises
        val t = sms("VM-HDFCBK", hdfc)!!
        assertEquals("swiggy@icici", t.merchant)
        // The payee handle is enough for Categorizer to choose Food.
        assertEquals("Food", Categorizer.categorize(t.type, t.merchant, t.rawText))
        // "by UPI" is a channel, not the payer
        assertEquals("RAVI KUMAR", sms("JD-SBIUPI", sbi)!!.merchant)
        // an honorific's dot does not end the name
        assertEquals("RAMESH KUMAR", sms("VM-HDFCBK", "Sent Rs.100.00 from A/c x1234 To Mr. RAMESH KUMAR On 12/12/26")!!.merchant)
        // UPI info field: ref and party, masked tail trimmed
        sms("AX-ICICIB", "Acct XX9012 debited with Rs 80.00 UPI/P2M/634511112222/ZEPTO XX7788/ICICI")!!.run {
            assertEquals("ZEPTO", merchant); assertEquals("634511112222", upiRef)
        }
    }

    @Test fun reference() {
        // Three reference labels: "UPI Ref No", "UPI Ref" and "UPI:".
        assertEquals("634512345678", sms("VM-HDFCBK", hdfc)!!.upiRef)
        assertEquals("512345678901", sms("JD-SBIUPI", sbi)!!.upiRef)
        assertEquals("634500001111", sms("AX-ICICIB", icici)!!.upiRef)
    }

    @Test fun account() {
        // The last four digits follow "XX", whether after "A/c" or "Acct".
        assertEquals("1234", sms("VM-HDFCBK", hdfc)!!.accountLast4)
        assertEquals("5678", sms("JD-SBIUPI", sbi)!!.accountLast4)
        assertEquals("9012", sms("AX-ICICIB", icici)!!.accountLast4)
    }

    @Test fun ignoredMessages() {
        // An OTP mentions an amount but is not a payment.
        assertNull(sms("VM-HDFCBK", "Your OTP for payment of Rs 500 is 123456"))
        // A phone-number sender is not a bank, whatever the text says.
        assertNull(sms("+919812345678", "I paid Rs 200 to the bank"))
        // A payment request is not a payment.
        assertNull(notif("com.phonepe.app", "Payment request of ₹500 from Ankit"))
        // The title that parses from a payment app gives null from an unknown package.
        assertNull(notif("com.example.chat", "Paid ₹120 to Ramesh Tea Stall"))
    }

    @Test fun notificationSenderFirst() {
        notif("com.phonepe.app", "Paid ₹120 to Ramesh Tea Stall", "Paid from your account")!!.run {
            assertEquals(12000L, amountPaise); assertEquals(TxnType.DEBIT, type); assertEquals("Ramesh Tea Stall", merchant)
        }
        // invisible direction marks around the name are cleaned away
        notif("com.google.android.apps.nbu.paisa.user", "\u2068Priya Sharma\u2069 sent you ₹2,000")!!.run {
            assertEquals(200000L, amountPaise); assertEquals(TxnType.CREDIT, type); assertEquals("Priya Sharma", merchant)
            assertEquals("Google Pay", sourceApp)
        }
    }
}
