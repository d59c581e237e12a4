package io.velvitor

import android.content.DialogInterface

internal object ApplicationActivityShowAlertDialogClosure: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = Unit
}
