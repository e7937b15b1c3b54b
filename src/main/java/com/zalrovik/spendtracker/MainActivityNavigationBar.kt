/*
 * Draws a two-item bottom bar for the main page; each item reads and writes the tab index passed
 * in, so selection and clicks share one state.
 */
package com.zalrovik.spendtracker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Bottom navigation bar: switches between the two tabs, only on the main page
internal class MainActivityNavigationBar(
    private val page: MutableState<MainActivity.Page>,
    private val tab: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // Off the main page nothing is emitted, so the bar takes no space.
        if (page.value == MainActivity.Page.MAIN) {
            NavigationBar { navigationItems() }
        }
    }

    @Composable
    private fun RowScope.navigationItems() {
        // Index 0 is Home; the click writes the same value the selection tests.
        NavigationBarItem(
            selected = tab.intValue == 0,
            onClick = { tab.intValue = 0 },
            icon = { Icon(Icons.Default.Home, contentDescription = "Home") },
            label = { Text("Home") }
        )
        // Index 1 is Calendar; any other index leaves neither item selected.
        NavigationBarItem(
            selected = tab.intValue == 1,
            onClick = { tab.intValue = 1 },
            icon = { Icon(Icons.Default.CalendarMonth, contentDescription = "Calendar") },
            label = { Text("Calendar") }
        )
    }
}
