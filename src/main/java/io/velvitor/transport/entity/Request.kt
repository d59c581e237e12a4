/*
 * Pairs a request kind with its progress value; as a data class, two requests with equal kind and
 * value are equal and hash alike.
 */
package io.velvitor.transport.entity

import androidx.annotation.Keep

@Keep
data class Request(var type: Type, var value: Value) {

    enum class Type {
        CONNECTION_RESULT,
        GET_SERVER,
        PURCHASE_VALIDATION,
        ORDER_PAYMENT,
        CREATE_ORDER,
        GET_CRYPTO_COVER_DATA,
        GET_SKUS,
        REGISTER_NODE,
        CANCEL_SUBSCRIPTION,
        CANCEL_ORDER,
        DELETE_OLD_REQUESTS,
        PUBLIC_KEY_NOTIFY
    }

    enum class Value {
        NEW_REQUEST,
        PROCESSING,
        DONE,
        ERROR
    }
}
