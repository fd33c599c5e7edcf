/*
 * JSON body of syncMessages, carrying changed messages and logs under refreshKey.
 */
package net.bralara.app.network

import net.bralara.app.data.LogItem
import net.bralara.app.data.Message

data class ChangeRequest(
    val refreshKey: String,
    val updated_messages: List<Message>,
    val updated_logs: List<LogItem>
)
