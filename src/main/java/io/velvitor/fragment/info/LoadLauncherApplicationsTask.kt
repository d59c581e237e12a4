/*
 * Builds the chooser's list of launchable applications on a background thread. It asks the package
 * manager for every launcher-category activity and wraps each one as an Application with no
 * download URL. When linkedInPackageName is not installed, it appends an entry marked not
 * installed that points at linkedInDownloadUrl. Inside onComplete, which Anko runs on the main
 * thread, it hands the finished list to the adapter and hides the progress bar.
 */
package io.velvitor.fragment.info

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ProgressBar

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.onComplete

internal class LoadLauncherApplicationsTask(
        private val context: Context,
        private val adapter: VnnSettingsFragment.ApplicationsChooseAdapter,
        private val bar: ProgressBar,
        private val setup: ViewCreatedSetup
) : (AnkoAsyncContext<VnnSettingsFragment>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<VnnSettingsFragment>) {
        val launcherIntent = Intent(Intent.ACTION_MAIN, null)
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER)

        val pm = context.packageManager
        val pkgAppsList = pm.queryIntentActivities(launcherIntent, PackageManager.GET_META_DATA)

        // There is one entry per activity, not per package, so an app with two launcher activities
        // appears twice; for example, 12 activities plus a missing linkedInPackageName give 13
        // entries.
        val result = pkgAppsList.map { resolveInfo ->
            VnnSettingsFragment.Application(
                    resolveInfo.activityInfo.packageName,
                    resolveInfo.loadLabel(pm).toString(),
                    null,
                    resolveInfo.loadIcon(pm)
            )
        }.toMutableList()

        try {
            pm.getPackageInfo(setup.fragment.linkedInPackageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            // LinkedIn is not installed: offer it as a downloadable entry
            val addApplication = VnnSettingsFragment.Application(
                    setup.fragment.linkedInPackageName,
                    "Linked In",
                    setup.fragment.linkedInDownloadUrl,
                    pm.defaultActivityIcon
            )
            addApplication.installed = false

            result.add(addApplication)
        }

        asyncContext.onComplete {
            adapter.init(result)
            bar.visibility = View.GONE
        }
    }

}
