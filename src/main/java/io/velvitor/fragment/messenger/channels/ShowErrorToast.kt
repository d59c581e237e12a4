/*
 * Runnable that shows the exception's message as a long toast in the fragment's activity.
 */
package io.velvitor.fragment.messenger.channels

import android.widget.Toast

internal class ShowErrorToast(private val e: Exception,
                              private val fragment: ChannelsFragment) : Runnable {

    override fun run() {
        Toast.makeText(fragment.getActivity(), e.message, Toast.LENGTH_LONG).show()
    }

}
