package com.zalrovik.spendtracker

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Launches MainActivity past its splash. The splash holds the first frame until the data is in and
 * 750 ms have passed; under the Compose test rule the first recomposition (which marks the data as
 * in) only runs once the launch returns, so the data counts as in from the start here, and the
 * host's clock moves the 750 ms on.
 */
internal fun launchMain(compose: ComposeTestRule): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<SpendApp>()
    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, state: Bundle?) {
            (activity as? MainActivity)?.dataReady = true
        }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    })
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    compose.waitForIdle()
    return scenario
}

/** Starts the app as Android does, saves its first screen as target/start.png and prints its texts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    @Test
    fun startsOnTheMainPage() {
        val scenario = launchMain(compose)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Spend Tracker").fetchSemanticsNodes().isNotEmpty() }
        val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }.toList()
        }
        lateinit var view: android.view.View
        scenario.onActivity { view = it.window.decorView }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen texts: " + texts.joinToString(" | "))
        assertTrue(texts.containsAll(listOf("Spend Tracker", "Home", "Calendar")))
    }
}
