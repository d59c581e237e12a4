package io.velvitor.payment

/** What the order callbacks read of the order request: always the request itself. */
typealias OrderRequestCallback = PayManagerOnOrderRequestClosure
