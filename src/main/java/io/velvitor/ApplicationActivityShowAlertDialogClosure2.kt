package io.velvitor

import android.support.v7.app.AlertDialog

internal class ApplicationActivityShowAlertDialogClosure2(private val dialog: AlertDialog): Runnable {
    override fun run() {
        dialog.show()
    }
}
