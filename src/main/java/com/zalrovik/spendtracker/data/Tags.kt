package com.zalrovik.spendtracker.data

/**
 * Helpers for the comma-separated tag string (e.g. "work,vacation").
 */
object Tags {

    /** Parses a stored tag string into a clean, de-duplicated (case-insensitive) list. */
    fun parse(raw: String?): List<String> =
        raw.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }

    /** Joins tags back into the stored comma-separated string, or null if empty. */
    fun join(tags: List<String>): String? =
        parse(tags.joinToString(",")).joinToString(",").ifEmpty { null }
}
