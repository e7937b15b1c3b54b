/*
 * Pairs each period's display label with a phrase for the previous period.
 */
package com.zalrovik.spendtracker.ui

enum class Period(val label: String, val noun: String) {
    TODAY("Today", "yesterday"),
    WEEK("Week", "last week"),
    MONTH("Month", "last month"),
}
