/*
 * Picks the top-bar title from the current page; on the main page it follows the selected tab
 * instead.
 */
package com.zalrovik.spendtracker

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable
internal fun PageTitle(page: MutableState<MainActivity.Page>, tab: MutableIntState) {
    Text(
        when (page.value) {
            MainActivity.Page.SORT -> "Sort payments"
            MainActivity.Page.BUDGETS -> "Budgets"
            MainActivity.Page.SETTINGS -> "Settings"
            MainActivity.Page.SPLITS -> "Split expenses"
            MainActivity.Page.WRAPPED -> "Month in review"
            // Only tab 0 shows the app name; any other index, such as 1, shows Payments.
            MainActivity.Page.MAIN -> if (tab.intValue == 0) "Spend Tracker" else "Payments"
        }
    )
}
