/*
 * Builds a swipeable monthly spending recap from a list of transactions. WrappedScreen asks
 * Wrapped for the month and its WrapStats, pagesFor turns those stats into an ordered list of
 * StoryPage cards, and a HorizontalPager shows each card on a gradient background. When the stats
 * come back null, only a centred message is shown. Inside a card, the text blocks arrive through
 * Entrance, each one delayed by its index, and only the pager's current page has content. The last
 * card has a button that calls onDone, and a row of pills under the pager tracks the current page.
 */
package com.zalrovik.spendtracker.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.insights.WrapStats
import com.zalrovik.spendtracker.insights.Wrapped
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * A month recap shown as full-screen story pages.
 */

private val palettes: List<List<Color>> = listOf(
    listOf(BrandGradientStart, BrandGradientEnd),
    listOf(Color(0xFFE76F51), Color(0xFF8C2F1C)),
    listOf(Color(0xFF5C6BC0), Color(0xFF26306E)),
    listOf(Color(0xFFD81B60), Color(0xFF6D0F33)),
    listOf(Color(0xFF00897B), Color(0xFF004D45)),
    listOf(Color(0xFFEF6C00), Color(0xFF7A3500)),
    listOf(Color(0xFF8E24AA), Color(0xFF45105A)),
    listOf(BrandGradientStart, BrandGradientEnd),
)

/**
 * Always adds five pages (intro, top category, biggest payment, weekday, wrap) and up to three
 * optional ones (top merchant, most visited, savings rate), giving five to eight. Each page kind
 * uses a fixed palette slot, so a page keeps its colours when the optional pages before it are
 * dropped.
 */
private fun pagesFor(w: WrapStats, isCurrentMonth: Boolean): List<StoryPage> {
    // Month and weekday names use a fixed English locale, whatever the device locale is.
    val monthName = w.month.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
    // Integer arithmetic truncates the percentage: 1,234 of 5,000 gives 123400 / 5000 = 24. The
    // coerceAtLeast(1) keeps a zero spend total from dividing by zero.
    val topPct = (w.topCategoryPaise * 100 / w.spentPaise.coerceAtLeast(1)).toInt()
    val pages = mutableListOf<StoryPage>()

    // For the month still in progress the heading reads "so far" rather than "in review".
    pages += StoryPage(
        "✨", if (isCurrentMonth) "$monthName so far" else "$monthName in review",
        formatRupeesShort(w.spentPaise), "spent across ${w.payments} payments", palettes[0],
    )
    pages += StoryPage(
        categoryEmoji(w.topCategory), "Most of it went on", w.topCategory,
        "${formatRupeesShort(w.topCategoryPaise)} · $topPct% of your spending", palettes[1],
    )
    if (w.topMerchant != null) {
        pages += StoryPage(
            "🏆", "Your number one place", w.topMerchant,
            "${formatRupeesShort(w.topMerchantPaise)} this month", palettes[2],
        )
    }
    if (w.mostVisited != null) {
        pages += StoryPage(
            "🔁", "Your regular", w.mostVisited, "You paid them ${w.visits} times", palettes[3],
        )
    }
    // The detail line falls back to the category when the biggest payment has no merchant.
    pages += StoryPage(
        "💥", "Biggest single payment", formatRupeesShort(w.biggest.amountPaise),
        "${w.biggest.merchant ?: w.biggest.category} · ${formatDay(w.biggest.timestamp)}", palettes[4],
    )
    // The "s" makes the weekday plural, as in "Fridays".
    pages += StoryPage(
        "📅", "Your priciest day of the week",
        w.priciestWeekday.getDisplayName(TextStyle.FULL, Locale.ENGLISH) + "s",
        "${formatRupeesShort(w.priciestWeekdayPaise)} spent on them", palettes[5],
    )
    // With a null rate this page is left out. A negative rate is shown by its size plus "over", so
    // -12 becomes "12% over".
    w.savingsRate?.let { rate ->
        pages += if (rate >= 0) {
            StoryPage("🐷", "You kept", "$rate%", "of the money that came in", palettes[6])
        } else {
            StoryPage("📉", "Heads up", "${-rate}% over", "you spent more than came in", palettes[6])
        }
    }
    pages += StoryPage(
        "👋", "That's a wrap", "See you next month",
        "Keep tracking, it all adds up", palettes[7],
    )
    return pages
}

@Composable
fun WrappedScreen(
    txns: List<Transaction>,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The month is remembered with no keys, so it stays fixed for as long as this composition
    // lives, even past midnight. The stats are recomputed only when a different txns list is
    // passed in.
    val month = remember { Wrapped.monthFor(LocalDate.now()) }
    val stats = remember(txns) { Wrapped.compute(txns, month) }

    // This returns before any pager state is created, so the rest of the screen runs only with
    // non-null stats.
    if (stats == null) {
        Box(modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
            Text(
                "Not enough payments yet for a recap. Check back after a few days of spending.",
                textAlign = TextAlign.Center,
            )
        }
        return
    }

    val isCurrentMonth = month == YearMonth.now()
    // The pages are rebuilt only when stats changes. A change in isCurrentMonth alone does not
    // rebuild them.
    val pages = remember(stats) { pagesFor(stats, isCurrentMonth) }
    // The page count is read through a lambda, so the pager follows the size of the remembered
    // list. That size runs from five to eight depending on the optional pages.
    val pager = rememberPagerState(pageCount = { pages.size })

    Column(
        modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The weight lets the pager fill the height left over after the pills and the hint text.
        HorizontalPager(
            state = pager,
            modifier = Modifier.weight(1f),
            pageSpacing = 12.dp,
        ) { index ->
            val page = pages[index]
            // Every page gets the same rounded card, with a linear gradient drawn from its two
            // palette colours.
            Box(
                Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(32.dp))
                    .background(Brush.linearGradient(page.colors)),
                contentAlignment = Alignment.Center,
            ) {
                // Only the current page animates in; off-screen pages stay blank.
                if (pager.currentPage == index) {
                    Column(
                        Modifier.padding(28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The indices 0 to 3 give delays of 0, 90, 180 and 270 ms. Because this
                        // Column enters composition only when the page becomes current, each
                        // Entrance starts hidden and replays its animation on every visit.
                        Entrance(0, true) { Text(page.emoji, fontSize = 56.sp) }
                        Spacer(Modifier.height(24.dp))
                        Entrance(1, true) {
                            Text(
                                page.kicker.uppercase(),
                                color = Color.White.copy(alpha = 0.8f),
                                style = MaterialTheme.typography.labelMedium,
                                textAlign = TextAlign.Center,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        Entrance(2, true) {
                            Text(
                                page.headline,
                                fontSize = 42.sp,
                                fontWeight = FontWeight.Black,
                                color = Color.White,
                                textAlign = TextAlign.Center,
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        Entrance(3, true) {
                            Text(
                                page.detail,
                                color = Color.White.copy(alpha = 0.85f),
                                style = MaterialTheme.typography.titleMedium,
                                textAlign = TextAlign.Center,
                            )
                        }
                        // Only the final page offers a way out. The button text takes the darker
                        // end colour of that page's gradient.
                        if (index == pages.lastIndex) {
                            Spacer(Modifier.height(32.dp))
                            Button(
                                onClick = onDone,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color.White,
                                    contentColor = page.colors.last(),
                                ),
                            ) { Text("Back to dashboard") }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // Progress pills.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Pills follow pages.indices, so their count always matches the pager. The current
            // pill widens from 8 dp to 20 dp, and RoundedCornerShape(50) rounds each pill at half
            // its height.
            for (i in pages.indices) {
                Box(
                    Modifier
                        .padding(horizontal = 3.dp)
                        .size(
                            width = if (i == pager.currentPage) 20.dp else 8.dp,
                            height = 8.dp,
                        )
                        .background(
                            if (i == pager.currentPage) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.surfaceContainerHighest,
                            RoundedCornerShape(50),
                        ),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Swipe for more",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Fades and slides [content] up into place once [visible]; a higher [index] starts later, so a
 * column of entrances arrives one after another.
 */
@Composable
internal fun Entrance(index: Int, visible: Boolean, content: @Composable () -> Unit) {
    // The state is remembered and starts as false, so the first frame shows nothing. Setting the
    // target in SideEffect after composition is what starts the enter transition.
    val state = remember { MutableTransitionState(false) }
    SideEffect { state.targetState = visible }
    // Each index step adds 90 ms, so index 3 starts at 270 ms and finishes at 690 ms (270 + 420).
    // The slide starts half the content's height below its final place. When visible turns false,
    // the content only fades out over 150 ms, with no slide.
    val delay = index * 90
    AnimatedVisibility(
        visibleState = state,
        enter = fadeIn(tween(420, delay, easeOutEmphasized)) +
            slideInVertically(tween(420, delay, easeOutEmphasized)) { it / 2 },
        exit = fadeOut(tween(150)),
    ) { content() }
}
