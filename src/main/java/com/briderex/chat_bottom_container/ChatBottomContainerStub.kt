package com.briderex.chat_bottom_container

import ime.ImeHeightObserver
import android.view.View

/**
 * Attaches IME height callbacks to the given Flutter view container.
 */
class ChatBottomContainerStub {
    fun initialize(
        flutterViewContainer: View,
        onImeHeightChanging: (Float) -> Unit,
        onImeHeightChangeFinally: (Float) -> Unit
    ) {
        // A new observer is created on every call and attached to the given container.
        ImeHeightObserver(onImeHeightChanging, onImeHeightChangeFinally).attach(flutterViewContainer)
    }
}
