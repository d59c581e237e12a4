/*
 * Enumerates the purchase kinds; OrderPaymentCallback hands one to startProcessOrder.
 */
package io.velvitor.payment

enum class PurchaseType {
    GOOGLE,
    COVER,
    COVER_PERIOD,
    MFC,
    FREE
}
