/*
 * Service callback stub whose result and error handlers both do nothing.
 */
package io.velvitor.fragment.messenger.channels

import io.velvitor.messenger.IServiceCallBack

class EmptyServiceCallBack : IServiceCallBack.Stub() {
    override fun returnResult(result: String?) {}

    override fun returnError(error: String?) {}
}
