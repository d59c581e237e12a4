/*
 * Immutable Serializable host and port; constructing it with no arguments uses the defaults shown.
 */
package io.velvitor.transport.entity

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class Server(val address: String = "203.0.113.10", val port: Int = 443) : Serializable
