/*
 * A dialog click listener that does nothing, shared as one object.
 */
package io.velvitor

import android.content.DialogInterface

internal object ApplicationActivityEmptyDialogClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = Unit
}
