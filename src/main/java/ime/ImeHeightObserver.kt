/*
 * Tracks one view's keyboard inset through two platform hooks. The insets listener stores the
 * latest height and reports it as final whenever no keyboard animation is running. The
 * inset-animation callback reports per-frame heights while one is. The shared animating flag stops
 * the listener from reporting mid-animation, and onEnd then reports the height the listener last
 * stored. Both hooks need API 30.
 */
package ime

import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsAnimation

/**
 * Reports the keyboard (IME) height in pixels from a view's window insets: while the keyboard
 * animates ([onImeHeightChanging]) and once it settles ([onImeHeightChangeFinally]).
 */
class ImeHeightObserver(
    private val onImeHeightChanging: (Float) -> Unit,
    private val onImeHeightChangeFinally: (Float) -> Unit
) {
    private var animating = false
    private var imeHeight = 0f

    fun attach(view: View) {
        view.setOnApplyWindowInsetsListener { v, insets ->
            imeHeight = imeHeight(insets)
            if (!animating) {
                onImeHeightChangeFinally(imeHeight)
            }
            // Passes the insets on to the view's own handling, which installing a listener would
            // otherwise replace.
            v.onApplyWindowInsets(insets)
        }
        view.setWindowInsetsAnimationCallback(
            object : WindowInsetsAnimation.Callback(DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
                override fun onPrepare(animation: WindowInsetsAnimation) {
                    if (animation.typeMask and WindowInsets.Type.ime() != 0) animating = true
                }

                override fun onProgress(
                    insets: WindowInsets,
                    runningAnimations: MutableList<WindowInsetsAnimation>
                ): WindowInsets {
                    if (runningAnimations.any { it.typeMask and WindowInsets.Type.ime() != 0 }) {
                        onImeHeightChanging(imeHeight(insets))
                    }
                    return insets
                }

                override fun onEnd(animation: WindowInsetsAnimation) {
                    // The ends of animations that do not involve the keyboard, such as system bar
                    // changes, leave the flag and listeners untouched.
                    if (animation.typeMask and WindowInsets.Type.ime() == 0) return
                    animating = false
                    onImeHeightChangeFinally(imeHeight)
                }
            })
    }

    private fun imeHeight(insets: WindowInsets): Float =
        insets.getInsets(WindowInsets.Type.ime()).bottom.toFloat()
}
