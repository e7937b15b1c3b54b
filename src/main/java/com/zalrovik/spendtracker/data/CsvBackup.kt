/*
 * Converts transactions to CSV text with a fixed header and reads that text back into
 * transactions. write sorts rows by timestamp and quotes each field through escape. read strips a
 * byte-order mark and splits the text with parse. It then accepts either the 13-column or the
 * 11-column header and rebuilds each row by column position. The exact epoch millis travel in the
 * timestamp column, so the human-readable date column is never read back.
 */
package com.zalrovik.spendtracker.data

import com.zalrovik.spendtracker.parser.TxnSource
import com.zalrovik.spendtracker.parser.TxnType
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * CSV backup format, human-readable. Columns start with date,type,amount,merchant,category.
 * Extra columns keep the rest of the table recoverable (restore reads up to the full 13).
 */
object CsvBackup {

    /**
     * The column order fixes the indices that read uses, so inserting a column mid-list would
     * shift every later index.
     */
    val HEADER = listOf(
        "date", "type", "amount", "merchant", "category", "account", "upi_ref",
        "source", "source_app", "timestamp", "message", "note", "tags",
    )

    /** Pre-notes/tags backups — still restorable, newer columns take their defaults. */
    private val HEADER_V1 = HEADER.take(11)

    private val dateFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /**
     * BigDecimal.valueOf(paise, 2) turns 12345 into 123.45 and -5 into -0.05. Null optional fields
     * are written as empty strings.
     */
    fun write(txns: List<Transaction>, zone: ZoneId = ZoneId.systemDefault()): String = buildString {
        appendLine(HEADER.joinToString(","))
        txns.sortedBy { it.timestamp }.forEach { t ->
            append(
                listOf(
                    Instant.ofEpochMilli(t.timestamp).atZone(zone).format(dateFmt),
                    t.type.name,
                    BigDecimal.valueOf(t.amountPaise, 2).toPlainString(),
                    t.merchant ?: "",
                    t.category,
                    t.accountLast4 ?: "",
                    t.upiRef ?: "",
                    t.source.name,
                    t.sourceApp,
                    t.timestamp.toString(),
                    t.rawText,
                    t.note ?: "",
                    t.tags ?: "",
                ).joinToString(",") { escape(it) }
            )
            appendLine()
        }
    }

    /** Parses a backup back into transactions, including the original message text. */
    fun read(text: String): List<Transaction> {
        // Blank rows, such as a trailing empty line, are dropped here, so the header is the first
        // non-blank row.
        val rows = parse(text.removePrefix("\uFEFF"))
            .filter { row -> row.any { it.isNotEmpty() } }
        val header = rows.firstOrNull()
        require(header == HEADER || header == HEADER_V1) { "Not a Spend Tracker backup" }
        // Every data row must have exactly this width, 13 or 11. The error message counts the
        // header as row 1.
        val width = header!!.size
        return rows.drop(1).mapIndexed { i, fields ->
            require(fields.size == width) { "Row ${i + 2} has ${fields.size} columns, expected $width" }
            // BigDecimal("123.45").movePointRight(2) gives 12345. longValueExact throws if more
            // than two decimals remain, and valueOf throws on an unknown enum name, so one bad row
            // fails the whole restore.
            Transaction(
                amountPaise = BigDecimal(fields[2]).movePointRight(2).longValueExact(),
                type = TxnType.valueOf(fields[1]),
                merchant = fields[3].ifEmpty { null },
                accountLast4 = fields[5].ifEmpty { null },
                source = TxnSource.valueOf(fields[7]),
                sourceApp = fields[8],
                timestamp = fields[9].toLong(),
                upiRef = fields[6].ifEmpty { null },
                category = fields[4],
                rawText = fields[10],
                note = fields.getOrNull(11)?.ifEmpty { null },
                tags = fields.getOrNull(12)?.ifEmpty { null },
            )
        }
    }

    /**
     * Only fields containing a comma, quote or line break are quoted, with inner quotes doubled:
     * a"b,c becomes "a""b,c".
     */
    private fun escape(s: String): String =
        if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' })
            "\"" + s.replace("\"", "\"\"") + "\""
        else s

    /** RFC-4180-ish parser: quoted fields, embedded commas/newlines, "" escapes. */
    private fun parse(text: String): List<List<String>> {
        val rows = mutableListOf<MutableList<String>>()
        var row = mutableListOf<String>()
        val field = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // Inside quotes, a doubled quote is one literal quote, and this i++ plus the
                // loop's i++ skips both characters.
                inQuotes && c == '"' && i + 1 < text.length && text[i + 1] == '"' -> {
                    field.append('"'); i++
                }
                inQuotes && c == '"' -> inQuotes = false
                inQuotes -> field.append(c)
                c == '"' -> inQuotes = true
                c == ',' -> { row.add(field.toString()); field.clear() }
                // Outside quotes, CR, LF or CRLF ends a row, and CRLF is consumed as a single
                // break.
                c == '\n' || c == '\r' -> {
                    if (c == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++
                    row.add(field.toString()); field.clear()
                    rows.add(row); row = mutableListOf()
                }
                else -> field.append(c)
            }
            i++
        }
        // A final line without a trailing newline still becomes a row, while text that ends in a
        // newline adds nothing here.
        if (field.isNotEmpty() || row.isNotEmpty()) {
            row.add(field.toString()); rows.add(row)
        }
        return rows
    }
}
