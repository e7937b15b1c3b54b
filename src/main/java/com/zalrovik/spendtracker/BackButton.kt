/*
 * Shows a back arrow only while a sub-page is open; tapping it returns to the main page.
 */
package com.zalrovik.spendtracker

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun BackButton(page: MutableState<MainActivity.Page>) {
    // Only sub-pages get a way back to the main page
    if (page.value != MainActivity.Page.MAIN) {
        // Writing MAIN here makes the condition above false, so the button disappears on the next
        // recomposition.
        IconButton(onClick = remember(page) { { page.value = MainActivity.Page.MAIN } }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
