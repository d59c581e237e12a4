/*
 * Callback interface with a single event signalling an account request.
 */
package io.velvitor.payment

interface IGoogleSignInRequestListener {

	fun onAccountRequestEvent()
}
