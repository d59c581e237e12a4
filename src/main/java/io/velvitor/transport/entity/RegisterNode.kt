/*
 * Serializable record of certificate strings, a state string and crypto cover data, each null
 * until set.
 */
package io.velvitor.transport.entity

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class RegisterNode : Serializable {
    var subCert: String? = null
    var rootCert: String? = null
    var registeredCert: String? = null
    var state: String? = null
    var cryptoCoverData: CryptoCoverData? = null
}
