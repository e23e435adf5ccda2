/*
 * The root composable of the reader. It owns every piece of trial state as a MutableState and
 * passes the same objects to the GPS listener, the bars and the body, so all of them read and
 * write one copy. On start it loads the pack and the matching saved progress off the main thread,
 * and starts the CSV log if there is nothing to resume. It asks for fine location, and once that
 * is granted it registers a GPS listener that feeds the shared states. A one-second clock and a
 * near-note check run beside it. The wait and QR dialogs are driven by flags that the body sets.
 */
package com.nortatro.rb_reader

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The state is remembered only once for each call site, so each line below keeps its own state
 * across recompositions.
 */
@Composable
private fun <T> rememberState(initial: T): MutableState<T> = remember { mutableStateOf(initial) }

/** Intent extra (Boolean) that starts the reader in auto-validate mode: no CSV, closes after the last note. */
const val EXTRA_AUTO_VALIDATE = "autoValidate"

/** Warning zone around the active note, the same 100 m that validation and range tracking use. */
private const val NEAR_M = 100f

/** The reader: holds every state of the trial once and joins the bars, the body and the GPS. */
@Composable
fun ReaderUI() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // 600 dp as the smallest width counts as a tablet, and a tablet scales the UI by 1.4.
    val isTablet = LocalConfiguration.current.smallestScreenWidthDp >= 600
    val uiScale = if (isTablet) 1.4f else 1f

    // Stays true until the pack is loaded, so the body can tell "loading" apart from "no notes".
    val isLoading = rememberState(true)
    val notes = rememberState(emptyList<NoteUI>())
    val packInfo = rememberState<PackInfo?>(null)
    val activeIdx = rememberState(0)
    val gpsLat = rememberState<Double?>(null)
    val gpsLon = rememberState<Double?>(null)
    val latStr = rememberState("--")
    val lonStr = rememberState("--")
    val gpsSpeed = rememberState<Float?>(null)
    val speedValidUntil = rememberState(0L)
    val gpsBearing = rememberState<Double?>(null)
    val filteredBearing = rememberState<Double?>(null)
    val lastSpeedLoc = rememberState<Location?>(null)
    val tripActive = rememberState(false)
    val resetTripBaseline = rememberState(false)
    val lastTripLoc = rememberState<Location?>(null)
    val odoM = rememberState(0.0)
    val odoAtLastNote = rememberState(0.0)
    val progTrip = rememberState(0.0)
    val partTrip = rememberState(0.0)
    val curLimitKmh = rememberState<Int?>(null)
    val prevLimitKmh = rememberState<Int?>(null)
    val startTs = rememberState<String?>(null)
    val endTs = rememberState<String?>(null)
    val prevNoteTimeMs = rememberState<Long?>(null)
    val tRealLimTot = rememberState(0)
    val tIdealLimTot = rememberState(0)
    val overflowFlags = rememberState(0)
    val tTot = rememberState(0)
    val pTot = rememberState(0)
    val dTot = rememberState(0)
    val pCap = rememberState(0)
    val pSkip = rememberState(0)
    val pExtra = rememberState(0)
    val pSpd = rememberState(0)
    val segMaxOverKmh = rememberState(0.0)
    val segMaxAbsKmh = rememberState(0.0)
    val overLimit = rememberState(false)
    val overLimitSince = rememberState<Long?>(null)
    val extraLastIdx = rememberState(-1)
    val extraActive = rememberState(false)
    val extraNoteIdx = rememberState<Int?>(null)
    val extraStartOdo = rememberState(0.0)
    val extraBaseM = rememberState(0)
    val extraReachedClose = rememberState(false)
    val skippedNotes = rememberState(mutableSetOf<Int>())
    // Read once from the launching intent. A context that is not an Activity, or an intent without
    // the extra, gives false.
    val autoValidate = rememberState((ctx as? Activity)?.intent?.getBooleanExtra(EXTRA_AUTO_VALIDATE, false) == true)
    val showWaitDialog = rememberState(false)
    val pdfBitmap = rememberState<Bitmap?>(null)
    val showPdf417 = rememberState(false)
    val clock = rememberState("--:--:--")
    val wasNear = rememberState(false)

    // Pack off the main thread; then resume a saved state of this same pack, or start its CSV.
    LaunchedEffect(Unit) {
        // loadPack and the hash are both read on the IO dispatcher. The hash is the second value
        // of CsvLog.readRbNameAndHash.
        val (pack, hash) = withContext(Dispatchers.IO) { loadPack(ctx) to CsvLog.readRbNameAndHash(ctx)?.second }
        packInfo.value = pack?.first
        notes.value = pack?.second.orEmpty()
        // Saved progress is used only when its rbHash equals the current hash. With no hash, or a
        // different pack, the trial starts fresh.
        val saved = RbPrefs.load(ctx)?.takeIf { hash != null && it.rbHash == hash }
        if (saved != null) {
            activeIdx.value = saved.activeIdx
            progTrip.value = saved.progTrip
            partTrip.value = saved.partTrip
            saved.csvUri?.let { CsvLog.adoptCsvUri(ctx, it.toUri()) }
        } else if (pack != null && !autoValidate.value) {
            // Auto-validate mode never starts a CSV. Without a pack there is nothing to log.
            withContext(Dispatchers.IO) { CsvLog.initCsv(ctx) }
        }
        isLoading.value = false
        // Scrolling waits until loading is off, so the list with the notes is there to scroll.
        if (saved != null) scrollToActiveNote(listState, activeIdx)
    }

    // Updates the top bar clock every second for as long as the reader is shown. The effect ends
    // with the composition.
    LaunchedEffect(Unit) {
        val f = SimpleDateFormat("HH:mm:ss", Locale.US)
        while (true) {
            clock.value = f.format(Date())
            delay(1000L)
        }
    }

    // Checked when the state is first created. The launcher result below updates it afterwards.
    val hasLocation = rememberState(
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    )
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasLocation.value = it }
    // Asks for permission only if it is not already granted.
    LaunchedEffect(Unit) { if (!hasLocation.value) askLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION) }

    // This is keyed on hasLocation, so granting the permission runs the effect again and registers
    // the listener.
    DisposableEffect(hasLocation.value) {
        val lm = ctx.getSystemService(LocationManager::class.java)
        // Without permission or a LocationManager, an empty disposable is returned and no fixes
        // arrive.
        if (!hasLocation.value || lm == null) return@DisposableEffect ReaderUIDisposable()
        val listener = ReaderLocationListener(
            accMax = 25f, minDisp = 5f, speedMinValid = 1f,
            gpsLat, gpsLon, notes, activeIdx,
            extraLastIdx, extraActive, extraStartOdo, extraNoteIdx, extraBaseM, extraReachedClose,
            odoM, curLimitKmh, segMaxOverKmh, segMaxAbsKmh, overLimitSince, overLimit,
            latStr, lonStr, lastTripLoc, partTrip, progTrip, lastSpeedLoc, gpsSpeed, speedValidUntil,
            deadBandDeg = 5f, filteredBearing = filteredBearing, gpsBearing = gpsBearing
        )
        // Asks for GPS fixes at least 1000 ms apart with no minimum distance. Using the main
        // looper means the shared states are written on the main thread.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
        LocationListenerDisposable(lm, listener)
    }

    // Every fix: one beep on entering the active note's warning zone.
    LaunchedEffect(gpsLat.value, gpsLon.value) {
        val lat = gpsLat.value
        val lon = gpsLon.value
        val note = notes.value.getOrNull(activeIdx.value)
        val d = FloatArray(1)
        // A missing fix or note coordinate means "not near". distanceBetween writes the metres
        // into d[0], which is then compared with NEAR_M.
        val near = lat != null && lon != null && note?.lat != null && note.lon != null &&
            d.also { Location.distanceBetween(lat, lon, note.lat, note.lon, it) }[0] <= NEAR_M
        updateNearWarning(near, wasNear)
    }

    Scaffold(
        topBar = { ReaderTopBarContent(gpsBearing, filteredBearing, progTrip, partTrip, clock) },
        bottomBar = {
            BottomBarContent(
                uiScale, notes, activeIdx, gpsSpeed, gpsBearing, filteredBearing, gpsLat, gpsLon, partTrip, latStr, lonStr
            )()
        }
    ) { pad ->
        ReaderUiBody(
            listState, isTablet, uiScale, ctx, scope, isLoading, notes, packInfo, activeIdx, partTrip, gpsLat, gpsLon,
            autoValidate, tripActive, resetTripBaseline, lastTripLoc, odoM, odoAtLastNote, curLimitKmh, startTs,
            prevNoteTimeMs, prevLimitKmh, tRealLimTot, tIdealLimTot, endTs, overflowFlags, tTot, pTot, dTot, pCap,
            progTrip, pSkip, pExtra, pSpd, segMaxOverKmh, segMaxAbsKmh, overLimit, overLimitSince, extraActive,
            extraNoteIdx, extraStartOdo, extraBaseM, extraReachedClose, skippedNotes, showWaitDialog, pdfBitmap, showPdf417
        )(pad)
    }

    if (showWaitDialog.value) {
        // Both the dismiss and confirm actions are empty, so the user cannot close this dialog. It
        // stays while showWaitDialog is true.
        AlertDialog(onDismissRequest = {}, confirmButton = {}, text = { Text("Fine prova: generazione QR…") })
    }
    val qr = pdfBitmap.value
    // The bitmap is copied into a local first so it can be checked for null once. The dialog needs
    // both the flag and a bitmap.
    if (showPdf417.value && qr != null) {
        AlertDialog(
            onDismissRequest = { showPdf417.value = false },
            confirmButton = { TextButton({ showPdf417.value = false }) { Text("Chiudi") } },
            text = { Image(qr.asImageBitmap(), "QR", Modifier.fillMaxWidth()) }
        )
    }
}
