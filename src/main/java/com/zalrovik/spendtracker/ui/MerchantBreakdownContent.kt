/*
 * Builds a composable lambda that draws one BreakdownRow per merchant group, in the order given.
 * Each bar's length is the merchant's share of spentTotal. A click writes a merchant PaymentQuery
 * into the shared listQuery state.
 */
package com.zalrovik.spendtracker.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zalrovik.spendtracker.data.Transaction

/** Per-merchant breakdown rows; a click opens the merchant's payments since the period start. */
internal fun merchantBreakdownContent(
    byMerchant: List<Map.Entry<String, List<Transaction>>>,
    spentTotal: Long,
    growth: Animatable<Float, *>,
    periodStart: Long,
    listQuery: MutableState<PaymentQuery?>,
): @Composable () -> Unit = {
    byMerchant.forEach { (merchant, txs) ->
        val total = txs.sumOf { it.amountPaise }
        // first() throws on an empty group, so each entry needs at least one transaction; a
        // merchant whose payments span categories shows only the first one's category.
        val cat = txs.first().category
        // Dividing by spentTotal.coerceAtLeast(1L) avoids division by zero, e.g. a 2500 total out
        // of 10000 gives a fraction of 0.25, and out of 0 gives 2500.
        BreakdownRow(
            category = cat,
            label = merchant,
            sub = "${txs.size} " + (if (txs.size == 1) "payment" else "payments") + " \u00b7 " + cat,
            totalPaise = total,
            fraction = total.toFloat() / spentTotal.coerceAtLeast(1L),
            enter = growth::value,
            onClick = remember(merchant, periodStart) {
                {
                    // The to bound of Long.MAX_VALUE leaves the range open to the present.
                    listQuery.value = PaymentQuery(
                        title = merchant,
                        from = periodStart,
                        to = Long.MAX_VALUE,
                        merchant = merchant,
                    )
                }
            },
            merchant = merchant,
        )
    }
}
