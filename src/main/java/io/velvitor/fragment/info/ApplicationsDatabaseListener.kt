/*
 * Writes changes from the application list into the stored applications table. Each add, update or
 * remove callback turns the UI item into a VnnApplication entity and passes it to the matching DAO
 * call on a background thread through doAsync. The fragment is the only state the calls share, and
 * it is used only to reach the database context. Install requests do nothing here.
 */
package io.velvitor.fragment.info

import io.velvitor.persistence.room.VnnSettingsDatabaseHolder
import io.velvitor.persistence.room.entity.VnnApplication

import org.jetbrains.anko.doAsync

class ApplicationsDatabaseListener(val fragment: VnnSettingsFragment) : VnnSettingsFragment.IApplicationsAdapterListener {

    override fun onUpdate(item: VnnSettingsFragment.Application) {
        // The context is read on the calling thread, before the block is queued, so the background
        // work does not touch the fragment later; if the fragment is detached, !! throws here and
        // nothing is written.
        val context = fragment.context!!
        doAsync {
            // Only packageName, displayName, downloadUrl and active go into the entity; other item
            // fields such as installed are never stored.
            VnnSettingsDatabaseHolder
                    .getVnnApplicationsDatabase(context)
                    .vnnApplicationDao()
                    .update(
                            VnnApplication(
                                    item.packageName,
                                    item.displayName,
                                    item.downloadUrl,
                                    item.active
                            )
                    )
        }
    }

    override fun onAdd(item: VnnSettingsFragment.Application) {
        val context = fragment.context!!
        doAsync {
            VnnSettingsDatabaseHolder
                    .getVnnApplicationsDatabase(context)
                    .vnnApplicationDao()
                    .insert(
                            VnnApplication(
                                    item.packageName,
                                    item.displayName,
                                    item.downloadUrl,
                                    item.active
                            )
                    )
        }
    }

    override fun onRemove(item: VnnSettingsFragment.Application) {
        val context = fragment.context!!
        doAsync {
            VnnSettingsDatabaseHolder
                    .getVnnApplicationsDatabase(context)
                    .vnnApplicationDao()
                    .delete(
                            VnnApplication(
                                    item.packageName,
                                    item.displayName,
                                    item.downloadUrl,
                                    item.active
                            )
                    )
        }
    }

    override fun onInstall(item: VnnSettingsFragment.Application) {
        // fun implementation not required here
    }

}
