package io.velvitor.fragment.messenger.chat

import io.velvitor.messenger.entity.Message

// A message on the chat screen: IN from the other part, OUT from this user
data class ViewHolderMessage(val type: Type, val message: Message) {

    /**
     * Chosen from the sender: OUT when it is this user's id.
     */
    enum class Type {
        IN, OUT
    }
}
