/*
 * Runs whole trials through MainActivity. Each test launches a generated pack, moves the simulated
 * GPS along the notes, taps cards or clicks buttons, and then checks toasts, tones, saved prefs,
 * CSV rows, the meta line or the on-screen debug values. noteRow splits one NOTE row into fields.
 * meta cuts the first log line into fixed-width fields after the header, and dbg reads a token
 * from the text that holds "mode ". The order of fixes before each tap matters, because
 * validation, penalties and timers depend on what the listener has already received.
 */
package com.nortatro.rb_reader

import android.graphics.BitmapFactory
import android.media.ToneGenerator
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

class TrialJobsTest : ReaderTestBase() {
    /**
     * Blank lines are dropped, so index 0 is the meta line and the last line is END.
     */
    private fun lines() = csv().lines().filter { it.isNotBlank() }
    /**
     * n counts notes from 1; first throws if that note has no row.
     */
    private fun noteRow(n: Int) = lines().first { it.startsWith("NOTE,$n,") }.split(",")
    /** The meta line's fields after the 15-character header: end, dTot, pSkip, pExtra, pCap, pSpd, km, kph. */
    private fun meta() = lines()[0].let { m ->
        listOf(15 to 21, 21 to 25, 25 to 29, 29 to 33, 33 to 37, 37 to 41, 41 to 46, 46 to 49).map { (a, b) -> m.substring(a, b) }
    }
    /**
     * The key is used inside a regex, and the first non-space token after "key " is returned; !!
     * throws if the key is not shown.
     */
    private fun dbg(key: String) = Regex("$key (\\S+)").find(
        compose.onNode(hasText("mode ", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
    )!!.groupValues[1]

    @Test
    fun tapValidatesOnlyWithin100m() {
        launch(pack("Tap", note(0), note(500), note(1000)))
        fix(north(150))
        tap(0)
        // At 150 m from note 1 the tap is refused with a toast, and no NOTE row is written.
        assertEquals("Troppo lontano (>100 m) dalla nota #1", ShadowToast.getTextOfLatestToast())
        assertTrue(lines().none { it.startsWith("NOTE") })
        fix(north(40))
        tap(0)
        // At 40 m the row's field 3 holds the fix's latitude, the active index moves on to 1, and
        // a single beep plays.
        assertEquals(north(40).toString(), noteRow(1)[3])
        assertEquals(1, RbPrefs.load(app)!!.activeIdx)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_PROP_BEEP })
    }

    @Test
    fun lastNoteEndsTheTrialWithTheQrOfTheCsvHeader() {
        launch(pack("Fine", note(0), note(500)))
        fix(45.0)
        tap(0)
        fix(north(500))
        tap(1)
        assertTrue(lines().last().startsWith("END,"))
        compose.onNodeWithText("Chiudi").assertExists()
        // The QR image is the only PNG written to the downloads folder.
        val png = File(media.root, "Download/RB_Reader").listFiles()!!.single { it.name.endsWith(".png") }
        val bmp = BitmapFactory.decodeFile(png.path)
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val qr = QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))), mapOf(DecodeHintType.PURE_BARCODE to true)
        )
        // The QR text is the log's first line, and it starts with team "000" because none was set.
        assertEquals(lines()[0], qr.text)
        assertEquals("000", qr.text.take(3))
    }

    @Test
    fun autoValidateWritesNoCsvAndCloses() {
        val scenario = launch(pack("Auto", note(0), note(500)), auto = true)
        fix(45.0)
        tap(0)
        fix(north(500))
        tap(1)
        // In auto mode no log is ever created, and reaching the last note finishes the activity.
        assertNull(CsvLog.currentCsvUri(app))
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun nearWarningBeepsOnceOnEnteringTheZone() {
        launch(pack("Near", note(0), note(500)))
        val near = { ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_PROP_ACK } }
        fix(north(300))
        assertEquals(0, near())
        fix(north(80))
        fix(north(50))
        assertEquals(1, near())
        // Leaving to 200 m and coming back to 20 m beeps again; staying inside, from 80 m to 50 m,
        // did not.
        fix(north(200))
        fix(north(20))
        assertEquals(2, near())
    }

    @Test
    fun distancePenaltiesAddOdometerGapPositionAndCapMiss() {
        launch(pack("Dist", note(0, """, "capHdr": 90, "capKm": 0.5, "bearingOut": 0"""), note(500), note(1000)))
        fix(45.0)
        tap(0)
        fix(45.0)
        fix(north(500), lon = 9.000381) // 30 m east of note 2 and of the cap target, north along bearingOut
        tap(1)
        // 0.000381° of longitude at 45° is about 0.000381 · 111195 · cos 45° ≈ 30 m, which both
        // dTot and pCap show as "0030".
        assertEquals("501", noteRow(2)[5])
        assertEquals(north(500), noteRow(2)[7].toDouble(), 1e-6)
        assertEquals("1", dbg("pTot"))
        assertEquals(listOf("0030", "0030"), listOf(meta()[1], meta()[4]))
    }

    @Test
    fun skippedNotesCost450Each() {
        launch(pack("Skip", note(0), note(500), note(1000)))
        fix(north(1000), lon = 9.000381)
        tap(2)
        // Tapping note 3 first skips notes 1 and 2: 2 · 450 = 900.
        assertEquals("0900", meta()[2])
        assertEquals("0030", meta()[1]) // the tapped note is not the start: its position counts
    }

    @Test
    fun extraDistanceAfterLeavingTheNoteIsPenalised() {
        launch(pack("Extra", note(0), note(500), note(1000)))
        fix(45.0)
        tap(0)
        fix(45.0)
        fix(north(450)) // within 100 m of note 2
        fix(north(650)) // beyond: the extra stretch starts from the odometer of the last fix in range, 450
        fix(north(550))
        tap(1)
        // From the odometer at 450 m, the extra stretch is 200 m out to 650 m plus 100 m back to
        // 550 m, so 300.
        assertEquals("0300", meta()[3])
    }

    @Test
    fun overspeedIsScoredAtTheLimitsEnd() {
        val limit = """, "draws": [{"name": "limite_50"}]"""
        val end = """, "draws": [{"name": "fine_limite"}]"""
        launch(pack("Spd", note(0, limit), note(500, end), note(1000)))
        fix(45.0)
        tap(0)
        fix(north(250), speed = 15.4f) // 55.4 km/h in a 50 zone
        fix(north(500), speed = 10f)
        tap(1)
        assertEquals("50", noteRow(1)[9])
        // 15.4 m/s · 3.6 ≈ 55.4 km/h; note 1's row holds the limit 50, note 2's row pairs the
        // limit's end with the top speed, and pSpd is 50.
        assertEquals("END!@55.4", noteRow(2)[9])
        assertEquals("0050", meta()[5])
    }

    /** tTot once a trial ends, past `skipped` untapped notes, read on a card made active again by hand. */
    private fun tTotAfter(limitIcon: String, parz: Double, skipped: Int = 0): String = launch(
        pack("$limitIcon$skipped", note(0, """, "draws": [{"name": "$limitIcon"}]"""), *Array(skipped) { note(500) }, note(500, """, "parz": $parz"""))
    ).use {
        // use closes the scenario when the helper returns; close() also tries it again, inside
        // runCatching.
        fix(45.0)
        tap(0)
        fix(north(500))
        // Index skipped + 1 is the last note, so any notes in between are passed over.
        tap(skipped + 1)
        // Closing the end dialog frees the board, and MAN on note 1 makes its card active again so
        // the debug line with tTot is shown.
        compose.onNodeWithText("Chiudi").performClick()
        button(0, "MAN")
        dbg("tTot")
    }

    @Test
    fun timeTotalsCompareIdealAndRealTimeAndClamp() {
        assertEquals("36", tTotAfter("limite_50", 0.5)) // 500 m at 50 km/h: 36 s ideal, none real
        // 30,000 km at 10 km/h is 3,000 h, or 10,800,000 s, which is clamped to 999999.
        assertEquals("999999", tTotAfter("limite_10", 30_000.0))
        assertEquals("36", tTotAfter("limite_50", 0.5, skipped = 1)) // the last note tapped past a skipped one
    }
}
