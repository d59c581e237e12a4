/*
 * One-method callback whose implementers decide what reload refreshes.
 */
package io.velvitor.fragment.info

interface AppDownloadListener {
    fun reload()
}
