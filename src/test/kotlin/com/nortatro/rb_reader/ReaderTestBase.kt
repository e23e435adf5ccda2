/*
 * Gives the reader's tests a shared Robolectric harness. Before each test it registers
 * MediaProviderStub under the "media" authority and grants fine location. After each test it
 * closes every launched scenario and tears down any activity still resumed. Its helpers build pack
 * zips from note JSON, launch MainActivity with a view intent, push GPS fixes through the shadow
 * LocationManager, and tap or click note rows on the Compose board. Each action ends with settle,
 * so the UI has caught up before the next assertion, and csv reads back whichever log CsvLog
 * currently points to.
 */
package com.nortatro.rb_reader

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.annotation.GraphicsMode
import stubs.MediaProviderStub

/** Runs the app as the start does: the MediaStore stand-in, the location permission, a pack zip. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
abstract class ReaderTestBase {
    /**
     * An empty rule launches nothing itself; it finds the Compose hierarchy of whatever activity
     * launch starts through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var media: MediaProviderStub
    /**
     * Every scenario that launch opens is kept here, so close can shut them even when a test fails
     * partway.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun host() {
        // The provider is registered again for every test, and media exposes its root directory so
        // tests can check saved files on disk.
        media = Robolectric.setupContentProvider(MediaProviderStub::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun close() {
        // runCatching keeps one failing close from stopping the other closes and the sweep of
        // resumed activities below.
        scenarios.forEach { runCatching { it.close() } }
        // An activity that recreated itself for a new pack is no longer its scenario's.
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).forEach {
            // The controller is read by reflection because the scenario no longer owns it, and the
            // activity is driven through pause, stop and destroy in lifecycle order.
            ReflectionHelpers.getField<ActivityController<*>>(shadowOf(it), "controller").pause().stop().destroy()
        }
    }

    /** A note 'metres' north of 45.0, 9.0 (prog in km), with more rb.json fields. */
    protected fun note(metres: Int, more: String = "") =
        """{"prog": ${metres / 1000.0}, "parz": ${if (metres == 0) 0.0 else 0.5}, "desc": "Nota $metres", "lat": ${north(metres)}, "lon": 9.0 $more}"""

    /**
     * One degree of latitude is taken as 111,195 m, so north(500) = 45.0 + 500 / 111195 ≈
     * 45.0044966.
     */
    protected fun north(metres: Int) = 45.0 + metres / 111_195.0

    /**
     * The zip goes into the cache directory under the pack title, so a second pack with the same
     * title overwrites the first.
     */
    protected fun pack(title: String, vararg notes: String, icons: List<String> = emptyList()): File {
        val zip = File(app.cacheDir, "$title.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("rb.json"))
            z.write("""{"title": "$title", "notes": [${notes.joinToString(",")}]}""".toByteArray())
            // Icon bytes are read from example/pack relative to the working directory, so an icon
            // name with no file there makes readBytes throw.
            icons.forEach { z.putNextEntry(ZipEntry("icons/$it.png")); z.write(File("example/pack/$it.png").readBytes()) }
        }
        return zip
    }

    protected fun viewIntent(zip: File): Intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(zip), app, MainActivity::class.java)

    /**
     * With a null zip the intent carries no data and no auto flag; otherwise the flag travels as
     * EXTRA_AUTO_VALIDATE.
     */
    protected fun launch(zip: File?, auto: Boolean = false): ActivityScenario<MainActivity> {
        val intent = if (zip != null) viewIntent(zip).putExtra(EXTRA_AUTO_VALIDATE, auto) else Intent(app, MainActivity::class.java)
        return ActivityScenario.launch<MainActivity>(intent).also { scenarios += it; settle() }
    }

    /**
     * Delegates to the top-level settle(compose) that RbLauncher also uses.
     */
    protected fun settle() = settle(compose)

    protected fun fix(lat: Double, lon: Double = 9.0, speed: Float? = null, bearing: Float? = null) {
        // SystemClock moves one second before each fix, so successive fixes carry growing
        // elapsedRealtimeNanos.
        SystemClock.sleep(1000)
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f
            // Speed and bearing are set only when given, so the Location reports no speed or
            // bearing otherwise.
            speed?.let { this.speed = it }
            bearing?.let { this.bearing = it }
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc)
        settle()
    }

    /** A tap on note idx's row, below its card, on the board. */
    protected fun tap(idx: Int) {
        // The list index is idx + 1 because item 0 of the board is the pack title.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(idx + 1)
        // The click lands at 80% of the row's height, below the card, as the note on tap says.
        compose.onNode(hasTestTag("note_$idx")).performTouchInput { click(Offset(width / 2f, height * 0.8f)) }
        settle()
    }

    protected fun button(idx: Int, label: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(idx + 1)
        // The label is matched only inside note idx's row, so the same button on other cards is
        // never hit.
        compose.onNode(hasText(label) and hasAnyAncestor(hasTestTag("note_$idx"))).performClick()
        settle()
    }

    /**
     * Returns an empty string when CsvLog has no current Uri.
     */
    protected fun csv(): String =
        CsvLog.currentCsvUri(app)?.let { app.contentResolver.openInputStream(it)!!.bufferedReader().readText() }.orEmpty()
}
