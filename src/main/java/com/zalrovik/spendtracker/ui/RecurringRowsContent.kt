package com.zalrovik.spendtracker.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zalrovik.spendtracker.insights.RecurringPayment

/**
 * Clickable [RecurringRow]s for the first five recurring payments. A click opens the payment list
 * for that merchant over all time.
 */
internal fun recurringRowsContent(
    recurring: List<RecurringPayment>,
    listQuery: MutableState<PaymentQuery?>,
): @Composable () -> Unit = {
    recurring.take(5).forEach { payment ->
        val onClick = remember(payment) {
            {
                // The query spans 0 to Long.MAX_VALUE, so the list shows this merchant's payments
                // from every period, not just the current one.
                listQuery.value = PaymentQuery(
                    title = payment.merchant,
                    from = 0L,
                    to = Long.MAX_VALUE,
                    merchant = payment.merchant,
                )
            }
        }
        // Keyed on payment, the lambda is rebuilt only when that row's payment changes, so
        // RecurringRow gets a stable callback across recompositions.
        RecurringRow(payment, onClick)
    }
}
