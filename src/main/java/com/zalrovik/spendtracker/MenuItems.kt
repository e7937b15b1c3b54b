/*
 * Fills the main overflow menu with five entries that switch the shared page state to a sub-page
 * and two that open system file pickers for CSV export and import. Every entry first sets menuOpen
 * to false, so the dropdown closes before the new page shows or the picker opens. Each click
 * lambda is remembered against the page state or its launcher, so recomposing the menu does not
 * rebuild it. The divider keeps page navigation apart from the file actions below it.
 */
package com.zalrovik.spendtracker

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import java.time.LocalDate

@Composable
internal fun ColumnScope.MenuItems(
    page: MutableState<MainActivity.Page>,
    menuOpen: MutableState<Boolean>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    DropdownMenuItem(
        text = { Text("Sort payments") },
        onClick = remember(page) {
            {
                menuOpen.value = false
                page.value = MainActivity.Page.SORT
            }
        }
    )
    DropdownMenuItem(
        text = { Text("Budgets") },
        onClick = remember(page) {
            {
                menuOpen.value = false
                page.value = MainActivity.Page.BUDGETS
            }
        }
    )
    DropdownMenuItem(
        text = { Text("Split expenses") },
        onClick = remember(page) {
            {
                menuOpen.value = false
                page.value = MainActivity.Page.SPLITS
            }
        }
    )
    DropdownMenuItem(
        text = { Text("Month in review") },
        onClick = remember(page) {
            {
                menuOpen.value = false
                page.value = MainActivity.Page.WRAPPED
            }
        }
    )
    DropdownMenuItem(
        text = { Text("Settings") },
        onClick = remember(page) {
            {
                menuOpen.value = false
                page.value = MainActivity.Page.SETTINGS
            }
        }
    )
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text("Export CSV") },
        onClick = remember(exportLauncher) {
            {
                menuOpen.value = false
                // The suggested name ends in the current date in ISO form, giving for example
                // spend-tracker-YYYY-MM-DD.csv.
                exportLauncher.launch("spend-tracker-${LocalDate.now()}.csv")
            }
        }
    )
    DropdownMenuItem(
        text = { Text("Import CSV") },
        onClick = remember(importLauncher) {
            {
                menuOpen.value = false
                // Accepting generic binary as well as any text type lets the picker offer CSV
                // files that a storage provider does not label as text.
                importLauncher.launch(arrayOf("text/*", "application/octet-stream"))
            }
        }
    )
}
