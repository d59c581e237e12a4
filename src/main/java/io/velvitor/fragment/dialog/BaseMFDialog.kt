/*
 * A common dialog base that keeps its instance across configuration changes and applies
 * BaseDialogStyle to every subclass.
 */
package io.velvitor.fragment.dialog

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import io.velvitor.R

open class BaseMFDialog: DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        setStyle(STYLE_NORMAL, R.style.BaseDialogStyle)
    }

}
