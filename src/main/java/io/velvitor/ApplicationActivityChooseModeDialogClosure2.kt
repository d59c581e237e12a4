package io.velvitor

import io.velvitor.fragment.dialog.VnnModeDialog

internal object ApplicationActivityChooseModeDialogClosure2 : () -> VnnModeDialog {
    override fun invoke(): VnnModeDialog {
        return VnnModeDialog()
    }
}
