package com.zalrovik.spendtracker.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label inside the section card's action button. */
internal fun sectionCardTextContent(text: String): @Composable RowScope.() -> Unit = {
    Text(text)
}
