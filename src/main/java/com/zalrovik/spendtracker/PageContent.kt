package com.zalrovik.spendtracker

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zalrovik.spendtracker.data.AppSettings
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
    private val pageState: androidx.compose.runtime.MutableState<MainActivity.Page>,
    private val activity: MainActivity,
    private val introPlayedState: androidx.compose.runtime.MutableState<Boolean>,
    private val smsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val budgetsState: androidx.compose.runtime.State<Map<String, Long>?>,
    private val splitsState: androidx.compose.runtime.State<List<com.zalrovik.spendtracker.data.Split>>,
    private val settingsState: androidx.compose.runtime.State<AppSettings.Values?>,
    private val smsGrantedState: androidx.compose.runtime.MutableState<Boolean>,
    private val notifEnabledState: androidx.compose.runtime.MutableState<Boolean>,
    private val dailyLimitState: androidx.compose.runtime.State<Long>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, target: Pair<MainActivity.Page, Int>) {
        // The tab index in target.second is read only for the main page; the other pages ignore
        // it.
        val page = target.first
        val mod = Modifier.padding(padding)

        when (page) {
            MainActivity.Page.SORT -> SortScreen(
                txns = txns,
                onSetCategory = setCategory,
                modifier = mod,
            )
            MainActivity.Page.BUDGETS -> BudgetsScreen(
                txns = txns,
                budgets = budgetsState.value ?: emptyMap(),
                onSetBudget = remember(context, notifPermLauncher) {
                    { cat: String, limit: Long ->
                        com.zalrovik.spendtracker.data.Budgets.set(context, cat, limit)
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
            MainActivity.Page.WRAPPED -> WrappedScreen(
                txns = txns,
                onBack = remember(pageState) {
                    { pageState.value = MainActivity.Page.MAIN }
                },
                modifier = mod,
            )
            MainActivity.Page.SETTINGS -> {
                // Settings may not have loaded yet (null); defaults are shown until the stored
                // values arrive, so the screen never waits on storage.
                val s = settingsState.value ?: AppSettings.Values()
                val versionName = BuildConfigVersion.name(context)
                SettingsScreen(
                    s = s,
                    versionName = versionName,
                    onAppLockChange = remember(activity) {
                        { on: Boolean -> activity.setAppLock(on) }
                    },
                    onHideAmountsChange = remember(context) {
                        { on: Boolean ->
                            com.zalrovik.spendtracker.data.AppSettings.update(context) {
                                it.copy(hideAmounts = on)
                            }
                        }
                    },
                    onNotifChange = remember(context, notifPermLauncher) {
                        { on: Boolean ->
                            com.zalrovik.spendtracker.data.AppSettings.update(context) {
                                // The preference is stored first, then permission is requested; if
                                // the user denies the prompt, the setting still reads enabled.
                                it.copy(notifEnabled = on)
                            }
                            // Turning notifications off never touches the permission, which stays
                            // granted at the system level.
                            if (on) askNotificationPermission(context, notifPermLauncher)
                        }
                    },
                    onThemeChange = remember(context) {
                        { mode: com.zalrovik.spendtracker.data.AppSettings.ThemeMode ->
                            com.zalrovik.spendtracker.data.AppSettings.update(context) {
                                it.copy(themeMode = mode)
                            }
                        }
                    },
                    modifier = mod,
                )
            }
            else -> when (target.second) {
                0 -> HomeScreen(
                    txns = txns,
                    introPlayed = !introPlayedState.value,
                    onIntroDone = remember(introPlayedState) {
                        { introPlayedState.value = true }
                    },
                    hideAmounts = settingsState.value?.hideAmounts == true,
                    onToggleHideAmounts = remember(context) {
                        {
                            com.zalrovik.spendtracker.data.AppSettings.update(context) {
                                // The toggle reads the stored value inside update rather than the
                                // hideAmounts captured here, so the callback stays correct even
                                // though remember keys it only on context.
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
                            // READ_SMS and RECEIVE_SMS are requested together in one launch so the
                            // user answers a single system prompt; the launcher's result map
                            // reports each separately.
                            smsLauncher.launch(arrayOf(
                                Manifest.permission.READ_SMS,
                                Manifest.permission.RECEIVE_SMS,
                            ))
                        }
                    },
                    onOpenNotifSettings = remember(context) {
                        {
                            // Notification listener access cannot be requested at runtime like a
                            // permission, so the user is sent to the system settings screen to
                            // grant it.
                            context.startActivity(
                                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                            )
                        }
                    },
                    dailyLimit = dailyLimitState.value,
                    onSetDailyLimit = remember(context, notifPermLauncher) {
                        { v: Long ->
                            com.zalrovik.spendtracker.data.DailyLimit.setLimit(context, v)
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
