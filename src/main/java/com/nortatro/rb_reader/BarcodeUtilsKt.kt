/*
 * Top-level helpers for turning text into a scannable image: zlib compression, Base45 encoding,
 * and rendering a string as a QR bitmap, plus a parser that reads a team code from CSV text. Their
 * inputs and outputs are byte arrays and strings, so they can be chained. The JvmName annotation
 * fixes the Java class name that holds these functions.
 */
@file:JvmName("BarcodeUtilsKt")

package com.nortatro.rb_reader

import android.graphics.Bitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Only the first non-blank line counts. If it is at least 15 characters after trimming, the result
 * is its first three characters paired with null; otherwise both are null.
 */
fun extractTeamEventFromCsvText(csvText: String): Pair<String?, String?> {
    val first = csvText.lineSequence().firstOrNull { it.isNotBlank() } ?: return null to null
    val trimmed = first.trim()
    if (trimmed.length < 15) return null to null
    val team = trimmed.substring(0, 3)
    return team to null
}

/**
 * There are 45 symbols, and a symbol's index is its digit value.
 */
private val B45 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ \$%*+-./:".toCharArray()
fun base45Encode(data: ByteArray): String {
    val out = StringBuilder()
    var i = 0
    while (i < data.size) {
        if (i + 1 < data.size) {
            // Each byte pair forms a big-endian value from 0 to 65535, written as three base-45
            // digits with the least significant first. For example, bytes 0x01 and 0x02 give
            // n=258, so a=33, b=5 and c=0, and the output is "X50".
            val n = ((data[i].toInt() and 0xFF) * 256) + (data[i + 1].toInt() and 0xFF)
            val c = n / (45 * 45)
            val b = (n / 45) % 45
            val a = n % 45
            out.append(B45[a]).append(B45[b]).append(B45[c])
            i += 2
        } else {
            // A trailing odd byte (0..255) needs only two digits. For example, 255 gives a=30 and
            // b=5, which is "U5".
            val n = (data[i].toInt() and 0xFF)
            val b = n / 45
            val a = n % 45
            out.append(B45[a]).append(B45[b])
            i += 1
        }
    }
    return out.toString()
}

fun zlibCompress(input: ByteArray): ByteArray {
    // Setting nowrap=false keeps the zlib header and the Adler-32 trailer, so the output is a zlib
    // stream rather than raw deflate.
    val deflater = java.util.zip.Deflater(
        java.util.zip.Deflater.DEFAULT_COMPRESSION,
        /* nowrap = */ false
    )
    deflater.setInput(input)
    deflater.finish()

    val buffer = ByteArray(8192)
    val bos = java.io.ByteArrayOutputStream()
    // Because finish() was called, deflate keeps emitting output in 8 KB chunks until the whole
    // stream, trailer included, has been written.
    while (!deflater.finished()) {
        val n = deflater.deflate(buffer)
        bos.write(buffer, 0, n)
    }
    // Calling end() frees the deflater's native memory.
    deflater.end()
    return bos.toByteArray()
}

fun buildRbkPayload(eventId: String, equipId: String, metaLine: String): String {
    return metaLine.trim()
}

fun pdf417Bitmap(data: String, sizePx: Int = 1024): Bitmap {
    val hints = mapOf(
        EncodeHintType.CHARACTER_SET to "ISO-8859-1",
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 1
    )
    // Encodes a QR code with error correction level M and a one-module quiet zone. With
    // ISO-8859-1, each character becomes one byte.
    val bitMatrix = QRCodeWriter().encode(
        data, BarcodeFormat.QR_CODE, sizePx, sizePx, hints
    )
    // The size is taken from the matrix, which can be larger than sizePx when the code needs more
    // modules.
    val w = bitMatrix.width
    val h = bitMatrix.height
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

    // Dark modules => black, light modules => white
    for (y in 0 until h) {
        for (x in 0 until w) {
            val black = bitMatrix.get(x, y) // true = dark
            bmp.setPixel(x, y, if (black) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        }
    }
    return bmp
}
