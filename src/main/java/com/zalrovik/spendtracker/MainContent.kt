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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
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
    // Whether Home's intro has played; saveable, so it plays once and not again after recreation.
    val introPlayed = rememberSaveable { mutableStateOf(false) }
    // These use plain remember, not rememberSaveable, so both are read fresh from the system after
    // recreation instead of being restored. The resume effect below keeps them current after the
    // user returns from the settings screens.
    val hasPermission = remember { mutableStateOf(MainActivity.hasSms(context)) }
    val hasNotifAccess = remember { mutableStateOf(PaymentNotificationListener.isEnabled(context)) }
    // Re-check on every resume.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        hasPermission.value = MainActivity.hasSms(context)
        hasNotifAccess.value = PaymentNotificationListener.isEnabled(context)
    }
    // Once permission arrives, sync past messages.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Re-reads the real grant state instead of trusting the result map, since the user may
        // grant only one of READ_SMS and RECEIVE_SMS. Backfill runs only when hasSms reports true.
        hasPermission.value = MainActivity.hasSms(context)
        if (hasPermission.value) MainActivity.backfillOnce(context)
    }
    val dailyLimit = DailyLimit.limit(context).collectAsStateWithLifecycle()
    // Notifications runtime permission (Android 13+).
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* result ignored */ }
    val budgets = Budgets.budgets(context).collectAsStateWithLifecycle()
    val settings = AppSettings.values(context).collectAsStateWithLifecycle()
    // Collected here and handed down to the pages.
    val splits = app.repository.splits.collectAsStateWithLifecycle(initialValue = emptyList())
    // Restarts whenever activity.locked changes, so a new lock asks for authentication at once.
    // The effect is cancelled when MainContent leaves composition.
    LaunchedEffect(activity.locked) { unlockIfLocked(activity) }
    val page = rememberSaveable { mutableStateOf(MainActivity.Page.MAIN) }
    val tab = rememberSaveable { mutableIntStateOf(0) }
    val overflowOpen = remember { mutableStateOf(false) }

    // Back from any other page returns to MAIN. At MAIN the handler is disabled so
    // system back behaves as usual.
    BackHandler(enabled = page.value != MainActivity.Page.MAIN) { page.value = MainActivity.Page.MAIN }

    // ── CSV backup/restore ──────────────────────────────────────────────────────
    // Export hands the CSV to the system file picker via CreateDocument; import
    // reads one back via OpenDocument.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri -> if (uri != null) app.appScope.launch { exportToUri(activity, uri) } }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) app.appScope.launch { activity.importBackupAction(uri) } }

    // Keyed on app, so the same lambda instance is passed down and pages get the same function
    // across recompositions.
    val setCategory: (Transaction, String) -> Unit = remember(app) {
        { t, c ->
            app.appScope.launch { app.setCategoryAction(t, c) }
        }
    }
    // Built once with no keys, so its lambdas keep the app, setCategory and launch scope from the
    // first composition. Each action runs on appScope rather than a UI scope, so a write is not
    // cancelled if the screen goes away.
    val actions = remember {
        TxnActions(
            setCategory = setCategory,
            delete = { t -> app.appScope.launch { deleteTransaction(app, t) } },
            saveNote = { t, note, tags -> app.appScope.launch { saveTransactionNote(app, t, note, tags) } },
            split = { t, people -> app.appScope.launch { splitTransaction(app, t, people) } },
            removeSplits = { t -> app.appScope.launch { removeSplits(app, t) } },
            setSettled = { s, on -> app.appScope.launch { setSplitSettled(app, s, on) } },
        )
    }

    // Composition order matters: Scaffold goes first, the lock overlay just after,
    // so the overlay renders on top of everything.
    // While locked, the content stays hidden.
    val showContent = !activity.locked
    Box(Modifier.fillMaxSize()) {
        if (showContent) Scaffold(
            topBar = { MainActivityTopAppBar(page, tab, overflowOpen, exportLauncher, importLauncher)() },
            bottomBar = { MainActivityNavigationBar(page, tab)() },
        ) { inner ->
            PageContent(
                inner, page, tab, transactions, setCategory, context, notifPermLauncher, actions,
                activity, introPlayed, permLauncher, budgets, splits, settings, hasPermission,
                hasNotifAccess, dailyLimit,
            )
        }
        // Unlike the Scaffold, this is keyed only on activity.locked. It covers the screen
        // whenever locked is true and plays its exit animation when locked turns false.
        AnimatedVisibility(
            visible = activity.locked,
            // Asymmetric: a quick fade-in covers the app fast; the exit is slower.
            enter = fadeIn(animationSpec = tween(150)),
            // Fade out with a slight scale-up.
            exit = fadeOut(animationSpec = tween(380, easing = easeOutEmphasized)) +
                   scaleOut(targetScale = 1.06f, animationSpec = tween(380, easing = easeOutEmphasized))
        ) { LockScreenSlot(activity) }
    }
}

/**
 * Below API 33 (TIRAMISU) POST_NOTIFICATIONS is not a runtime permission, so no prompt is shown.
 * The prompt is also skipped when the permission is already granted. The launcher ignores the
 * result.
 */
internal fun askNotificationPermission(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
    ) { launcher.launch(Manifest.permission.POST_NOTIFICATIONS) }
}
