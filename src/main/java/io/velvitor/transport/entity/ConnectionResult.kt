/*
 * Mutable, serializable record of a connection outcome, with client id, address, region, a
 * SUCCESS/FAIL result, message and code, all nullable and null by default.
 */
package io.velvitor.transport.entity

import java.io.Serializable

class ConnectionResult : Serializable {
    var clientId: String? = null
    var address: String? = null
    var region: String? = null
    var result: Result? = null
    var message: String? = null
    var code: Int? = null

    /**
     * Puts string fields and code in single quotes and leaves result unquoted; null fields print
     * as null.
     */
    override fun toString(): String {
        return "ConnectionResult{" +
                "clientId='" + clientId + '\''.toString() +
                ", address='" + address + '\''.toString() +
                ", region='" + region + '\''.toString() +
                ", result=" + result +
                ", message='" + message + '\''.toString() +
                ", code='" + code + '\''.toString() +
                '}'.toString()
    }

    enum class Result {
        SUCCESS, FAIL
    }
}
