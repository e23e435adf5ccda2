/*
 * Plays short tones on the music stream at volume 80 through one shared ToneGenerator, and
 * swallows any exception, including calls made after release().
 */
package com.nortatro.rb_reader

import android.media.AudioManager
import android.media.ToneGenerator

internal object Beeper {
    private val tg = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
    fun beep(ms: Int = 120) { try { tg.startTone(ToneGenerator.TONE_PROP_BEEP, ms) } catch (_: Exception) {} }
    fun near(ms: Int = 180) { try { tg.startTone(ToneGenerator.TONE_PROP_ACK, ms) } catch (_: Exception) {} }
    fun release() { try { tg.release() } catch (_: Exception) {} }
}
