package io.velvitor.messenger;

interface IUserProfileCallBack {
    void returnResult(String nick, String avatar);

    void returnError(String error);
}
