package io.velvitor.messenger.service

import android.os.RemoteException
import com.mfcoin.core.wallet.WalletPocketHD
import io.velvitor.messenger.IGroupChatProfilesCallBack
import io.velvitor.messenger.IServiceCallBack
import io.velvitor.messenger.IUserMetadataCallBack
import io.velvitor.messenger.IUserProfileCallBack
import io.velvitor.persistence.room.entity.AddressBookRecord

interface IMessengerService {

    fun subscribeForChannel(record: AddressBookRecord)

    fun getWalletAccount() : WalletPocketHD?

    fun sendKeyRequest(contactWallet: String)

    @Throws(RemoteException::class)
    fun sendPublicKeyRequest(contactWallet: String, channelRoomRecordUid: String)

    fun sendUserMessage(channel: String, message: String, userId: String)

    fun deleteChannel(myId: String, userId: String)

    fun getUserProfile(userId: String, cb: IUserProfileCallBack)

    fun createBackup()

    fun getGroupChatProfiles(channel: String, cb: IGroupChatProfilesCallBack)

    fun setLastReadUserMessageTime(chatId: String, time: Long)

    fun deleteUserMessage(channel: String, key: String)

    @Throws(RemoteException::class)
    fun setAvatar(userId: String, value: String, cb: IServiceCallBack)

    fun setNickname(userId: String, value: String, cb: IServiceCallBack)

    fun setGroupChatProfile(chatId: String, nick: String, avatar: String, cb: IServiceCallBack)

    fun findByNickName(nickname: String, cb: IUserMetadataCallBack)

    fun sendSupportMessage(channel: String, message: String)

    fun deleteSupportMessage(channel: String, key: String)
}
