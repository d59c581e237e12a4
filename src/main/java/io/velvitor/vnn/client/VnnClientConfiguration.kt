package io.velvitor.vnn.client

import android.support.annotation.Keep

@Keep
data class VnnClientConfiguration(val host: String, val port: Int, val region: String)
