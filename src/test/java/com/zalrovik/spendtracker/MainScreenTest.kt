package com.zalrovik.spendtracker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.app.KeyguardManager
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.zalrovik.spendtracker.data.AppSettings
import com.zalrovik.spendtracker.data.Transaction
import com.zalrovik.spendtracker.data.waitFor
import com.zalrovik.spendtracker.parser.TxnSource
import com.zalrovik.spendtracker.parser.TxnType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowKeyguardManager
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class MainScreenTest {
    @get:Rule val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    private val app = ApplicationProvider.getApplicationContext<SpendApp>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        AppSettings.update(app) { AppSettings.Values() }
        scenario = launchMain(compose)
        scenario.onActivity { activity = it }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openMenu(item: String) {
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText(item).performClick()
        compose.waitForIdle()
    }

    private fun waitForToast(text: String) {
        waitFor { Unit.takeIf { ShadowToast.getTextOfLatestToast() == text } }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    private fun phoneLock(on: Boolean) {
        val keyguard = activity.getSystemService(KeyguardManager::class.java)
        (Shadow.extract(keyguard) as ShadowKeyguardManager).setIsDeviceSecure(on)
        val biometric = activity.getSystemService(BiometricManager::class.java)
        (Shadow.extract(biometric) as ShadowBiometricManager).setCanAuthenticate(on)
    }

    @Test
    fun mainPageMenuPagesAndBack() {
        waitForText("Spend Tracker")
        compose.onNodeWithText("Calendar").performClick()
        waitForText("Payments")
        compose.onNodeWithText("Home").performClick()
        for ((item, title) in listOf(
            "Sort payments" to "Sort payments", "Budgets" to "Budgets", "Split expenses" to "Split expenses",
            "Month in review" to "Month in review", "Settings" to "Settings",
        )) {
            openMenu(item)
            waitForText(title)
            assertTrue(compose.onAllNodesWithText("Spend Tracker").fetchSemanticsNodes().isEmpty())
            activity.onBackPressedDispatcher.onBackPressed()
            waitForText("Spend Tracker")
        }
        compose.onNodeWithContentDescription("More").performClick()
        listOf("Export CSV", "Import CSV").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun exportThenImportCsv() {
        val now = System.currentTimeMillis()
        runBlocking {
            app.repository.importBackup(listOf(
                Transaction(amountPaise = 25000, type = TxnType.DEBIT, merchant = "swiggy@icici", accountLast4 = "1234",
                    source = TxnSource.SMS, sourceApp = "VM-HDFCBK", timestamp = now - 60_000, upiRef = "634512345678",
                    category = "Food", rawText = "Rs.250.00 debited"),
                Transaction(amountPaise = 150000, type = TxnType.CREDIT, merchant = "RAVI KUMAR", accountLast4 = "5678",
                    source = TxnSource.SMS, sourceApp = "JD-SBIUPI", timestamp = now, upiRef = "512345678901",
                    category = "Income", rawText = "credited with INR 1,500.00"),
            ))
        }
        // The picked document: the host's content resolver hands out these streams for its uri.
        val uri = Uri.parse("content://documents/backup.csv")
        val resolver = shadowOf(activity.contentResolver)
        val written = ByteArrayOutputStream()
        resolver.registerOutputStream(uri, written)
        waitForText("Spend Tracker")
        openMenu("Export CSV")
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, uri)
        waitForToast("Exported 2 payments")
        assertTrue(written.toString().contains("swiggy@icici"))

        resolver.registerInputStream(uri, ByteArrayInputStream(written.toByteArray()))
        openMenu("Import CSV")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, uri)
        waitForToast("Restored 0 payments (2 were already here)")

        resolver.registerInputStream(uri, ByteArrayInputStream("date,amount\n2026-12-01,5\n".toByteArray()))
        openMenu("Import CSV")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, uri)
        waitForToast("That file isn't a Spend Tracker backup")
    }

    private fun answerPicker(action: String, uri: Uri) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    @Test
    fun settingsAppLockNeedsAScreenLockThenAuthentication() {
        waitForText("Spend Tracker")
        openMenu("Settings")
        waitForText("App lock")
        compose.onNodeWithText("Spend Tracker ${BuildConfigVersion.name(activity)}").assertExists()
        phoneLock(false)
        compose.onNodeWithText("App lock").performClick()
        waitForToast("Set up a screen lock or fingerprint on your phone first")
        assertFalse(AppSettings.current(activity).appLock)

        phoneLock(true)
        compose.onNodeWithText("App lock").performClick()
        compose.waitForIdle()
        assertFalse(AppSettings.current(activity).appLock)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
        assertTrue(AppSettings.current(activity).appLock)

        compose.onNodeWithText("Hide amounts").performClick()
        compose.onNodeWithText("Dark").performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(AppSettings.current(activity).hideAmounts)
        assertEquals(AppSettings.ThemeMode.DARK, AppSettings.current(activity).theme)
    }

    @Test
    fun lockShowsAfterBeingAwayAndUnlocks() {
        waitForText("Spend Tracker")
        AppSettings.update(activity) { it.copy(appLock = true) }
        LockTimer.shared.onUnlocked()
        phoneLock(true)
        scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Spend Tracker is locked")
        assertTrue(compose.onAllNodesWithText("Home").fetchSemanticsNodes().isEmpty())

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Spend Tracker is locked").fetchSemanticsNodes().isEmpty() }
        waitForText("Home")

        // A short absence does not ask again.
        scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        assertFalse(activity.locked)
    }

    @Test
    fun smsAccessAsksForBothPermissionsThenBackfills() {
        waitForText("Allow SMS")
        compose.onNodeWithText("Allow SMS").performClick()
        compose.waitForIdle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(2) { PackageManager.PERMISSION_GRANTED })
        waitForToast("Imported 0 payments from SMS")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Allow SMS").fetchSemanticsNodes().isEmpty() }
        assertTrue(activity.getSharedPreferences("spend", Context.MODE_PRIVATE).getInt("parser_version", 0) > 0)

        // Turning unusual-payment alerts back on asks for the notification permission (API 33+).
        openMenu("Settings")
        waitForText("Unusual payment alerts")
        compose.onNodeWithText("Unusual payment alerts").performClick()
        compose.onNodeWithText("Unusual payment alerts").performClick()
        compose.waitForIdle()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
