/*
 * Detects the soft keyboard opening or closing by comparing the root view height with the visible
 * window frame on each global layout pass. The message list scrolls to its last item only when
 * that state flips.
 */
package io.velvitor.fragment.messenger.chat

import android.graphics.Rect
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import io.velvitor.R

// Scrolls to the last message whenever the soft keyboard opens or closes
class KeyboardVisibilityListener(private val parentView: View, private val fragment: ChatFragment) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Threshold in dp, 148 from Lollipop on and 100 before; at density 2.0, 148 dp becomes 296 px.
     */
    private val estimatedKeyboardDP = 100 + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 48 else 0
    private val rect = Rect()
    private var alreadyOpen: Boolean = false

    override fun onGlobalLayout() {
        val estimatedKeyboardHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, estimatedKeyboardDP.toFloat(), parentView.resources.displayMetrics).toInt()
        parentView.getWindowVisibleDisplayFrame(rect)
        val heightDiff = parentView.rootView.height - (rect.bottom - rect.top)
        val isShown = heightDiff >= estimatedKeyboardHeight

        if (isShown == alreadyOpen) {
            return
        }
        alreadyOpen = isShown

        fragment.requireView().findViewById<ZoomingRecyclerView>(R.id.messagesRecycler)?.scrollToPosition(fragment.messagesAdapter.lastIndex)
    }
}
