package com.zalrovik.spendtracker.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val Light = lightColorScheme(
    primary = Color(0xFF1F6F5C),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCDEBE1),
    onPrimaryContainer = Color(0xFF00201A),
    secondaryContainer = Color(0xFFE6EEEA),
    background = Color(0xFFEEF1EE),
    surface = Color(0xFFEEF1EE),
    surfaceContainer = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF2F4F2),
    surfaceContainerHigh = Color(0xFFECEFEC),
    surfaceContainerHighest = Color(0xFFE4E8E5),
    surfaceVariant = Color(0xFFDDE5E0),
    outlineVariant = Color(0xFFD5DDD8),
    error = Color(0xFFB3261E),
)

private val Dark = darkColorScheme(
    primary = Color(0xFF8DD5BF),
    onPrimary = Color(0xFF00382D),
    primaryContainer = Color(0xFF0F5144),
    onPrimaryContainer = Color(0xFFCDEBE1),
    secondaryContainer = Color(0xFF26302D),
    background = Color(0xFF111413),
    surface = Color(0xFF111413),
    surfaceContainer = Color(0xFF1B1F1D),
    surfaceContainerLow = Color(0xFF161A18),
    surfaceContainerHigh = Color(0xFF232825),
    surfaceContainerHighest = Color(0xFF2B312E),
    surfaceVariant = Color(0xFF2B312E),
    outlineVariant = Color(0xFF353C38),
)

/** Give every text style tabular figures, so amounts column-align. */
private val TabularTypography =
    Typography().let { base ->
        fun TextStyle.tnum() = copy(fontFeatureSettings = "tnum")
        // Every style is listed explicitly. A Typography slot left out here would keep
        // proportional figures.
        base.copy(
            displayLarge = base.displayLarge.tnum(),
            displayMedium = base.displayMedium.tnum(),
            displaySmall = base.displaySmall.tnum(),
            headlineLarge = base.headlineLarge.tnum(),
            headlineMedium = base.headlineMedium.tnum(),
            headlineSmall = base.headlineSmall.tnum(),
            titleLarge = base.titleLarge.tnum(),
            titleMedium = base.titleMedium.tnum(),
            titleSmall = base.titleSmall.tnum(),
            bodyLarge = base.bodyLarge.tnum(),
            bodyMedium = base.bodyMedium.tnum(),
            bodySmall = base.bodySmall.tnum(),
            labelLarge = base.labelLarge.tnum(),
            labelMedium = base.labelMedium.tnum(),
            labelSmall = base.labelSmall.tnum(),
        )
    }

/** App theme: dark or light scheme (following the system by default) with tabular figures. */
@Composable
fun SpendTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // The scheme is chosen purely from darkTheme. Semantic accents such as CreditGreen then choose
    // their shade from this scheme's background.
    MaterialTheme(
        colorScheme = if (darkTheme) Dark else Light,
        typography = TabularTypography,
        content = content,
    )
}

/** Brand gradient endpoints. */
val BrandGradientStart = Color(0xFF2A8A72)
val BrandGradientEnd = Color(0xFF0E4A3C)

/** Material's emphasized-decelerate curve: a fast start that settles gently. */
val easeOutEmphasized: Easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

// Brand accents.
val BrandMint = Color(0xFF9BF2CF)
val BrandCoral = Color(0xFFFF8A80)
val BrandAmber = Color(0xFFFFC86B)

/** True when the active scheme is light, so semantic colors can swap to their deeper,
 *  higher-contrast values for legibility on near-white surfaces. */
private val isLightTheme: Boolean
    /**
     * Luminance is used rather than the darkTheme flag, so this follows whatever scheme an
     * enclosing MaterialTheme actually provides. Both background colors here fall clearly on their
     * side of 0.5.
     */
    @Composable get() = MaterialTheme.colorScheme.background.luminance() > 0.5f

/** Money-in accent — a deeper green on light for contrast, a brighter green on dark. */
val CreditGreen: Color @Composable get() = Color(if (isLightTheme) 0xFF1E7A46 else 0xFF5BC88E)

/** Money-out accent — a deeper coral on light for legibility, the brand coral on dark. */
val SpendCoral: Color @Composable get() = if (isLightTheme) Color(0xFFD35A3E) else BrandCoral

/** Warning accent — a deeper amber on light for contrast, a brighter amber on dark. */
val WarnAmber: Color @Composable get() = Color(if (isLightTheme) 0xFF9A5B00 else 0xFFE09A1A)

/** Fixed per-category accent so the breakdowns are color-coded at a glance. */
fun categoryColor(category: String): Color = categoryColors[category] ?: Color(0xFF9E9E9E)

/**
 * Keys must match the stored category strings exactly, including "&". Any other value gets the
 * grey fallback color. This map has no entry for "Self transfer", although categoryEmojis does.
 */
private val categoryColors = mapOf(
    "Food" to Color(0xFFE76F51),
    "Groceries" to Color(0xFF7CB342),
    "Shopping" to Color(0xFF8E6CD9),
    "Travel" to Color(0xFF2A9D8F),
    "Fuel" to Color(0xFFB5838D),
    "Bills & Recharge" to Color(0xFFE9A23B),
    "Entertainment" to Color(0xFFD9488F),
    "Health" to Color(0xFF3B82C4),
    "Education" to Color(0xFF5C6BC0),
    "Subscriptions" to Color(0xFF7E57C2),
    "Loans & EMI" to Color(0xFFC0563F),
    "Investments" to Color(0xFF00897B),
    "Rent" to Color(0xFF8D6E63),
    "Cash" to Color(0xFF6D8B74),
    "Transfers" to Color(0xFF78909C),
    "Income" to Color(0xFF2E8B57),
)

/**
 * This is an en-IN currency format, which gives the lakh/crore grouping used in "₹1,59,350.40".
 * The format is shared across calls, but NumberFormat is not thread-safe, so it must only be used
 * from one thread at a time.
 */
private val inr: NumberFormat =
    NumberFormat.getCurrencyInstance(Locale.forLanguageTag("en-IN")).apply {
        // This caps the output at two fractional digits. The ".00" removal in formatRupees relies
        // on the format emitting exactly two zero digits for whole-rupee amounts.
        maximumFractionDigits = 2
    }

/**
 * Format a paise amount as ₹ with Indian grouping — exact, e.g. "₹1,59,350.40".
 * When amount privacy is on and [maskable] is set, the real magnitude is replaced
 * with a fixed mask. Pass [maskable] = false where the number must be shown.
 */
fun formatRupees(paise: Long, maskable: Boolean = true): String {
    // The mask is a fixed string, so the hidden text never leaks the number of digits.
    if (maskable && AmountMask.hidden) return AmountMask.MASKED
    // The value is converted through a Double before formatting. Two decimals are exact for
    // typical paise amounts, but Long values beyond 2^53 would lose precision.
    val s = inr.format(paise / 100.0)
    // Removes ".00" only when the paise are an exact multiple of 100. So 15935000 gives
    // "₹1,59,350", while 15935040 keeps "₹1,59,350.40". A negative amount with no paise also
    // matches, because -100 % 100 is 0.
    return if (paise % 100 == 0L) s.removeSuffix(".00") else s
}

/**
 * Format as a whole-rupee ₹ value, rounded to the nearest rupee — e.g. "₹1,59,343".
 * Exact amounts are shown by [formatRupees].
 */
fun formatRupeesShort(paise: Long, maskable: Boolean = true): String =
    // Round to the nearest rupee in paise so formatRupees drops the ".00" decimals.
    formatRupees(Math.round(paise / 100.0) * 100L, maskable)

/**
 * These formatters have no explicit locale, so the day and month names follow the device's default
 * locale when they are created.
 */
private val dayFmt = DateTimeFormatter.ofPattern("EEE, d MMM")
private val timeFmt = DateTimeFormatter.ofPattern("h:mm a")
private val fullFmt = DateTimeFormatter.ofPattern("EEEE, d MMM yyyy · h:mm a")

fun formatDay(ts: Long): String =
    Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()).format(dayFmt)

fun formatTime(ts: Long): String =
    Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()).format(timeFmt)

/** Full date + day-of-week + time. */
fun formatDateTime(ts: Long): String =
    Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()).format(fullFmt)

private val dayYearFmt = DateTimeFormatter.ofPattern("EEE, d MMM yyyy")

/** "Today" / "Yesterday" / a short date — for grouping transactions in the feed. */
fun relativeDay(ts: Long): String {
    // The timestamp is converted with the system default zone, so the same ts can land on a
    // different day when the device zone changes.
    val date = Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()).toLocalDate()
    val today = LocalDate.now()
    // today is read from LocalDate.now() on every call. A label computed before midnight is not
    // refreshed unless the caller recomposes.
    return when (date) {
        today -> "Today"
        today.minusDays(1) -> "Yesterday"
        else -> date.format(if (date.year == today.year) dayFmt else dayYearFmt)
    }
}

/** Emoji glyph for a category, or a generic card if it hasn't been classified. */
fun categoryEmoji(category: String): String = categoryEmojis[category] ?: "💳"

/**
 * A category that is missing here, or spelled differently, shows the generic card glyph.
 */
private val categoryEmojis = mapOf(
    "Food" to "🍔",
    "Groceries" to "🛒",
    "Shopping" to "🛍️",
    "Travel" to "🚕",
    "Fuel" to "⛽",
    "Bills & Recharge" to "💡",
    "Entertainment" to "🎬",
    "Health" to "💊",
    "Education" to "🎓",
    "Subscriptions" to "🧾",
    "Loans & EMI" to "🏦",
    "Investments" to "📈",
    "Rent" to "🏠",
    "Cash" to "💵",
    "Transfers" to "👤",
    "Self transfer" to "🔁",
    "Income" to "💰",
)

/**
 * Turn a stored source value into the name of the bank/app it came from —
 * "VM-HDFCBK" → "HDFC Bank", "JD-SBIUPI" → "SBI". Unknown DLT senders fall back to
 * their short code, other values are kept as they are. Handles combined "A + B" sources.
 */
fun sourceLabel(sourceApp: String): String =
    sourceApp.split(" + ").map { part ->
        val short = dltSender.find(part.trim())?.groupValues?.get(1)
        // Values that are not DLT senders, such as app names, pass through trimmed. After mapping,
        // distinct() collapses "VM-HDFCBK + AD-HDFCBK" into a single "HDFC Bank".
        if (short != null) {
            // The first code contained in the sender wins, so the order of bankCodes matters.
            // "BOB" and "BARB" both map to Bank of Baroda. A sender that matches no code is shown
            // as its raw short code.
            bankCodes.firstOrNull { short.contains(it.first) }?.second ?: short
        } else part.trim()
    }.distinct().joinToString(" · ")

// An Indian DLT sender id: "<2-letter header>-<sender>[-<suffix>]" → capture the sender
// ("VK-AXISBK" → AXISBK, "JM-SBIUPI-E" → SBIUPI).
private val dltSender = Regex("""^[A-Z]{2}-([A-Z0-9]+)(?:-[A-Z])?$""")

// Ordered bank-code list: the first entry whose code the sender contains wins.
private val bankCodes = listOf(
    "HDFC" to "HDFC Bank",
    "SBI" to "SBI",
    "ICICI" to "ICICI Bank",
    "AXIS" to "Axis Bank",
    "KOTAK" to "Kotak",
    "BOB" to "Bank of Baroda",
    "BARB" to "Bank of Baroda",
    "JIOPBS" to "Jio Payments Bank",
    "JUSPAY" to "Amazon Pay",
    "AIRTEL" to "Airtel Payments Bank",
    "PNB" to "PNB",
    "CANBNK" to "Canara Bank",
    "UNION" to "Union Bank",
    "IDFC" to "IDFC First",
    "INDUS" to "IndusInd",
    "YESB" to "Yes Bank",
    "PAYTM" to "Paytm",
    "LNTFIN" to "L&T Finance",
)
