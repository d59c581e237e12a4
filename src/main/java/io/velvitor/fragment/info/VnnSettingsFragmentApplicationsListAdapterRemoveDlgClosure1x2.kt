package io.velvitor.fragment.info

import android.content.DialogInterface

internal object VnnSettingsFragmentApplicationsListAdapterRemoveDlgClosure1x2 : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        dialogInterface!!.cancel()
    }

}
