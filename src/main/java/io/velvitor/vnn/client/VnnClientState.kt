/*
 * Lifecycle states a client connection can report, including disconnecting and reconnecting.
 */
package io.velvitor.vnn.client

enum class VnnClientState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    RECONNECTING
}
