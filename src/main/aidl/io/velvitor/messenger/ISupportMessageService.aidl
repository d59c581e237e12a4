package io.velvitor.messenger;

interface ISupportMessageService {
    void sendMessage(String channel, String message);

    void deleteMessage(String channel, String key);
}
