package io.velvitor.messenger;

import io.velvitor.messenger.entity.GroupChatUserProfile;

interface IGroupChatProfilesCallBack {
    void returnResult(in List<GroupChatUserProfile> list);

    void returnError(String error);
}
