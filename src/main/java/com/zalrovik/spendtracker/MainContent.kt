package com.zalrovik.spendtracker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.zalrovik.spendtracker.data.AppSettings
import com.zalrovik.spendtracker.data.Budgets
import com.zalrovik.spendtracker.data.DailyLimit
import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.ingest.PaymentNotificationListener
import com.zalrovik.spendtracker.ui.TxnActions
import com.zalrovik.spendtracker.ui.easeOutEmphasized
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainContent(app: SpendApp, activity: MainActivity) {
    val context = LocalContext.current
    // Starts as null rather than an empty list, so "nothing loaded yet" can be told apart from
    // "loaded and empty". Pages always get a list; only the readiness flag below sees the null.
    val txns by app.repository.transactions.collectAsStateWithLifecycle(initialValue = null)
    val transactions = txns ?: emptyList()
    // Mark the data as ready once the first emission arrives. SideEffect (not
    // in-composition assignment): flipped only once the composition commits.
    if (txns != null) SideEffect { activity.dataReady = true }
    // Saveable counter handed to MyExpenses and Snackbars. Only the top-bar switcher increments
    // it; the inner Tabs onTabChange changes the page without touching it.
    var resetTick by rememberSaveable { mutableIntStateOf(0) }
    var authConfirmed by rememberSaveable { mutableStateOf(false) }
    // These use plain remember, not rememberSaveable, so both are read fresh from the system after
    // recreation instead of being restored. The resume effect below keeps them current after the
    // user returns from the settings screens.
    var hasPermission by remember { mutableStateOf(MainActivity.hasSms(context)) }
    var hasNotifAccess by remember { mutableStateOf(PaymentNotificationListener.isEnabled(context)) }
    // Re-check on every resume.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        hasPermission = MainActivity.hasSms(context)
        hasNotifAccess = PaymentNotificationListener.isEnabled(context)
    }
    // Once permission arrives, sync past messages.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Re-reads the real grant state instead of trusting the result map, since the user may
        // grant only some of SMS_PERMISSIONS. Backfill runs only when hasSms reports true.
        hasPermission = MainActivity.hasSms(context)
        if (hasPermission) MainActivity.backfillOnce(context)
    }
    val dailyLimit by DailyLimit.limit(context).collectAsStateWithLifecycle()
    // Notifications runtime permission (Android 13+).
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* result ignored */ }
    val budgets by Budgets.budgets(context).collectAsStateWithLifecycle()
    val settings by AppSettings.values(context).collectAsStateWithLifecycle()
    // Collected here and handed down to the pages.
    val splits by app.repository.splits.collectAsStateWithLifecycle(initialValue = emptyList())
    // Restarts whenever activity.locked changes, so observeLocked runs again for each new locked
    // value. The effect is cancelled when MainContent leaves composition.
    LaunchedEffect(activity.locked) { activity.observeLocked() }
    var tab by rememberSaveable { mutableStateOf(MainActivity.Page.MAIN) }
    var overflowOpen by remember { mutableStateOf(false) }

    // Back from any other page returns to MAIN. At MAIN the handler is disabled so
    // system back behaves as usual.
    BackHandler(enabled = tab != MainActivity.Page.MAIN) { tab = MainActivity.Page.MAIN }

    // ── CSV backup/restore ──────────────────────────────────────────────────────
    // Export hands the CSV to the system file picker via CreateDocument; import
    // reads one back via OpenDocument.
    val csvLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri -> if (uri != null) app.appScope.launch { exportDocument(activity, uri) } }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) app.appScope.launch { importDocument(activity, uri) } }

    // Keyed on app, so the same lambda instance is passed down and pages get the same function
    // across recompositions.
    val setCategory: (Transaction, String) -> Unit = remember(app) {
        { t, c ->
            app.appScope.launch { app.categoryOverrides.set(t.id, c) }
        }
    }
    // Built once with no keys, so its lambdas keep the app, setCategory and launch scope from the
    // first composition. Each action runs on appScope rather than a UI scope, so a write is not
    // cancelled if the screen goes away.
    val actions = remember {
        TxnActions(
            setCategory = setCategory,
            delete = { t -> app.appScope.launch { app.repository.delete(t) } },
            edit = { t, m, nn -> app.appScope.launch { app.repository.editExpense(t, m, nn) } },
            assignPeople = { t, ids -> app.appScope.launch { app.splits.assignPeople(t, ids) } },
            archive = { t -> app.appScope.launch { app.splits.archive(t) } },
            updateSplit = { s, paid ->
                app.appScope.launch { app.splits.updateParticipation(s, paid) }
            }
        )
    }

    // Composition order matters: Scaffold goes first, the lock overlay just after,
    // so the overlay renders on top of everything.
    // While locked, the content stays hidden until authConfirmed is set.
    val showContent = !(activity.locked && !authConfirmed)
    Box(Modifier.fillMaxSize()) {
        if (showContent) Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            DropdownMenu(
                                expanded = overflowOpen,
                                onDismissRequest = { overflowOpen = false }
                            ) {
                                DropdownMenuItem(
                                    text = { Text("Export CSV") },
                                    leadingIcon = { Icon(Icons.Outlined.FileDownload, null) },
                                    onClick = {
                                        overflowOpen = false
                                        csvLauncher.launch(csvFileName())
                                    }
                                )
                                DropdownMenuItem(
                                    text = { Text("Import CSV") },
                                    leadingIcon = { Icon(Icons.Outlined.FileUpload, null) },
                                    onClick = { overflowOpen = false; importLauncher.launch(arrayOf("text/csv", "text/*")) }
                                )
                            }
                            // The inner Tabs call in the content area changes only the page.
                            // Switching from this header call also resets page state through
                            // resetTick and closes the overflow menu.
                            Tabs(
                                tab,
                                // Picking a page from the switcher also bumps the reset tick.
                                { tab = it; resetTick++; overflowOpen = false },
                                uppercase = true
                            )
                        }
                    },
                    actions = {
                        // Overflow for export/import.
                        Box {
                            IconButton(onClick = { overflowOpen = true }) {
                                Icon(Icons.Outlined.MoreVert, contentDescription = "More")
                            }
                        }
                    }
                )
            },
            bottomBar = { Snackbars(tab, resetTick) }
        ) { inner ->
            Box(Modifier.fillMaxSize().padding(inner).then(
                // Flat background only on the Main/People pages.
                if (tab == MainActivity.Page.MAIN || tab == MainActivity.Page.PEOPLE)
                    Modifier.background(MaterialTheme.colorScheme.background)
                else Modifier
            )) { Tabs(tab, onTabChange = { tab = it }) { m ->
                when (tab) {
                    MainActivity.Page.MAIN -> MyExpenses(
                        transactions, setCategory,
                        monthName = m.name,
                        onPrevMonth = m.onPrev, onNextMonth = m.onNext,
                        canNext = m.canNext,
                        resetTick = resetTick,
                        hasPermission = hasPermission, failedCount = m.started,
                        runtimeGranted = hasPermission,
                        hasNotifAccess = hasNotifAccess,
                        requestNotifAccess = {
                            context.startActivity(PaymentNotificationListener.accessSettingsIntent())
                        },
                        snack = m.snack,
                        onRequestPermission = { permLauncher.launch(SMS_PERMISSIONS) },
                        actions = actions,
                        dailyLimit = dailyLimit,
                        onSetLimit = { v -> activity.lifecycleScope.launch { DailyLimit.set(context, v) } },
                        requestNotifPermission = {
                            askNotificationPermission(context, notifPermLauncher)
                        }
                    )
                    MainActivity.Page.PEOPLE -> com.zalrovik.spendtracker.ui.people.PeopleList(
                        transactions, splits, monthName = m.name
                    )
                    MainActivity.Page.AI -> com.zalrovik.spendtracker.ui.ai.AiScreen(transactions)
                    MainActivity.Page.INSIGHTS -> Insights(transactions, monthName = m.name)
                    MainActivity.Page.PLANNER -> com.zalrovik.spendtracker.ui.planner.Planner(
                        transactions, monthName = m.name, budgets = budgets
                    )
                    MainActivity.Page.SETTINGS -> com.zalrovik.spendtracker.ui.settings.SettingsScreen(
                        settings = settings,
                        setBool = { k, v -> activity.lifecycleScope.launch { AppSettings.setBool(context, k, v) } },
                        setLong = { k, v -> activity.lifecycleScope.launch { AppSettings.setLong(context, k, v) } }
                    )
                }
            } }
        }
        // Unlike the Scaffold, this is keyed only on activity.locked, not on authConfirmed. It
        // covers the screen whenever locked is true and plays its exit animation when locked turns
        // false.
        AnimatedVisibility(
            visible = activity.locked,
            // Asymmetric: a quick fade-in covers the app fast; the exit is slower.
            enter = fadeIn(animationSpec = tween(150)),
            // Fade out with a slight scale-up.
            exit = fadeOut(animationSpec = tween(380, easing = easeOutEmphasized)) +
                   scaleOut(targetScale = 1.06f, animationSpec = tween(380, easing = easeOutEmphasized))
        ) { BiometricGate(activity) }
    }
}

/**
 * Below API 33 (TIRAMISU) POST_NOTIFICATIONS is not a runtime permission, so no prompt is shown.
 * The prompt is also skipped when the permission is already granted. The launcher ignores the
 * result.
 */
private fun askNotificationPermission(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
    ) { launcher.launch(Manifest.permission.POST_NOTIFICATIONS) }
}
