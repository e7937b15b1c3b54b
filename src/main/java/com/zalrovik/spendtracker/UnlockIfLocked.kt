/*
 * Calls unlock only when the activity reports itself locked.
 */
package com.zalrovik.spendtracker

internal suspend fun unlockIfLocked(activity: MainActivity) {
        if (activity.locked) activity.unlock()
}
