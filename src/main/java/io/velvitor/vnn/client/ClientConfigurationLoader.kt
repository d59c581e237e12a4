/*
 * Contract for loading a region's client configuration asynchronously and reporting connection
 * issues.
 */
package io.velvitor.vnn.client

interface ClientConfigurationLoader {
    fun load(regionId: String, configuration: (VnnClientConfiguration?) -> Unit)
    fun sendConnectionIssue(message: String, code: Int)
}
