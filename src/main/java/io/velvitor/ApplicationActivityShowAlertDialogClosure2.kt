package io.velvitor

import androidx.appcompat.app.AlertDialog

internal class ApplicationActivityShowAlertDialogClosure2(private val dialog: AlertDialog): Runnable {
    override fun run() {
        dialog.show()
    }
}
