package io.velvitor.messenger;

interface IUserMetadataCallBack {
    void returnResult(String uid, String avatar);

    void returnError(String error);
}
