/*
 * A zero-argument function object that creates a new VnnModeDialog on each call.
 */
package io.velvitor

import io.velvitor.fragment.dialog.VnnModeDialog

internal object ApplicationActivityVnnModeDialogFactory : () -> VnnModeDialog {
    override fun invoke(): VnnModeDialog {
        return VnnModeDialog()
    }
}
