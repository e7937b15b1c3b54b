package com.zalrovik.spendtracker

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LockTimerTest {
    @Test
    fun coldStartAndLongAbsencesNeedAnUnlockShortOnesDoNot() {
        val timer = LockTimer(graceMs = 30_000)
        assertTrue(timer.needsUnlock(1_000))
        timer.onReturned(1_000)
        assertTrue(timer.needsUnlock(1_000))

        timer.onUnlocked()
        assertFalse(timer.needsUnlock(2_000))
        timer.onLeft(10_000)
        timer.onReturned(40_000)
        assertFalse(timer.needsUnlock(40_000))

        timer.onLeft(50_000)
        timer.onReturned(80_001)
        assertTrue(timer.needsUnlock(80_001))
        // Still locked later, even without another absence, until the next unlock.
        assertTrue(timer.needsUnlock(80_002))
        timer.onUnlocked()
        assertFalse(timer.needsUnlock(90_000))
    }
}
