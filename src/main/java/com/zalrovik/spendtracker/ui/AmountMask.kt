package com.zalrovik.spendtracker.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Session-only "hide amounts" flag, defaulting to shown.
 * Pure presentation state — no persistence involved.
 */
object AmountMask {
    /**
     * Backed by Compose state, so any composable reading it recomposes when it toggles.
     */
    var hidden by mutableStateOf(false)

    const val MASKED = "₹••••"
}
