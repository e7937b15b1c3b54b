/*
 * Bundles one page's emoji, three text fields and its color list.
 */
package com.zalrovik.spendtracker.ui

import androidx.compose.ui.graphics.Color

internal data class StoryPage(
    val emoji: String,
    val kicker: String,
    val headline: String,
    val detail: String,
    val colors: List<Color>
)
