package io.velvitor.messenger

object ChatMessageControllerLastMessageChannelsClosure2 : () -> MutableMap<String, String?> {
    override fun invoke(): MutableMap<String, String?> = LinkedHashMap()
}
