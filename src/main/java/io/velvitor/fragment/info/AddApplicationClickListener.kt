/*
 * Opens the Add application dialog from the settings screen. The dialog has a Cancel button and a
 * recycler of applications. The recycler is filled in the background by
 * LoadLauncherApplicationsTask, which also gets the progress bar. A pick is handled by
 * ChooseApplicationListener, which shares one ViewCreatedSetup with the task.
 */
package io.velvitor.fragment.info

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.velvitor.R

import org.jetbrains.anko.doAsync

internal class AddApplicationClickListener(val fragment: VnnSettingsFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        val setup = ViewCreatedSetup(fragment)
        // If the fragment is no longer attached, its context is null and the click does nothing.
        fragment.context?.let { ctx ->
            val content = LayoutInflater.from(ctx).inflate(R.layout.mfc_dialog_applications, null)
            val dialog = AlertDialog.Builder(ctx)
                    .setTitle(R.string.add_application)
                    .setView(content)
                    .create()
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.cancel), DismissDialogClickListener(dialog))
            dialog.setOnShowListener(BlackButtonsShowListener(dialog, ctx))

            val adapter = fragment.ApplicationsChooseAdapter(ChooseApplicationListener(ctx, dialog, setup))
            val recycler = content.findViewById<RecyclerView>(R.id.recycler_applications)
            recycler.adapter = adapter
            recycler.layoutManager = LinearLayoutManager(ctx)
            val bar = content.findViewById<ProgressBar>(R.id.progress_bar)
            // Anko doAsync runs the loading task off the main thread. The dialog is shown right
            // after this line without waiting, so it can appear before the list is filled.
            fragment.doAsync(task = LoadLauncherApplicationsTask(ctx, adapter, bar, setup))

            dialog.show()
        }
    }

}
