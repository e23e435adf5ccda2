/*
 * Tests the reader's rules and helpers directly, without an activity: speed limits taken from
 * icons, geodesy helpers, barcode encoding and saving, the CSV log layout, the road painter's
 * pixels, and ReaderLocationListener's odometer, speed, bearing and overspeed handling. The
 * listener tests drive a private Gps fixture. It wires the listener to its own mutable states,
 * feeds it synthetic fixes with a controlled time, and the assertions then read those states. The
 * CSV tests first install a one-note pack titled "Csv", because the log file's name starts with
 * the pack title, and they read results through csv() and MediaProviderStub's root.
 */
package com.nortatro.rb_reader

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.io.File
import java.util.zip.Inflater
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class RulesTest : ReaderTestBase() {
    /**
     * Only the icon count and icon names are set; every other positional field of NoteUI is null
     * or empty.
     */
    private fun n(vararg icons: String) = NoteUI(null, null, "", null, null, null, icons.size, icons.toList())

    @Test
    fun limitInForceFollowsLimitAndEndIcons() {
        // limitChangeFrom returns (new limit, end flag): a name holding "limite_50", even with a
        // prefix as in "S02_limite_50", gives 50, and "fine_limite" sets the end flag.
        assertEquals(50 to false, limitChangeFrom(n("casa", "S02_limite_50")))
        assertEquals(null to true, limitChangeFrom(n("fine_limite")))
        assertEquals(null to false, limitChangeFrom(n("casa")))
        val notes = listOf(n("limite_70"), n(), n("limite_50"), n("fine_limite"), n())
        // Traced over indices -1..4: before any note null, 70 from note 0, 70 carried through the
        // iconless note, 50, cleared to null by fine_limite, and still null after it.
        assertEquals(listOf(null, 70, 70, 50, null, null), (-1..4).map { computeLimitUpTo(notes, it) })
    }

    @Test
    fun destPointAndWrap180OnKnownValues() {
        // One kilometre due east at 45° moves longitude by about 1000 / (111195 · cos 45°) ≈
        // 0.012718°, and latitude drops slightly because the great circle bends toward the
        // equator.
        val (lat, lon) = destPoint(45.0, 9.0, 90f, 1000.0)
        assertEquals(44.9999993, lat, 1e-7)
        assertEquals(9.012718, lon, 1e-5)
        // 111,195 m north is one degree, the same factor north() uses.
        val north = destPoint(45.0, 9.0, 0.0, 111_195.0)
        assertEquals(46.0, north.first, 1e-4)
        // Angles fold into (-180, 180]: 190 gives -170, -190 gives 170, 630 gives -90, and 180
        // stays 180 rather than -180.
        assertEquals(listOf(-170f, 170f, 0f, 180f, -90f), listOf(190f, -190f, 360f, 180f, 630f).map { wrap180(it) })
    }

    @Test
    fun barcodeCallsEncodeAndSaveThePayload() {
        assertEquals("BB8", base45Encode("AB".toByteArray()))
        // Byte pairs encode to three characters and a trailing single byte to two, so 7 bytes give
        // 3 · 3 + 2 = 11 characters.
        assertEquals("%69 VD92EX0", base45Encode("Hello!!".toByteArray()))
        val text = "0421612261030001130000000000000000000000000".repeat(5).toByteArray()
        val packed = zlibCompress(text)
        // 0x78 is the first byte of a zlib header, so Inflater with default settings can read the
        // payload back.
        assertEquals(0x78, packed[0].toInt() and 0xFF)
        val back = ByteArray(text.size).also { Inflater().apply { setInput(packed) }.inflate(it) }
        assertArrayEquals(text, back)
        // The first line is trimmed and must be 15 digits; its first three, "042", are the team,
        // and the event here is null. The 14-digit line in the next assertion yields nothing.
        assertEquals("042" to null, extractTeamEventFromCsvText("\n 042161226103000 \nNOTE"))
        assertEquals(null to null, extractTeamEventFromCsvText("04216122610300\nNOTE,1,a,b,c,d,e,f"))
        assertEquals("META", buildRbkPayload("E", "042", " META \n"))
        // The PNG is saved through MediaProviderStub into Download/RB_Reader; IS_PENDING must read
        // 0 afterwards, and the requested width 64 must come back as the decoded width.
        val uri = BarcodeUtils.saveBarcodePngToDownloads(app, pdf417Bitmap("042", 64), "qr.png")!!
        app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.IS_PENDING), null, null, null)!!.use {
            assertTrue(it.moveToFirst()); assertEquals(0, it.getInt(0))
        }
        assertEquals(64, BitmapFactory.decodeFile(File(media.root, "Download/RB_Reader/qr.png").path).width)
    }

    private fun csvPack() = installZipIntoCurrentPack(app, android.net.Uri.fromFile(pack("Csv", note(0))))

    @Test
    fun csvLogWritesHeaderRowsAndEnd() {
        csvPack()
        // The team "42" appears zero-padded to three digits at the start of the 15-digit header.
        assertTrue(CsvLog.initCsv(app, teamId = "42"))
        CsvLog.appendNote(app, 1, "T", 45.0, 9.0, 10, 20, null, 9.5, "50", "123")
        CsvLog.appendNoteD(app, 2, "T", null, null, 1, 2, 3.0, 4.0, null, "12345", 7)
        CsvLog.appendEnd(app, "T2")
        val l = csv().lines()
        assertTrue(l[0], l[0].matches(Regex("042\\d{12}")))
        // Coordinates are written with six decimals and a null field as an empty column.
        assertEquals("NOTE,1,T,45.000000,9.000000,10,20,,9.500000,50,123", l[1])
        // Traced from the expected row: "12345" is written as "2345", 7 is padded to "0007", and
        // the Double fields 3.0 and 4.0 keep their plain format.
        assertEquals("NOTE,2,T,,,1,2,3.0,4.0,,2345,0007", l[2])
        assertEquals("END,T2", l[3])
        // The file name starts with the pack title followed by the team.
        assertTrue(File(media.root, "Download/RB_Reader").list()!!.single().startsWith("Csv42"))
    }

    @Test
    fun metaLineKeepsTheHeaderAndWritesWidthsAndAverageSpeed() {
        csvPack()
        CsvLog.initCsv(app)
        app.contentResolver.openOutputStream(CsvLog.currentCsvUri(app)!!, "wt")!!.use {
            // "wt" truncates the log and writes a header followed by a CRLF, a blank line and a
            // lone "0" line before a note row, so the test shows these lines are replaced by the
            // new meta line.
            it.write("042161226100000\r\n\n0\nNOTE,1\n".toByteArray())
        }
        CsvLog.updateMetaExtended(app, 12, 900, 12345, 7, 40, 15_000, "110000") // 15 km in one hour
        // After the 15-digit header: end "110000", 12 → "0012", 900 → "0900", 12345 capped at
        // "9999", 7 → "0007", 40 → "0040", 15,000 m → "00150" in tenths of a kilometre, and 15
        // km/h → "150" in tenths.
        assertEquals("042161226100000" + "110000" + "0012" + "0900" + "9999" + "0007" + "0040" + "00150" + "150" + "\nNOTE,1\n", csv())
        CsvLog.updateMetaExtended(app, 0, 0, 0, 0, 0, 15_000, null)
        // Zero counts and a null end give "000000" and twenty zeros; the distance stays "00150"
        // while the speed becomes "000".
        assertTrue(csv().startsWith("042161226100000000000" + "0".repeat(20) + "00150000\n"))
    }

    @Test
    fun reinitCsvFindsItsFileAgainByName() {
        csvPack()
        assertTrue(CsvLog.reinitCsv(app, "7"))
        val first = CsvLog.currentCsvUri(app)
        assertTrue(CsvLog.reinitCsv(app, "8"))
        // A second reinitCsv reuses the same file, found by name, and rewrites the header with the
        // new team, "008".
        assertEquals(first, CsvLog.currentCsvUri(app))
        assertTrue(csv().startsWith("008"))
    }

    @Test
    fun qrWithoutTeamOnlySaysSo() {
        val wait = mutableStateOf(true)
        val show = mutableStateOf(false)
        // With no team number recorded, the task only shows a toast and leaves both flags false.
        Pdf417SaveTask(app, wait, mutableStateOf<Bitmap?>(null), show).run()
        assertEquals("Manca il numero veicolo", ShadowToast.getTextOfLatestToast())
        assertFalse(wait.value || show.value)
    }

    @Test
    fun boardTurnsTheExitOfMiddleNotesOnly() {
        // Each note enters at 0° and leaves at 90° on road type 1; the painter treats the first
        // note differently from the middle ones.
        val mid = NoteUI(null, null, "", null, null, null, 0, bearingIn = 0f, bearingOut = 90f, roadTypeOut = 1)
        val notes = listOf(mid, mid, mid)
        // Density 1 on a 300 px canvas makes drawing units equal to pixels, so the centre is (150,
        // 150).
        fun draw(idx: Int): Bitmap = ImageBitmap(300, 300).also { img ->
            CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(img), Size(300f, 300f)) {
                RoadCanvasPainter(idx, mid, mutableStateOf(notes))(this)
            }
        }.asAndroidBitmap()
        val blue = android.graphics.Color.BLUE
        val middle = draw(1)
        assertEquals(android.graphics.Color.WHITE, middle.getPixel(150, 150)) // the centre blob
        assertEquals(blue, middle.getPixel(250, 154)) // exit to the right, 90° from the entry
        assertEquals(0, middle.getPixel(50, 154))
        assertEquals(blue, middle.getPixel(154, 250)) // entry from below: the previous note's exit type
        val first = draw(0)
        assertEquals(blue, first.getPixel(154, 50)) // first note: straight on
        assertEquals(0, first.getPixel(250, 154))
    }

    /** A ReaderLocationListener with its states, as ReaderUI builds it. */
    private class Gps {
        val lat = mutableStateOf<Double?>(null); val lon = mutableStateOf<Double?>(null)
        val odoM = mutableStateOf(0.0); val partTrip = mutableStateOf(0.0); val progTrip = mutableStateOf(0.0)
        val limit = mutableStateOf<Int?>(null); val over = mutableStateOf(false); val overSince = mutableStateOf<Long?>(null)
        val speed = mutableStateOf<Float?>(null); val filtered = mutableStateOf<Double?>(null); val bearing = mutableStateOf<Double?>(null)
        /**
         * The arguments follow ReaderLocationListener's constructor order by position; only the
         * states kept as fields are read, and the rest are fresh states that no test checks.
         */
        val listener = ReaderLocationListener(
            25f, 5f, 1f, lat, lon, mutableStateOf(emptyList()), mutableStateOf(0),
            mutableStateOf(-1), mutableStateOf(false), mutableStateOf(0.0), mutableStateOf(null), mutableStateOf(0), mutableStateOf(false),
            odoM, limit, mutableStateOf(0.0), mutableStateOf(0.0), overSince, over, mutableStateOf(""), mutableStateOf(""),
            mutableStateOf(null), partTrip, progTrip, mutableStateOf(null), speed, mutableStateOf(0L), 5f, filtered, bearing
        )
        /**
         * Fix time in milliseconds, advanced by dt before each fix, so the first fix is at 2000
         * and speed from two fixes has a known interval.
         */
        var t = 0L
        fun fix(metres: Double, acc: Float = 5f, speed: Float? = null, bearing: Float? = null, dt: Long = 2000) {
            t += dt
            listener.onLocationChanged(Location("gps").apply {
                latitude = 45.0 + metres / 111_195.0; longitude = 9.0; accuracy = acc; time = t
                speed?.let { this.speed = it }
                bearing?.let { this.bearing = it }
            })
        }
    }

    @Test
    fun tripCountsOnlyAccurateFixesBeyondMinDisplacement() {
        val g = Gps()
        g.fix(0.0)
        g.fix(2.0)
        g.fix(4.0)
        // The fixes at 2 m and 4 m stay too close to the first to count.
        assertEquals(0.0, g.odoM.value, 0.0)
        g.fix(6.0)
        // The 6 m fix counts all 6 m, the 50 m-accuracy fix is ignored, and the accurate fix at
        // 100 m adds 94 m; both trip totals read 0.1 km.
        assertEquals(6.0, g.odoM.value, 0.1)
        g.fix(100.0, acc = 50f)
        assertEquals(6.0, g.odoM.value, 0.1)
        g.fix(100.0)
        assertEquals(100.0, g.odoM.value, 0.1)
        assertEquals(0.1, g.partTrip.value, 1e-4)
        assertEquals(0.1, g.progTrip.value, 1e-4)
    }

    @Test
    fun speedComesFromTheGpsOrFromFixesApart() {
        val g = Gps()
        g.fix(0.0, speed = 12f)
        assertEquals(12f, g.speed.value)
        g.fix(20.0, dt = 2000)
        // With no GPS speed, 20 m in 2000 ms gives 10 m/s; a reported 0.5 m/s clears the speed to
        // null.
        assertEquals(10f, g.speed.value!!, 0.1f)
        g.fix(20.0, speed = 0.5f)
        assertNull(g.speed.value)
    }

    @Test
    fun bearingFilterDropsChangesInsideTheDeadBand() {
        val g = Gps()
        g.fix(0.0, bearing = 100f)
        assertEquals(100.0, g.filtered.value!!, 0.0)
        g.fix(0.0, bearing = 103f)
        // A 3° change falls inside the dead band, so the filtered bearing stays at 100.
        assertEquals(100.0, g.filtered.value!!, 0.0)
        g.fix(0.0, bearing = 120f) // slow: alpha 0.25
        // Slow smoothing: 100 + 0.25 · (120 − 100) = 105.
        assertEquals(105.0, g.bearing.value!!, 1e-9)
        g.fix(0.0, bearing = 350f, speed = 20f) // fast: alpha 0.6, the short way round
        assertEquals((105.0 - 0.6 * 115.0 + 360.0) % 360.0, g.bearing.value!!, 1e-6)
        val noBearing = Gps().apply { fix(0.0); fix(100.0) } // northwards, bearing from the two fixes
        // Without a GPS bearing, the bearing comes from two fixes due north, so 0°.
        assertEquals(0.0, noBearing.filtered.value!!, 1e-6)
    }

    @Test
    fun overspeedIsFlaggedAfterHalfASecondOverTheLimit() {
        val g = Gps()
        g.fix(0.0, speed = 15f)
        assertNull(g.overSince.value) // no limit known
        g.limit.value = 50
        g.fix(0.0, speed = 15f)
        // 15 m/s is 54 km/h, over the 50 limit, so the time it started is recorded but the flag
        // waits.
        assertNotNull(g.overSince.value)
        assertFalse(g.over.value)
        android.os.SystemClock.sleep(600)
        // SystemClock has moved 600 ms, past the half second, so this fix raises the flag; 10 m/s
        // (36 km/h) then clears both states.
        g.fix(0.0, speed = 15f)
        assertTrue(g.over.value)
        g.fix(0.0, speed = 10f)
        assertNull(g.overSince.value)
        assertFalse(g.over.value)
    }
}
