/*
 * Room row for one outgoing SMS, keyed by a caller-supplied _id; it counts as changed while
 * last_modified is greater than sync_at.
 */
package net.bralara.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "messages")
data class Message(
    @PrimaryKey(autoGenerate = false) val _id: String,
    val to: String,
    val text: String,
    var state: String,
    var sync_at: Long = System.currentTimeMillis(),
    var last_modified: Long = System.currentTimeMillis(),
    var created_at: Long = System.currentTimeMillis(),
)
