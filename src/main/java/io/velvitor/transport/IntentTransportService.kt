/*
 * Runs commands on the IntentService worker thread. Each Intent names a command and carries a
 * ResultReceiver, and execute in the subclass gets a callback that puts the outcome in a Bundle
 * and sends it back through that receiver. Success is sent with the OK code under the RESULT key,
 * and failure with the ERROR code under the MESSAGE key.
 */
package io.velvitor.transport

import android.app.IntentService
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver

import java.io.Serializable

abstract class IntentTransportService(name: String) : IntentService(name) {

    companion object {
        const val COMMAND = "command"
        const val TYPE = "type"
        const val RECEIVER = "TRANSPORT_RECEIVER"
    }

    override fun onHandleIntent(intent: Intent?) {
        // A null intent is dropped without a reply, so no receiver is told anything.
        intent ?: return

        val action = intent.getStringExtra(COMMAND)
        val receiver = intent.getParcelableExtra<ResultReceiver>(RECEIVER)

        execute(action, intent, createCallback(receiver))
    }

    /**
     * Builds a new callback per intent, bound to that intent's receiver, so replies go only to the
     * caller who sent it.
     */
    private fun <T : Serializable> createCallback(receiver: ResultReceiver) = object : TransportService.DataCallbackAsync<T> {
        override fun onDataReceived(result: T) {
            val resultData = Bundle()
            resultData.putSerializable(TransportService.DataCallbackAsync.RESULT, result)
            receiver.send(TransportServiceReceiver.OK, resultData)
        }

        override fun onError(message: String) {
            val resultData = Bundle()
            resultData.putSerializable(TransportService.DataCallbackAsync.MESSAGE, message)
            receiver.send(TransportServiceReceiver.ERROR, resultData)
        }
    }

    /**
     * Subclasses pick the work by command string; each callback call sends one message to the
     * caller's receiver.
     */
    abstract fun execute(command: String, intent: Intent, callback: TransportService.DataCallbackAsync<in Serializable>)
}
