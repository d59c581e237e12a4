package io.velvitor.messenger;

interface IServiceCallBack {
    void returnResult(String result);

    void returnError(String error);
}
