/*
 * Supplies a new, empty insertion-ordered map of nullable strings.
 */
package io.velvitor.messenger

object LastMessageChannelsMapInitializer : () -> MutableMap<String, String?> {
    override fun invoke(): MutableMap<String, String?> = LinkedHashMap()
}
