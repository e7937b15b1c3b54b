/*
 * The app's single activity hosts the Compose UI and gates it behind AppLock authentication. It
 * uses the shared LockTimer, fed with elapsedRealtime, to decide the lock: in onCreate on a cold
 * start and in onStart on each return to the foreground. onStop arms the timer and unlock() clears
 * the lock after authentication. While the lock is on, it keeps content out of recents and
 * screenshots and holds the splash until dataReady is set. It also exports and imports CSV backups
 * through the repository and starts the SMS backfill at most once per parser version.
 */
package com.zalrovik.spendtracker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowManager
import android.view.animation.PathInterpolator
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalrovik.spendtracker.data.AppSettings
import com.zalrovik.spendtracker.data.CsvBackup
import com.zalrovik.spendtracker.ui.SpendTheme
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FragmentActivity() {

    // Turning the app lock on or off needs a successful authentication first.
    internal fun setAppLock(on: Boolean) {
        // Only turning the lock on requires a device screen lock or biometric; turning it off
        // skips this check.
        if (on && !AppLock.available(this)) {
            Toast.makeText(
                this,
                "Set up a screen lock or fingerprint on your phone first",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        AppLock.authenticate(
            activity = this,
            title = if (on) "Turn on app lock" else "Turn off app lock",
        ) {
            // The preference is written only from inside the authentication callback.
            AppSettings.update(this) { it.copy(appLock = on) }
            // Enabling counts as a fresh unlock for the timer; disabling leaves the timer
            // untouched.
            if (on) lockTimer.onUnlocked()
            applyRecentsPrivacy(on)
        }
    }

    // Keeps the app's content out of the recents screenshot while the lock is on (API 33+).
    private fun applyRecentsPrivacy(lockOn: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Recents screenshots are disabled exactly while the lock is on; below API 33 only the
            // FLAG_SECURE added in onPause hides content.
            setRecentsScreenshotEnabled(!lockOn)
        }
    }

    // The timer is always fed the monotonic SystemClock.elapsedRealtime().
    private val lockTimer = LockTimer.shared
    /**
     * This is Compose state, so changing it recomposes MainContent and restarts the
     * DisposableEffect keyed on it; only onCreate, onStart and unlock() write it.
     */
    internal var locked by mutableStateOf(false)
        private set

    /**
     * Written by the DisposableEffect in setContent as dark || locked and read by applyBars.
     */
    private var barsDark: Boolean = false

    private fun applyBars() {
        val style = if (barsDark) SystemBarStyle.dark(Color.TRANSPARENT)
        else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        // Both bars are always transparent; the dark style gives light icons.
        enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
    }

    override fun onResume() {
        super.onResume()
        applyBars()
        // FLAG_SECURE is cleared while in the foreground and re-added in onPause when the lock is
        // on, so the snapshot taken on leaving is blank.
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onPause() {
        if (AppSettings.current(this).appLock) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        super.onPause()
    }

    // The lock decision is taken here on every return to the foreground,
    // before any authentication prompt can exist.
    override fun onStart() {
        super.onStart()
        val now = SystemClock.elapsedRealtime()
        lockTimer.onReturned(now)
        // onReturned must run before needsUnlock with the same timestamp; this path can only set
        // locked, and clearing it happens only in unlock().
        if (AppSettings.current(this).appLock && lockTimer.needsUnlock(now)) {
            locked = true
        }
    }

    override fun onStop() {
        super.onStop()
        // Re-arm from now only when not locked
        if (!locked) lockTimer.onLeft(SystemClock.elapsedRealtime())
    }

    internal fun unlock() {
        AppLock.authenticate(this, "Unlock Spend Tracker") {
            lockTimer.onUnlocked()
            locked = false
            // Reapplied here as well; the DisposableEffect also reruns because locked changed.
            applyBars()
        }
    }

    // Set once the first data is loaded; the splash stays until then,
    // and for at least SPLASH_MIN_MS.
    @Volatile
    internal var dataReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        val app = spendApp
        val lockOn = AppSettings.current(this).appLock
        // Cold-start lock decision, made before any content is set.
        locked = lockOn && lockTimer.needsUnlock(SystemClock.elapsedRealtime())
        applyRecentsPrivacy(lockOn)
        // Splash timing uses uptimeMillis. Data ready at 300 ms keeps the splash until 750 ms;
        // data ready at 1200 ms releases it at 1200 ms.
        val splashMin = SystemClock.uptimeMillis()
        splash.setKeepOnScreenCondition {
            !dataReady || SystemClock.uptimeMillis() - splashMin < SPLASH_MIN_MS
        }
        splash.setOnExitAnimationListener { provider ->
            val ease = PathInterpolator(0.4f, 0f, 0.2f, 1f)
            // If reading iconView throws, the icon scale is skipped and only the fade runs.
            val icon = runCatching { provider.iconView }.getOrNull()
            icon?.animate()?.scaleX(1.35f)?.scaleY(1.35f)
                ?.setDuration(SPLASH_EXIT_MS)?.setInterpolator(ease)?.start()
            provider.view.animate().alpha(0f).setDuration(SPLASH_EXIT_MS)
                .setInterpolator(ease)
                .withEndAction { provider.remove(); applyBars() }
                .start()
        }

        // The backfill runs only when READ_SMS is granted.
        if (hasSms(this)) backfillOnce(this)

        setContent {
            val settings by AppSettings.values(this).collectAsStateWithLifecycle()
            // settings is null until the first value arrives, and SYSTEM is used until then.
            val mode = settings?.theme ?: AppSettings.ThemeMode.SYSTEM
            val dark = when (mode) {
                AppSettings.ThemeMode.SYSTEM -> isSystemInDarkTheme()
                AppSettings.ThemeMode.LIGHT -> false
                AppSettings.ThemeMode.DARK -> true
            }
            // Keyed on both values, so the bar style follows theme changes and lock changes alike.
            DisposableEffect(dark, locked) {
                // dark bar style (light icons) while the app is dark, or while
                // locked, since the lock scrim is always dark
                barsDark = dark || locked
                applyBars()
                OnDisposeResult()
            }
            SpendTheme(dark) {
                MainContent(app, this)
            }
        }
    }

    internal suspend fun exportBackup(uri: Uri) {
        val all = spendApp.repository.allOnce()
        val ok = runCatching {
            contentResolver.openOutputStream(uri)?.use { stream ->
                stream.write(CsvBackup.write(all).toByteArray())
            } ?: error("no stream")
        }.isSuccess
        toast(if (ok) "Exported ${all.size} payments" else "Couldn't save the backup")
    }

    internal suspend fun importBackup(uri: Uri) {
        val message = try {
            val text = contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
                ?: error("no stream")
            // Any IllegalArgumentException in this block gives the not-a-backup message; error("no
            // stream") throws IllegalStateException and falls to the generic message.
            val parsed = CsvBackup.read(text)
            val inserted = spendApp.repository.importBackup(parsed)
            "Restored $inserted payments" +
                if (parsed.size > inserted) " (${parsed.size - inserted} were already here)" else ""
        } catch (e: IllegalArgumentException) {
            "That file isn't a Spend Tracker backup"
        } catch (e: Exception) {
            "Couldn't read the backup"
        }
        toast(message)
    }

    private suspend fun toast(message: String) =
        withContext(Dispatchers.Main) {
            Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
        }

    enum class Page { MAIN, SORT, BUDGETS, SETTINGS, SPLITS, WRAPPED }

    companion object {
        private const val PREFS = "spend"
        internal const val KEY_PARSER_VERSION = "parser_version"
        internal val backfillRunning = AtomicBoolean(false)
        /**
         * The stored parser version is compared against this value by backfillOnce.
         */
        internal const val PARSER_VERSION = 10  // bump to re-run the backfill on existing installs

        fun hasSms(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) ==
                PackageManager.PERMISSION_GRANTED

        // Starts the SMS backfill in the app scope when the stored parser version is
        // older than PARSER_VERSION; older installs only stored a "backfilled" flag.
        fun backfillOnce(context: Context) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val seenVersion = prefs.getInt(
                KEY_PARSER_VERSION,
                if (prefs.getBoolean("backfilled", false)) 1 else 0,
            )
            if (seenVersion < PARSER_VERSION &&
                backfillRunning.compareAndSet(false, true)
            ) {
                val app = context.spendApp
                app.appScope.launch {
                    // The call is fully qualified so it reaches the top-level backfillOnce taking
                    // four arguments, not this one-argument method.
                    com.zalrovik.spendtracker.backfillOnce(seenVersion, app, context, prefs)
                }
            }
        }

        private const val SPLASH_MIN_MS = 750L
        private const val SPLASH_EXIT_MS = 320L
    }
}
