/*
 * Chooses and draws one full screen of the app from a page value and a tab index, and slides and
 * fades between screens whenever either changes. The top-level composable pairs the page with the
 * tab and feeds that pair to AnimatedContent. For each target, AnimatedContent builds a
 * PageContent object holding all screen inputs and invokes it. The screens read shared state
 * objects, and their callbacks write back to those states, to the stored settings, budgets and
 * daily limit, or to permission launchers.
 */
package com.zalrovik.spendtracker

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zalrovik.spendtracker.data.AppSettings
import com.zalrovik.spendtracker.data.Budgets
import com.zalrovik.spendtracker.data.DailyLimit
import com.zalrovik.spendtracker.data.Split
import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.ui.BudgetsScreen
import com.zalrovik.spendtracker.ui.HomeScreen
import com.zalrovik.spendtracker.ui.SettingsScreen
import com.zalrovik.spendtracker.ui.SortScreen
import com.zalrovik.spendtracker.ui.SplitsScreen
import com.zalrovik.spendtracker.ui.TransactionsScreen
import com.zalrovik.spendtracker.ui.TxnActions
import com.zalrovik.spendtracker.ui.WrappedScreen

/**
 * Renders the screen for the current [MainActivity.Page]; on the main
 * page the tab index picks between home and the transaction list.
 */
internal class PageContent(
    private val padding: PaddingValues,
    private val txns: List<Transaction>,
    private val setCategory: (Transaction, String) -> Unit,
    private val context: Context,
    private val notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val actions: TxnActions,
    private val pageState: MutableState<MainActivity.Page>,
    private val activity: MainActivity,
    private val introPlayedState: MutableState<Boolean>,
    private val smsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val budgetsState: State<Map<String, Long>?>,
    private val splitsState: State<List<Split>>,
    private val settingsState: State<AppSettings.Values?>,
    private val smsGrantedState: MutableState<Boolean>,
    private val notifEnabledState: MutableState<Boolean>,
    private val dailyLimitState: State<Long>,
) {
    /**
     * Picks the screen from the animated target pair rather than from pageState, so a screen on
     * its way out keeps drawing its own page while it fades.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, target: Pair<MainActivity.Page, Int>) {
        // Every screen gets the same padding, so all of them sit inside the same insets.
        val mod = Modifier.padding(padding)

        // Each non-main page ignores the tab index. Any page not listed, MAIN included, falls to
        // the tab switch at the end.
        when (target.first) {
            MainActivity.Page.SORT -> SortScreen(
                txns = txns,
                onSetCategory = setCategory,
                modifier = mod,
            )
            // A null budgets map is shown as empty. A limit of zero or below is still saved
            // through Budgets.set, but it does not trigger the permission prompt.
            MainActivity.Page.BUDGETS -> BudgetsScreen(
                txns = txns,
                budgets = budgetsState.value ?: emptyMap(),
                onSetBudget = remember(context, notifPermLauncher) {
                    { cat: String, limit: Long ->
                        Budgets.set(context, cat, limit)
                        // A positive budget asks for notification permission.
                        if (limit > 0L) askNotificationPermission(context, notifPermLauncher)
                    }
                },
                modifier = mod,
            )
            MainActivity.Page.SPLITS -> SplitsScreen(
                txns = txns,
                splits = splitsState.value,
                actions = actions,
                modifier = mod,
            )
            // Going back to MAIN leaves the tab index alone, so the user returns to whichever tab
            // was last shown.
            MainActivity.Page.WRAPPED -> WrappedScreen(
                txns = txns,
                onDone = remember(pageState) {
                    { pageState.value = MainActivity.Page.MAIN }
                },
                modifier = mod,
            )
            MainActivity.Page.SETTINGS -> {
                // While the settings state is null, the screen shows the defaults from
                // AppSettings.Values() instead.
                val s = settingsState.value ?: AppSettings.Values()
                SettingsScreen(
                    s = s,
                    versionName = BuildConfigVersion.name(context),
                    onAppLockChange = remember(activity) {
                        { on: Boolean -> activity.setAppLock(on) }
                    },
                    onHideAmountsChange = remember(context) {
                        { on: Boolean ->
                            AppSettings.update(context) {
                                // Each settings callback changes only its own field through copy,
                                // so the other fields keep the values that update passes in.
                                it.copy(hideAmounts = on)
                            }
                        }
                    },
                    onNotifChange = remember(context, notifPermLauncher) {
                        { on: Boolean ->
                            AppSettings.update(context) {
                                // Turning alerts on saves the setting first and then asks for
                                // permission. Turning them off only saves.
                                it.copy(unusualAlerts = on)
                            }
                            if (on) askNotificationPermission(context, notifPermLauncher)
                        }
                    },
                    onThemeChange = remember(context) {
                        { mode: AppSettings.ThemeMode ->
                            AppSettings.update(context) {
                                // Stores the chosen ThemeMode as it is. This callback does nothing
                                // more.
                                it.copy(theme = mode)
                            }
                        }
                    },
                    modifier = mod,
                )
            }
            else -> when (target.second) {
                // Tab 0 is home, and every other tab index shows the transaction list. hideAmounts
                // is false while settings are null, because null == true is false. The remember
                // keys keep each callback as the same object across recompositions until a key
                // changes.
                0 -> HomeScreen(
                    txns = txns,
                    introPlayed = introPlayedState.value,
                    onIntroDone = remember(introPlayedState) {
                        { introPlayedState.value = true }
                    },
                    hideAmounts = settingsState.value?.hideAmounts == true,
                    onToggleHideAmounts = remember(context) {
                        {
                            AppSettings.update(context) {
                                // The flip is worked out from the value update hands in, not from
                                // the hideAmounts shown on screen.
                                it.copy(hideAmounts = !it.hideAmounts)
                            }
                        }
                    },
                    budgets = budgetsState.value ?: emptyMap(),
                    onOpenSort = remember(pageState) {
                        { pageState.value = MainActivity.Page.SORT }
                    },
                    smsGranted = smsGrantedState.value,
                    notifEnabled = notifEnabledState.value,
                    onRequestSms = remember(smsLauncher) {
                        {
                            // Asks for both SMS permissions in one request. The launcher reports
                            // the outcome as a map from permission name to granted.
                            smsLauncher.launch(arrayOf(
                                Manifest.permission.READ_SMS,
                                Manifest.permission.RECEIVE_SMS,
                            ))
                        }
                    },
                    onOpenNotifSettings = remember(context) {
                        {
                            // Opens the system notification-listener settings page. Nothing in
                            // this lambda updates notifEnabledState.
                            context.startActivity(
                                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                            )
                        }
                    },
                    dailyLimit = dailyLimitState.value,
                    onSetDailyLimit = remember(context, notifPermLauncher) {
                        { v: Long ->
                            DailyLimit.setLimit(context, v)
                            // Same permission prompt as for budgets.
                            if (v > 0L) askNotificationPermission(context, notifPermLauncher)
                        }
                    },
                    splits = splitsState.value,
                    actions = actions,
                    onOpenSplits = remember(pageState) {
                        { pageState.value = MainActivity.Page.SPLITS }
                    },
                    modifier = mod,
                )
                else -> TransactionsScreen(
                    txns = txns,
                    splits = splitsState.value,
                    actions = actions,
                    modifier = mod,
                )
            }
        }
    }
}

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
    budgets: State<Map<String, Long>?>,
    splits: State<List<Split>>,
    settings: State<AppSettings.Values?>,
    smsGranted: MutableState<Boolean>,
    notifEnabled: MutableState<Boolean>,
    dailyLimit: State<Long>,
) {
    // Any change to either the page or the tab gives a new pair, and with it a new animated
    // transition. A tab change on a non-main page animates too, even though that screen looks the
    // same.
    val state = page.value to tab.intValue
    // Each time content is drawn, a new PageContent is built with the same inputs and called with
    // s, the pair for that slot.
    AnimatedContent(
        targetState = state,
        transitionSpec = { // slides in from the right when opening another page or a later tab,
            // from the left when returning to main or to the same or an earlier tab.
            val goingDeeper = when {
                // Going between different pages counts as deeper unless the target is MAIN. For
                // example, MAIN to SETTINGS is deeper, SETTINGS to MAIN is not, and SORT to
                // BUDGETS is deeper. On the same page, only a higher tab index counts, so tab 0 to
                // 1 is deeper and 1 to 0 is not. For a 1080 px wide screen, the new content starts
                // 108 px to the right when deeper, or 108 px to the left otherwise, and slides in
                // over 280 ms. It fades in from 60 ms to 280 ms while the old content fades out
                // within the first 120 ms.
                targetState.first != initialState.first -> targetState.first != MainActivity.Page.MAIN
                else -> targetState.second > initialState.second
            }
            ((fadeIn(tween(220, delayMillis = 60)) +
                slideInHorizontally(tween(280)) { w -> if (goingDeeper) w / 10 else -w / 10 }) togetherWith
                fadeOut(tween(120)))
        },
        label = "page",
    ) { s ->
        PageContent(
            padding, txns, setCategory, context, notifPermLauncher, actions, page,
            activity, introPlayed, smsLauncher, budgets, splits, settings, smsGranted,
            notifEnabled, dailyLimit,
        )(this, s)
    }
}
