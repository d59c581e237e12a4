/*
 * Returns a reference bound to the given service's incomingRequestsListener property, not its
 * value.
 */
package io.velvitor.messenger.service

internal fun destroyIncomingRequestsListenerReference(service: UserMessagesService) = service::incomingRequestsListener
