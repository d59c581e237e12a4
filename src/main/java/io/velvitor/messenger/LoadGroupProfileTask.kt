/*
 * Reads a group profile from the Room database in an Anko async block. When the activity is a
 * ProfileProvider, it also decodes the avatar bytes into a bitmap. Back on the main thread it
 * subscribes the provider to the group and publishes the profile.
 */
package io.velvitor.messenger

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.GroupProfile
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.onComplete

class LoadGroupProfileTask(private val liveData: MutableLiveData<GroupProfile>,
                         private val activity: Activity?,
                         private val profileUid: String) : (AnkoAsyncContext<MutableLiveData<GroupProfile>>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<MutableLiveData<GroupProfile>>) {
        // A null activity gives a null provider; a non-null activity of another type throws.
        val profileProvider = activity as ChatMessageController.ProfileProvider?
        val profile = DatabaseHolder.database.getGroupProfileDao().read(profileUid)
        if (null != profileProvider && null != profile) {
            profile.bitmap = BitmapUtil.bitmapDrawableFromByteArray(profileProvider.context, profile.avatar)
        }
        // Anko runs this on the main thread only while its weakly held receiver is still alive.
        asyncContext.onComplete {
            profileProvider?.subscribeGroupProfile(profileUid)
            // A missing row leaves the LiveData unchanged.
            if (null != profile) {
                liveData.value = profile
            }
        }
    }
}
