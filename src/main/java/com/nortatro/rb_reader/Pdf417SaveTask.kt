package com.nortatro.rb_reader

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Genera il QR code dal CSV corrente, lo salva in "Scaricati" e lo mostra in UI.
 */
internal class Pdf417SaveTask(private val ctx: Context,

                    private val showWaitDialog: MutableState<Boolean>,

                    private val pdfBitmap: MutableState<Bitmap?>,

                    private val showPdf417: MutableState<Boolean>) : Runnable {
	/**
	 * Any path through this method must end with showWaitDialog cleared, or the wait dialog stays
	 * open.
	 */
	override fun run() {
			// Legge il testo del CSV corrente; vuoto se assente o illeggibile
			val csv = (CsvLog.currentCsvUri(ctx)?.let { uri ->
				try {
					// A missing URI, a null stream or a read error all give an empty string rather
					// than an exception.
					ctx.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
				} catch (_: Exception) {
					""
				}
			} ?: "")

			val (teamId, eventId) = extractTeamEventFromCsvText(csv)
			// A missing event id still yields a payload, using a fixed fallback.
			val eventForPayload = eventId ?: "EVENT-DEFAULT"

			if (!teamId.isNullOrBlank()) {
				try {
					val firstLine = csv.lineSequence().firstOrNull { it.isNotBlank() }
					val timestampMs = System.currentTimeMillis()
					val raw = buildRbkPayload(eventForPayload, teamId, firstLine ?: "")
					val bmp = pdf417Bitmap(raw)

					// Salva su "Scaricati"
					val baseName = "RB_${teamId.replace(Regex("[^A-Za-z0-9_-]"), "_")}_${timestampMs}.png"
					val saved = BarcodeUtils.saveBarcodePngToDownloads(ctx, bmp, baseName)
					// A failed save only warns; the bitmap is still shown below.
					if (saved == null) Toast.makeText(ctx, "Errore salvataggio QR", Toast.LENGTH_SHORT).show()

					// Mostra l'immagine in un Dialog in UI
					pdfBitmap.value = bmp
					Beeper.beep()
					showPdf417.value = true
				} catch (e: Exception) {
					Toast.makeText(ctx, "Errore QR: ${e.message ?: "sconosciuto"}", Toast.LENGTH_LONG).show()
				} finally {
					// Runs after both success and an exception.
					showWaitDialog.value = false
				}
			} else {
				Toast.makeText(ctx,"Manca il numero veicolo", Toast.LENGTH_SHORT).show()
				showWaitDialog.value = false
			}
		}
}
