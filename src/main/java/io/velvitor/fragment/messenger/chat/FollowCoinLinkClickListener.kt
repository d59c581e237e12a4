package io.velvitor.fragment.messenger.chat

import android.content.DialogInterface
import android.text.Spannable
import android.view.MotionEvent
import android.widget.TextView

internal class FollowCoinLinkClickListener(
        private val movementCheck: ChatFragment.MovementCheck,
        private val widget: TextView,
        private val buffer: Spannable,
        private val event: MotionEvent) : DialogInterface.OnClickListener {
    // Hands the touch over to the superclass handling of the movement method
    override fun onClick(di: DialogInterface?, i: Int) {
        // The widget, text and touch event captured earlier are replayed only once the dialog is
        // confirmed.
        movementCheck.superOnTouchEvent(widget, buffer, event)
    }

}
