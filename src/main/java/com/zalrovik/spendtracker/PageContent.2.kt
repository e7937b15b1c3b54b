package com.zalrovik.spendtracker

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zalrovik.spendtracker.data.AppSettings
import com.zalrovik.spendtracker.data.Split
import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.ui.TxnActions

/**
 * Shows the screen for the active page and tab, animating between them.
 */
@Composable internal fun PageContent(
    padding: PaddingValues,
    page: MutableState<MainActivity.Page>, tab: MutableIntState,
    txns: List<Transaction>,
    setCategory: (Transaction, String) -> Unit,
    context: Context,
    notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    actions: TxnActions,
    activity: MainActivity,
    introPlayed: MutableState<Boolean>,
    smsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    budgets: State<Map<String, Long>>,
    splits: State<List<Split>>,
    settings: State<AppSettings.Values>,
    smsGranted: MutableState<Boolean>,
    notifEnabled: MutableState<Boolean>,
    dailyLimit: State<Long>,
) {
    // Pairing page and tab makes a change to either one a new target, so switching tabs within a
    // page animates as well as switching pages.
    val state = page.value to tab.intValue
    // The offset is a tenth of the width, e.g. 40 px on a 400 px wide layout, and the fade-in
    // waits 60 ms so the 120 ms fade-out is half done first.
    AnimatedContent(
        targetState = state,
        transitionSpec = { // slides in from the right when opening another page or a later tab,
            // from the left when returning to main or to the same or an earlier tab.
            val goingDeeper = when {
                // A page change counts as deeper unless it lands on MAIN; a tab change within the
                // same page is deeper only when the index grows.
                targetState.first != initialState.first -> targetState.first != MainActivity.Page.MAIN
                else -> targetState.second > initialState.second
            }
            ((fadeIn(tween(220, delayMillis = 60)) +
                slideInHorizontally(tween(280)) { w -> if (goingDeeper) w / 10 else -w / 10 }) togetherWith
                fadeOut(tween(120)))
        },
        label = "page",
    ) { s ->
        PageBody(
            s, padding, txns, setCategory, context, notifPermLauncher, actions, page,
            activity, introPlayed, smsLauncher, budgets, splits, settings, smsGranted,
            notifEnabled, dailyLimit,
        )
    }
}
