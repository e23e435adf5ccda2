/*
 * The start: runs RB Reader in its host, Robolectric, the way a person would use it.
 *   mvn -q test -Dtest=RbLauncher -Dsurefire.rerunFailingTestsCount=0 -Dpack=PACK.zip -Dsteps=STEPS.txt -Dout=OUT
 * Without -Dpack the app starts as from its launcher icon; -DautoValidate=true puts the extra
 * autoValidate on the pack's intent, as the calling app would. It grants the location permission,
 * registers the MediaStore stand-in (stubs/) with its files under OUT/Downloads, hands MainActivity
 * the pack with ACTION_VIEW and plays the steps, one a line ('#' starts a comment):
 *   fix LAT LON [SPEED_MS [BEARING [ACCURACY_M [TIME_MS]]]]   a GPS fix ('-' leaves a value out)
 *   tap N             a tap on note N's card (N counts from 1)
 *   click [N] TEXT    a click on the node showing TEXT (a button such as MAN), in note N's card if given
 *   type N WORD TEXT  TEXT typed into note N's text field whose label holds WORD
 *   pack ZIP          a new pack through onNewIntent
 *   wait SECONDS      time passes (the looper's clock and the wall clock)
 *   shot NAME         a screenshot, OUT/NAME.png
 * After each step it idles the main looper and prints the toasts, the tones played ("beep: near"
 * for the near warning, "beep" for the others), and the saved state and the active card's values
 * when they change. When the app has finished its activity the run says so and ends.
 */
package com.nortatro.rb_reader

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers
import stubs.MediaProviderStub

/**
 * Hands a running activity a new intent, as Android does for a singleTop activity. Android keeps
 * the intent that onNewIntent passes to setIntent when the activity then recreates itself;
 * Robolectric's recreate takes its controller's first intent, so the controller is given this one.
 */
fun deliverNewIntent(activity: Activity, intent: Intent) {
    val controller = ReflectionHelpers.getField<Any>(shadowOf(activity), "controller")
    // The controller's intent is replaced before onNewIntent runs, so a recreate started from it
    // loads the new pack.
    ReflectionHelpers.setField(controller, "intent", intent)
    InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
}

/**
 * Idles until the reader is shown. The pack loads on another thread, then resumes on the compose
 * rule's clock; the views lay out on the looper's frames: move both clocks until it is shown.
 */
fun settle(compose: ComposeTestRule) {
    // Runs at most 1000 rounds of 16 ms, about 16 s of looper time, and returns as soon as no
    // loading text is found.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        compose.mainClock.advanceTimeByFrame()
        // Compose's global snapshot manager runs on the first test's dispatcher: apply its changes here.
        Snapshot.sendApplyNotifications()
        // A failed query, such as one made before any Compose hierarchy exists, counts as not
        // loading, so settle returns.
        val loading = runCatching { compose.onAllNodes(hasText("Caricamento…")).fetchSemanticsNodes().isNotEmpty() }
        // The real-time sleep lets the loading thread make progress between rounds.
        if (loading.getOrDefault(false)) Thread.sleep(10) else return
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class RbLauncher {
    /**
     * The rule launches nothing; it finds the hierarchy of the activity that ActivityScenario
     * starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Output goes to target/rb-out when -Dout is not given.
     */
    private val out = File(System.getProperty("out") ?: "target/rb-out").absoluteFile
    /**
     * The toast and tone counters let report print only what is new since the last step.
     */
    private var toastsSeen = 0
    private var tonesSeen = 0
    private var lastState = listOf<String>()

    private fun packIntent(zip: String) =
        Intent(Intent.ACTION_VIEW, Uri.fromFile(File(zip).absoluteFile), app, MainActivity::class.java)
            .putExtra(EXTRA_AUTO_VALIDATE, System.getProperty("autoValidate").toBoolean())

    private fun resumed(): Collection<Activity> =
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)

    /**
     * first throws if no activity is resumed, as it would be after the app finishes.
     */
    private fun activity(): Activity = resumed().first()

    @Test
    fun run() {
        out.mkdirs()
        // Files the app saves through MediaStore land under OUT/Downloads.
        Robolectric.setupContentProvider(MediaProviderStub::class.java, "media").root = File(out, "Downloads")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val pack = System.getProperty("pack")
        println("start: ${pack ?: "no pack (launcher icon)"}")
        ActivityScenario.launch<MainActivity>(
            if (pack != null) packIntent(pack) else Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java)
        )
        settle()
        val steps = System.getProperty("steps")?.let { File(it).readLines() }.orEmpty()
        // Lines are trimmed, and only whole-line "#" comments and empty lines are skipped; words
        // split on any run of whitespace.
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            step(line.split(Regex("\\s+")))
            settle()
            report()
            // all on an empty collection is true, so the run also ends when no activity is
            // resumed.
            if (resumed().all { it.isFinishing }) {
                println("the app finished its activity: the run ends")
                println("output: $out")
                return
            }
        }
        // The final screenshot is taken only when every step has run.
        shot("final")
        println("output: $out")
    }

    private fun step(w: List<String>) {
        when (w[0]) {
            "fix" -> {
                // "-" or any other non-number parses to null and leaves that value out, but LAT
                // and LON must parse or !! throws.
                val v = w.drop(1).map { it.toDoubleOrNull() }
                val loc = Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = v[0]!!; longitude = v[1]!!
                    v.getOrNull(2)?.let { speed = it.toFloat() }
                    v.getOrNull(3)?.let { bearing = it.toFloat() }
                    accuracy = v.getOrNull(4)?.toFloat() ?: 5f
                    // TIME_MS overrides the fix time, which otherwise comes from the wall clock;
                    // elapsedRealtimeNanos always comes from SystemClock.
                    time = v.getOrNull(5)?.toLong() ?: System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                }
                shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc)
            }
            "tap" -> compose.onNode(showNote(w[1].toInt())).performTouchInput { click(Offset(width / 2f, height * 0.8f)) }
            "click" -> {
                // When the second word is an integer it is taken as N, so a button label that is
                // itself a number needs N in front of it.
                val n = w[1].toIntOrNull()
                val text = hasText(w.drop(if (n != null) 2 else 1).joinToString(" "))
                // onFirst picks the first of several matching nodes instead of failing.
                compose.onAllNodes(if (n != null) text and hasAnyAncestor(showNote(n)) else text).onFirst().performClick()
            }
            "type" -> compose.onNode(hasSetTextAction() and hasText(w[2], substring = true) and hasAnyAncestor(showNote(w[1].toInt())))
                .performTextInput(w.drop(3).joinToString(" "))
            "pack" -> deliverNewIntent(activity(), packIntent(w[1]))
            "wait" -> {
                // Fractional seconds are kept: 1.5 becomes 1500 ms.
                val ms = (w[1].toDouble() * 1000).toLong()
                Thread.sleep(ms) // the app's wall clock (System.currentTimeMillis) moves too
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
            }
            "shot" -> shot(w[1])
            else -> println("  unknown step: ${w[0]}")
        }
    }

    /** Scrolls note n (from 1) into view; matches its row. */
    private fun showNote(n: Int): SemanticsMatcher {
        // List index n is note n, counted from 1, because item 0 is the title; the row's tag
        // counts from 0.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(n) // item 0 is the pack title
        return hasTestTag("note_${n - 1}")
    }

    private fun settle() = settle(compose)

    private fun report() {
        // Only the latest toast is printed, so when a step raises several toasts, only the last
        // one appears.
        if (ShadowToast.shownToastCount() > toastsSeen) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        toastsSeen = ShadowToast.shownToastCount()
        val tones = ShadowToneGenerator.getPlayedTones()
        tones.drop(tonesSeen).forEach { println(if (it.type() == ToneGenerator.TONE_PROP_ACK) "  beep: near" else "  beep") }
        tonesSeen = tones.size
        // Indices are printed from 1; nothing is printed when no state has been saved.
        val saved = RbPrefs.load(app)?.let { "saved: active note #${it.activeIdx + 1}, validated #${it.lastValidatedIdx + 1}, prog ${it.progTrip} km" }
        // The active card is the one that shows the trial's values.
        val card = runCatching { compose.onAllNodes(hasText("mode ", substring = true)).fetchSemanticsNodes() }.getOrNull()?.firstOrNull()
        // The active card's number comes from the nearest ancestor tag "note_K", shown as K + 1.
        val tag = generateSequence(card) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.TestTag) }
        val active = "active card: " + (card?.let { "#${tag?.substringAfter('_')?.toInt()?.plus(1)} ${it.config[SemanticsProperties.Text].joinToString()}" } ?: "not on screen")
        // A line is printed only when it differs from the previous step's lines.
        listOfNotNull(saved, active).filter { it !in lastState }.forEach { println("  $it") }
        lastState = listOfNotNull(saved, active)
    }

    private fun shot(name: String) {
        val root = activity().window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        // A showing dialog has its own window, so it is drawn centred over the activity's view.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
        }
        // PNG is lossless, so the quality argument has no effect.
        File(out, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: $out/$name.png")
    }
}
