/*
 * A Runnable that shows the given AlertDialog when it runs.
 */
package io.velvitor

import androidx.appcompat.app.AlertDialog

internal class ApplicationActivityShowDialogRunnable(private val dialog: AlertDialog): Runnable {
    override fun run() {
        dialog.show()
    }
}
