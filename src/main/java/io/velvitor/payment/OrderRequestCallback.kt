/*
 * Turns a fetched public key into an order request. onSuccess picks the order type, currency and
 * sha1 value by purchase type, then calls FirebaseTransportService.createOrder. Google Play and
 * cover replies go to GooglePlayOrderCallback and CoverOrderCallback. Cover period and MFC replies
 * are handled inline, where the order status decides between starting a purchase, opening CoinPay,
 * requesting a certificate or showing an alert. Many steps wait for a PayManager alert's dismissal
 * before continuing. The constructor values are internal properties, so the callback objects given
 * this instance can read them.
 */
package io.velvitor.payment

import com.mfcoin.core.wallet.WalletAccount
import io.velvitor.VelviTorApplication
import io.velvitor.R
import io.velvitor.security.service.receiver.PublicKeyReceiver
import io.velvitor.transport.FirebaseTransportService
import io.velvitor.transport.TransportService
import io.velvitor.transport.entity.OrderResponse

/**
 * In this class, token is sent as sha1 only for Google Play orders, and showOrder and skuType are
 * used only in runPurchase calls.
 */
class OrderRequestCallback
(internal val manager: PayManager,
 internal val purchaseType: PurchaseType,
 internal val productId: String,
 internal val localizedName: String,
 internal val price: Long,
 internal val currencyCode: String,
 internal val token: String,
 internal val showOrder: Boolean,
 internal val skuType: String): PublicKeyReceiver.Callback {

    // Each order request below carries the received key. Purchase types without a branch of their
    // own do nothing.
    override fun onSuccess(publicKey: String) {
        when (purchaseType) {
            // Google Play orders send the purchase token in the sha1 field and keep the caller's
            // currency code.
            PurchaseType.GOOGLE -> {
                FirebaseTransportService.createOrder(
                        context = manager.context,
                        type = OrderResponse.Type.GOOGLE_PLAY.name,
                        publicKey = publicKey,
                        packageId = productId,
                        localizedName = localizedName,
                        price = price,
                        currencyCode = currencyCode,
                        sha1 = token,
                        callback = GooglePlayOrderCallback(this))
            }
            PurchaseType.COVER -> {
                // A missing wallet leaves the account list null, which the check below treats like
                // an empty list.
                val wallet = (manager.activity.application as VelviTorApplication).wallet
                val accountList: List<WalletAccount<*, *>>? = wallet?.allAccounts
                when {
                    // Without an account no order is sent, and the alert's dismissal goes to
                    // NoWalletAccountDismissListener.
                    accountList.isNullOrEmpty() -> {
                        manager.showAlert(
                                title = manager.context.getString(R.string.error),
                                message = manager.context.getString(R.string.wallet_account_not_initialized))
                                .setOnDismissListener(NoWalletAccountDismissListener(this))
                    }
                    else -> {
                        // This branch is reached only when at least one account exists. The first
                        // account's receive address becomes the sha1 value.
                        val account: WalletAccount<*, *> = accountList!![0]
                        val address = account.receiveAddress.toString()
                        // Продукты с "free" в идентификаторе оформляются бесплатным ордером
                        val orderType = when {
                            // The test is case-sensitive. An id like "cover_free_30" gets FREE,
                            // while "cover_Free_30" gets COVER.
                            this.productId.contains("free") -> {
                                OrderResponse.Type.FREE.name
                            }
                            else -> {
                                OrderResponse.Type.COVER.name
                            }
                        }
                        // CoverOrderCallback also receives the public key, unlike
                        // GooglePlayOrderCallback.
                        FirebaseTransportService.createOrder(
                                context = manager.context,
                                type = orderType,
                                publicKey = publicKey,
                                packageId = productId,
                                localizedName = localizedName,
                                price = price,
                                currencyCode = currencyCode,
                                sha1 = address,
                                callback = CoverOrderCallback(this, publicKey))
                    }
                }
            }
            PurchaseType.COVER_PERIOD -> {
                // Cover period and MFC orders are priced in MFC whatever currencyCode holds, and
                // they send an empty sha1.
                FirebaseTransportService.createOrder(
                        context = manager.context,
                        type = OrderResponse.Type.COVER_PERIOD.name,
                        publicKey = publicKey,
                        packageId = productId,
                        localizedName = localizedName,
                        price = price,
                        currencyCode = "MFC",
                        sha1 = "",
                        callback = object : TransportService.DataCallbackAsync<OrderResponse> {
                            // A NEW order goes to runPurchase with this instance's showOrder,
                            // skuType and productId. An unexpected status is appended to the
                            // message, and that alert sets no dismiss listener.
                            override fun onDataReceived(result: OrderResponse) {
                                when (result.status) {
                                    OrderResponse.Status.NEW -> {
                                        /** Новый ордер. Переходим к покупке. */
                                        manager.runPurchase(
                                                showOrder = showOrder,
                                                order = result,
                                                purchaseType = purchaseType,
                                                skuType = skuType,
                                                productId = productId
                                        )
                                    }
                                    // A missing amount or wallet address reaches startCoinPay as 0
                                    // or an empty string.
                                    OrderResponse.Status.PROCESS -> {
                                        /** Показываем пользователю существующий ордер для оплаты.
                                         * Вызываем Coinpay, и ничего не делаем дальше. */
                                        manager.startCoinPay(result.amount ?: 0L, result.walletAddress ?: "", false)
                                    }
                                    // After this alert is dismissed, a certificate is requested
                                    // for the order id, with the product id passed as the token.
                                    OrderResponse.Status.PAYED -> {
                                        /** Новый период уже оплачен. */
                                        manager.showAlert(
                                                title = manager.context.getString(R.string.subs_payment_title),
                                                message = manager.context.getString(R.string.subs_paid))
                                                .setOnDismissListener {
                                                    manager.onCertificateRequest(
                                                            orderId = result.orderId,
                                                            token = productId)
                                                }
                                    }
                                    else -> {
                                        /** Сервис вернул не ожидаемый статус. */
                                        manager.showAlert(
                                                title = manager.context.getString(R.string.subs_payment_title),
                                                message = manager.context.getString(R.string.incorrect_response) +
                                                        ": " + result.status)
                                    }
                                }
                            }

                            override fun onError(message: String) {
                                /** Известные ошибки сервиса показываются как информация, прочие — как ошибка. */
                                when (message) {
                                    "PERIOD_NOT_EXISTS" -> {
                                        // Each of the four known codes has its own information
                                        // text. All of them, like the fallback, call
                                        // onOperationProcessFinished on dismissal.
                                        manager.showAlert(
                                                title = manager.context.getString(R.string.information),
                                                message = manager.context.getString(R.string.all_periods_payed))
                                                .setOnDismissListener {
                                                    manager.onOperationProcessFinished()
                                                }
                                    }
                                    "ACTIVATION_IN_PROGRESS" -> {
                                        manager.showAlert(
                                                title = manager.context.getString(R.string.information),
                                                message = manager.context.getString(R.string.payment_in_process))
                                                .setOnDismissListener {
                                                    manager.onOperationProcessFinished()
                                                }
                                    }
                                    "COVER_NOT_FOUND" -> {
                                        manager.showAlert(
                                                title = manager.context.getString(R.string.information),
                                                message = manager.context.getString(R.string.cover_not_found))
                                                .setOnDismissListener {
                                                    manager.onOperationProcessFinished()
                                                }
                                    }
                                    "PERIOD_ALREADY_PAYED" -> {
                                        manager.showAlert(
                                                title = manager.context.getString(R.string.information),
                                                message = manager.context.getString(R.string.next_period_already_payed))
                                                .setOnDismissListener {
                                                    manager.onOperationProcessFinished()
                                                }
                                    }
                                    else -> {
                                        // Any other code is shown word for word under an error
                                        // title.
                                        manager.showAlert(
                                                title = manager.context.getString(R.string.error),
                                                message = message)
                                                .setOnDismissListener {
                                                    manager.onOperationProcessFinished()
                                                }
                                    }
                                }
                            }
                        })
            }
            PurchaseType.MFC -> {
                // Sends the same request as a cover period order apart from the type. The two
                // differ in how a PROCESS status, an unexpected status and errors are handled.
                FirebaseTransportService.createOrder(
                        context = manager.context,
                        type = OrderResponse.Type.MFC.name,
                        publicKey = publicKey,
                        packageId = productId,
                        localizedName = localizedName,
                        price = price,
                        currencyCode = "MFC",
                        sha1 = "",
                        callback = object : TransportService.DataCallbackAsync<OrderResponse> {
                            override fun onDataReceived(result: OrderResponse) {
                                when (result.status) {
                                    OrderResponse.Status.NEW -> {
                                        manager.runPurchase(
                                                showOrder = showOrder,
                                                order = result,
                                                purchaseType = purchaseType,
                                                skuType = skuType,
                                                productId = productId
                                        )
                                    }
                                    // Unlike the cover period branch, this opens no CoinPay. The
                                    // user is told payment is awaited, and the same order goes to
                                    // runPurchase after dismissal.
                                    OrderResponse.Status.PROCESS -> {
                                        manager.showAlert(
                                                title = manager.context.getString(R.string.subs_payment_title),
                                                message = manager.context.getString(R.string.await_payment_subscription))
                                                .setOnDismissListener {
                                                    manager.runPurchase(
                                                            showOrder = showOrder,
                                                            order = result,
                                                            purchaseType = purchaseType,
                                                            skuType = skuType,
                                                            productId = productId
                                                    )
                                                }
                                    }
                                    // Same as a paid cover period: a certificate request follows
                                    // the alert.
                                    OrderResponse.Status.PAYED -> {
                                        manager.showAlert(
                                                title = manager.context.getString(R.string.subs_payment_title),
                                                message = manager.context.getString(R.string.subs_paid))
                                                .setOnDismissListener {
                                                    manager.onCertificateRequest(
                                                            orderId = result.orderId,
                                                            token = productId)
                                                }
                                    }
                                    else -> {
                                        // The unexpected status itself is not shown here, and
                                        // dismissal finishes the operation.
                                        manager.showAlert(
                                                title = manager.context.getString(R.string.subs_payment_title),
                                                message = manager.context.getString(R.string.incorrect_response))
                                                .setOnDismissListener {
                                                    manager.onOperationProcessFinished()
                                                }
                                    }
                                }
                            }

                            // All service errors are treated alike: the message is shown under an
                            // error title, then the operation finishes.
                            override fun onError(message: String) {
                                manager.showAlert(
                                        title = manager.context.getString(R.string.error),
                                        message = message)
                                        .setOnDismissListener {
                                            manager.onOperationProcessFinished()
                                        }
                            }
                        })
            }
            else -> {}
        }
    }

    // The public key could not be obtained, so no order is created. The error text is shown, and
    // dismissal goes to OrderKeyErrorDismissListener.
    override fun onError(error: String) {
        manager.showAlert(
                title = manager.context.getString(R.string.error),
                message = error)
                .setOnDismissListener(OrderKeyErrorDismissListener(this))
    }
}
