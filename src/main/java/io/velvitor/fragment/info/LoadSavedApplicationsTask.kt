/*
 * Reads every stored application through the DAO on a background thread, then fills the fragment's
 * appAdapter with the result.
 */
package io.velvitor.fragment.info

import io.velvitor.persistence.room.VnnSettingsDatabaseHolder

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.onComplete

internal class LoadSavedApplicationsTask(private val fragment: VnnSettingsFragment) : (AnkoAsyncContext<VnnSettingsFragment>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<VnnSettingsFragment>) {
        val data = VnnSettingsDatabaseHolder
                .getVnnApplicationsDatabase(fragment.context!!)
                .vnnApplicationDao()
                .getAll()

        // The adapter is filled inside onComplete so the change runs on the main thread, not the
        // worker thread.
        asyncContext.onComplete {
            fragment.appAdapter.init(data)
        }
    }

}
