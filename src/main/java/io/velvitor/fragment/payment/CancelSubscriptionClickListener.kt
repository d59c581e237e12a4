/*
 * Asks the user to confirm cancelling a subscription in a dialog that can't be dismissed by back
 * or outside taps. On "yes" it shows the fragment's progress bar, sends the cancel event through
 * the fragment's uiEvent and closes the dialog. On "no" it only closes the dialog.
 */
package io.velvitor.fragment.payment

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import android.view.View
import android.widget.ProgressBar

import io.velvitor.R

class CancelSubscriptionClickListener(private val fragment: SubscriptionInfoFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Nothing happens when the fragment has no activity, because the dialog builder needs the
        // activity as its context.
        fragment.activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle(R.string.cancel_subscription)
                    .setMessage(R.string.need_cancel_subscription)
                    .setIcon(R.drawable.icon)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes) { dialog, _ ->
                        fragment.requireView().findViewById<ProgressBar>(R.id.progress_bar)?.run {
                            visibility = View.VISIBLE
                        }
                        fragment.uiEvent.onCancelSubscriptionEvent()
                        dialog.cancel()
                    }
                    .setNegativeButton(R.string.no) { dialog, _ ->
                        dialog.cancel()
                    }
            builder.create().show()
        }
    }
}
