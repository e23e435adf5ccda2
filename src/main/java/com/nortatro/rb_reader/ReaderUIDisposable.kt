package com.nortatro.rb_reader

import androidx.compose.runtime.DisposableEffectResult

// Nothing to release on dispose.
class ReaderUIDisposable : DisposableEffectResult {
    /**
     * Empty body only satisfies DisposableEffect's required result.
     */
    override fun dispose() {}

}
