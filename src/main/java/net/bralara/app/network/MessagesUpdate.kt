/*
 * Reply of getPendingMessages, wrapping the returned messages in one list.
 */
package net.bralara.app.network

import net.bralara.app.data.Message

data class MessagesUpdate(
    val messages: List<Message>
)
