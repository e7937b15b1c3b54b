package com.zalrovik.spendtracker

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Top app bar: title and navigation icon follow the current page and tab; the data menu shows only on the main page
internal class MainActivityTopAppBar(
    private val page: MutableState<MainActivity.Page>,
    private val tab: MutableIntState,
    private val menuOpen: MutableState<Boolean>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { PageTitle(page, tab) },
            navigationIcon = { BackButton(page) },
            actions = { topBarActions() }
        )
    }

    @Composable
    private fun RowScope.topBarActions() {
        // The overflow button and its menu exist only on the main page, so on any other page the
        // bar shows just the title and navigation icon.
        if (page.value == MainActivity.Page.MAIN) {
            IconButton(onClick = { menuOpen.value = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "More")
            }
            // The menu's visibility is held in menuOpen, not local state; dismissing it
            // here and picking an item in the content both reset the same flag.
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                // The launchers are passed through so a menu item can start an export or import;
                // the Uri result is handled by whoever registered them.
                MenuItems(page, menuOpen, exportLauncher, importLauncher)
            }
        }
    }
}
