/*
 * Reads a user profile from the Room database in an Anko async block. When the activity is a
 * ProfileProvider, it also decodes the avatar into a bitmap. Then, on the main thread, it
 * subscribes to that user's profile and posts the result.
 */
package io.velvitor.messenger

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.UserProfile
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.onComplete

class LoadUserProfileTask(private val liveData: MutableLiveData<UserProfile>,
                        private val activity: Activity?,
                        private val uid: String) : (AnkoAsyncContext<MutableLiveData<UserProfile>>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<MutableLiveData<UserProfile>>) {
        // A null activity yields no provider, so there is no bitmap and no subscription; another
        // activity type throws.
        val profileProvider = activity as ChatMessageController.ProfileProvider?
        val profile = DatabaseHolder.database.getUserProfileDao().read(uid)
        if (null != profileProvider && null != profile) {
            profile.bitmap = BitmapUtil.bitmapDrawableFromByteArray(profileProvider.context, profile.avatar)
        }
        asyncContext.onComplete {
            profileProvider?.subscribeUserProfile(uid)
            // If no stored row exists, the subscription still happens, but the LiveData keeps its
            // value.
            if (null != profile) {
                liveData.value = profile
            }
        }
    }
}
