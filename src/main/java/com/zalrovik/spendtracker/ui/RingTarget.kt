/*
 * Bundles a limit with a pace value that may be absent.
 */
package com.zalrovik.spendtracker.ui

data class RingTarget(val limit: Long, val pace: Float?)
