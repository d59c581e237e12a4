package io.velvitor.wallet.ui

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

/** The wallet's alert dialogs, in the activity's theme. */
class DialogBuilder(activity: FragmentActivity) : AlertDialog.Builder(activity)
