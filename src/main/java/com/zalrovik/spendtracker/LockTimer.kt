package com.zalrovik.spendtracker

/**
 * Decides when the app lock asks again. All times are SystemClock.elapsedRealtime() values.
 * A cold start needs an unlock; a return within [graceMs] of leaving does not.
 */
class LockTimer(private val graceMs: Long = GRACE_MS) {
    private var unlocked = false
    private var leftAt: Long? = null

    fun onLeft(now: Long) {
        leftAt = now
    }

    /** Forgets the last unlock once the app has been away longer than the grace period. */
    fun onReturned(now: Long) {
        if (awayTooLong(now)) unlocked = false
    }

    fun needsUnlock(now: Long): Boolean = !unlocked || awayTooLong(now)

    fun onUnlocked() {
        unlocked = true
        leftAt = null
    }

    private fun awayTooLong(now: Long) = leftAt?.let { now - it > graceMs } ?: false

    companion object {
        const val GRACE_MS = 30_000L

        /** One timer for the process, so a recreated activity keeps the last unlock. */
        val shared = LockTimer()
    }
}
