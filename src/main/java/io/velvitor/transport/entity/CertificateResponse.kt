/*
 * Serializable holder for a certificate, its type and optional cover data, passed through
 * transport Bundles; @Keep stops code shrinking from stripping or renaming it.
 */
package io.velvitor.transport.entity

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class CertificateResponse(val certificate: String? = null,
                          val type: String? = null,
                          val cryptoCoverData: CryptoCoverData? = null) : Serializable {
}
