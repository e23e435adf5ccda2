/*
 * The activity keeps the screen on while it is shown. When it is started or re-delivered an intent
 * carrying a data URI, it passes that URI to installZipIntoCurrentPack and shows ReaderUI. A
 * launch without a URI shows InfoScreen.
 */
package com.nortatro.rb_reader

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val incoming = intent?.data
        if (incoming != null) {
            installZipIntoCurrentPack(this, incoming)
        }

        setContent {
            if (incoming != null) ReaderUI() else InfoScreen()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, so the onCreate that recreate() triggers reads this
        // URI and picks ReaderUI.
        setIntent(intent)
        val uri = intent.data
        if (uri != null) {
            installZipIntoCurrentPack(this, uri)
            recreate()
        }
    }

    private fun isSkipped(): Boolean = false
}
