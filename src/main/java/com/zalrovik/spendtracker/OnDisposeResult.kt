package com.zalrovik.spendtracker

import androidx.compose.runtime.DisposableEffectResult

// Nothing to release when the effect leaves the composition.
internal fun OnDisposeResult(): DisposableEffectResult = object : DisposableEffectResult {
    // Empty on purpose: disposal has no listener or resource to remove.
    override fun dispose() {
    }
}
