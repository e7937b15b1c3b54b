/*
 * Shows the lock screen and passes it the activity's unlock as the callback.
 */
package com.zalrovik.spendtracker

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zalrovik.spendtracker.ui.LockScreen

@Composable
fun AnimatedVisibilityScope.LockScreenSlot(activity: MainActivity) {
    // Keyed on activity, so recompositions reuse one callback reference until the activity
    // instance changes.
    val onUnlock = remember(activity) { activity::unlock }
    LockScreen(onUnlock)
}
