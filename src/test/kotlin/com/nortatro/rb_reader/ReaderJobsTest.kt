/*
 * Runs the reader end to end. Each test launches it with a pack (or none), feeds it GPS fixes and
 * taps, and then checks what the screen, the installed pack files and the CSV show. The tests
 * cover installing and replacing a pack, placing icons, the trip computer and bars, resuming a
 * saved trial, and the card buttons and fields.
 */
package com.nortatro.rb_reader

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReaderJobsTest : ReaderTestBase() {
    /**
     * Note 0 carries a cap heading of 0 and a cap distance of 0.5 km, which the bottom bar test
     * reads back as "000°" and "500 m".
     */
    private val twoNotes get() = pack("Due", note(0, """, "capHdr": 0, "capKm": 0.5"""), note(500))

    @Test
    fun startWithoutPackShowsInfoScreen() {
        launch(null)
        compose.onNodeWithText("RB Reader").assertExists()
        // With no pack, no note card text appears at all.
        assertTrue(compose.onAllNodes(hasText("Nota", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun packIsInstalledShownAndReplacedByASecondOne() {
        val scenario = launch(pack("Primo", note(0), note(500), icons = listOf("rotonda")))
        // The icon image from the zip is unpacked into current_pack.
        assertTrue(File(app.filesDir, "current_pack/rotonda.png").isFile)
        compose.onNodeWithText("Primo").assertExists()
        compose.onNodeWithText("Nota 0").assertExists()
        scenario.onActivity { deliverNewIntent(it, viewIntent(pack("Secondo", note(700)))) }
        settle()
        compose.onNodeWithText("Secondo").assertExists()
        compose.onNodeWithText("Nota 700").assertExists()
        // The second pack fully replaces the first: neither its title nor its notes remain.
        compose.onAllNodes(hasText("Primo")).assertCountEquals(0)
    }

    @Test
    fun packWithoutNotesSaysSo() {
        launch(pack("Vuoto"))
        // An empty notes array still loads the pack, and the body shows its empty message.
        compose.onNodeWithText("Nessun roadbook caricato").assertExists()
    }

    @Test
    fun boardPlacesThePacksIcons() {
        val draws = """, "draws": [{"name": "S01_stop", "x": 0.7, "y": 0.3}, {"name": "rotonda"}, {"name": "casa", "flipX": true}, {"name": "assente"}]"""
        launch(pack("Icone", note(0, draws), icons = listOf("S01_stop", "rotonda", "casa")))
        // "assente" has no image in the pack, so it gets no node.
        compose.onNode(hasContentDescription("S01_stop")).assertExists()
        val left = { name: String -> compose.onNode(hasContentDescription(name)).fetchSemanticsNode().boundsInRoot.left }
        assertEquals(left("rotonda"), left("casa")) // a mirrored icon keeps its slot
        compose.onAllNodes(hasContentDescription("assente")).assertCountEquals(0)
    }

    @Test
    fun gpsFixesMoveTheTripComputerAndTopBar() {
        launch(twoNotes)
        fix(45.0)
        fix(north(120), bearing = 90f)
        // 120 m north is 0.12 km, which shows as "000.12" on both the total and partial counters.
        compose.onAllNodes(hasText("000.12")).assertCountEquals(2) // total and partial trip
        compose.onNodeWithText("090°").assertExists()
    }

    @Test
    fun bottomBarShowsGpsThenTheCapOfTheLastNote() {
        launch(twoNotes)
        fix(45.0, speed = 10f)
        compose.onNodeWithText("45.00000").assertExists()
        // A speed of 10 m/s is 10 × 3.6 = 36 km/h.
        compose.onNodeWithText("36 km/h").assertExists()
        tap(0)
        compose.onNodeWithText("000°").assertExists()
        compose.onNodeWithText("500 m").assertExists()
    }

    @Test
    fun restartOfTheSamePackResumesAtItsActiveNote() {
        val zip = twoNotes
        // use closes the first session before the second launch.
        launch(zip).use {
            fix(45.0)
            tap(0)
        }
        val csvUri = CsvLog.currentCsvUri(app)
        launch(zip)
        // The second launch of the same zip resumes with note 1 active, and keeps the same CSV Uri
        // instead of starting a new one.
        compose.onNode(hasText("ATT") and hasAnyAncestor(hasTestTag("note_1"))).assertExists()
        assertEquals(csvUri, CsvLog.currentCsvUri(app))
    }

    /**
     * Returns the indexes among 0..2 whose card shows ATT, which means they are active. It scrolls
     * to each card first so its button is composed.
     */
    private fun activeNotes() = (0..2).filter { idx ->
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(idx + 1)
        compose.onAllNodes(hasText("ATT") and hasAnyAncestor(hasTestTag("note_$idx"))).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun cardControlsActivateLeaveAndEditNotes() {
        launch(pack("Tre", note(0), note(500), note(1000)))
        button(2, "MAN")
        assertEquals(listOf(2), activeNotes())
        // With three notes, leaving note 2 clamps at the last index, so note 2 stays active.
        button(2, "ATT") // leaves the last note: never past the list
        assertEquals(listOf(2), activeNotes())
        button(0, "MAN")
        button(0, "ATT")
        // Leaving note 0 makes the next note active.
        assertEquals(listOf(1), activeNotes())
        button(0, "MAN")
        fix(45.0)
        tap(0) // starts the trial: startTs
        // The end time is ten minutes from now, in HHmm format, so the leg's time is positive.
        val end = SimpleDateFormat("HHmm", Locale.US).format(Date(System.currentTimeMillis() + 600_000))
        // 0.6 km entered as note 1's end odometer, which together with the end time arms
        // auto-validation and fills in the average speed.
        compose.onNode(hasText("Odo fine km") and hasAnyAncestor(hasTestTag("note_1"))).performTextInput("0.6")
        compose.onNode(hasText("Ora fine HHMM") and hasAnyAncestor(hasTestTag("note_1"))).performTextInput(end)
        settle()
        compose.onNode(hasText("media", substring = true) and hasAnyAncestor(hasTestTag("note_1"))).assertExists()
        compose.onNode(hasText("mode MAN", substring = true)).assertExists() // the odometer edit turned auto-validation off
        fix(north(500))
        tap(1)
        // The sixth comma-separated field of the CSV row for note 2 must read 600. The CSV text is
        // the message shown if the check fails.
        assertTrue(csv(), csv().lines().any { it.startsWith("NOTE,2,") && it.split(",")[5] == "600" }) // odometer realigned
    }
}
