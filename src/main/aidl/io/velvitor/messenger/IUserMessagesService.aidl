package io.velvitor.messenger;

import io.velvitor.messenger.IGroupChatProfilesCallBack;
import io.velvitor.messenger.IServiceCallBack;
import io.velvitor.messenger.IUserMetadataCallBack;
import io.velvitor.messenger.IUserProfileCallBack;

interface IUserMessagesService {
    void setLastReadMessageTime(String channel, long lastMessageTime);

    void sendChatDeletedMark(String channel, String userId);

    void deleteChannel(String myId, String userId);

    void setNickName(String userId, String value, IServiceCallBack cb);

    void findByNickname(String nickname, IUserMetadataCallBack cb);

    void getUserProfile(String userId, IUserProfileCallBack cb);

    void setAvatar(String userId, String value, IServiceCallBack cb);

    void setGroupChatProfile(String chatId, String nick, String avatar, IServiceCallBack cb);

    void subscribeForChannel(String uid);

    void sendPublicKeyRequest(String toId, String channelRoomRecordUid);

    void getGroupChatProfiles(String channel, IGroupChatProfilesCallBack cb);

    void subscribeUserProfile(String uid);

    void subscribeGroupProfile(String profileUid);

    void sendConnectionRequest(String toId, String publicKeyEncoded);

    void sendChatMessage(String channel, String message);

    void deleteMessage(String channel, String key);

    void createBackup();
}
