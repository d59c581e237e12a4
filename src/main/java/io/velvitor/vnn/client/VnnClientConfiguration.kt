/*
 * Immutable settings passed to initStart; host and port go into "connect".
 */
package io.velvitor.vnn.client

import androidx.annotation.Keep

@Keep
data class VnnClientConfiguration(val host: String, val port: Int, val region: String)
