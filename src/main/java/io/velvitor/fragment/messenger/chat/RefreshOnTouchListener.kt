/*
 * Touch listener that, when a finger is lifted while the message list shows its last item
 * completely or shows none, turns on the swipe spinner and calls the fragment's refresh.
 */
package io.velvitor.fragment.messenger.chat

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.recyclerview.widget.LinearLayoutManager
import android.view.MotionEvent
import android.view.View
import io.velvitor.R

internal class RefreshOnTouchListener(private val fragment: ChatFragment) : View.OnTouchListener {
    // Starts a refresh when a touch ends while the last item, or none, is fully visible
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_UP) {
            // -1 means no item is completely visible.
            val lastPosition = (fragment.requireView().findViewById<ZoomingRecyclerView>(R.id.messagesRecycler).layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()

            val adapter = (fragment.requireView().findViewById<ZoomingRecyclerView>(R.id.messagesRecycler).adapter)

            if (adapter != null) {
                // With 5 items lastIndex is 4; an empty list gives 0 and is matched by the -1
                // case.
                val lastIndex = if (adapter.itemCount > 0) adapter.itemCount - 1 else 0

                // The isRefreshing check stops a second refresh from starting while one runs.
                if (!fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing && (lastPosition == lastIndex || lastPosition == -1)) {
                    fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).post(object : Runnable {
                        override fun run() {
                            fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = true

                            fragment.refresh()
                        }
                    })
                }
            }
        }
        // False leaves the touch to the view's own handling, so scrolling still works.
        return false
    }
}
