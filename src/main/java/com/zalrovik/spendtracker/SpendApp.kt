package com.zalrovik.spendtracker

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.zalrovik.spendtracker.data.AppDatabase
import com.zalrovik.spendtracker.data.AppSettings
import com.zalrovik.spendtracker.data.DailyLimit
import com.zalrovik.spendtracker.data.TransactionRepository
import com.zalrovik.spendtracker.insights.MonthlySummaryWorker
import com.zalrovik.spendtracker.widget.SpendWidget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class SpendApp : Application(), Configuration.Provider {
    /**
     * WorkManager initialises itself from this on first use, wherever no start-up provider ran first
     * (Robolectric, the host here, starts no content providers).
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; IO dispatcher
     * suits database and disk work.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Lazy so the database is opened only on first repository access.
     */
    val repository: TransactionRepository by lazy {
        TransactionRepository(AppDatabase.create(this).transactions())
    }

    override fun onCreate() {
        super.onCreate()
        AppSettings.values(this)
        MonthlySummaryWorker.schedule(this)
        // Refresh the widget whenever transactions, the daily limit or settings change.
        appScope.launch {
            // Combine waits until each flow has emitted once, then emits again on any later
            // change.
            combine(
                repository.transactions,
                DailyLimit.limit(this@SpendApp),
                AppSettings.values(this@SpendApp),
            ) { _, _, _ -> }
                .collect { SpendWidget.refresh(this@SpendApp) }
        }
    }
}

/**
 * Throws ClassCastException if the application object is not a SpendApp.
 */
val Context.spendApp: SpendApp
    get() = applicationContext as SpendApp
