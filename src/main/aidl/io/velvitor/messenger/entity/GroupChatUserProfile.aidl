package io.velvitor.messenger.entity;

parcelable GroupChatUserProfile;
