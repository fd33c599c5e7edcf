package net.bralara.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * Rows start unsynced; synced becomes true only through markAsSynchronized.
 */
@Entity(tableName = "log_items")
@TypeConverters(LogItemConverters::class)
data class LogItem(
    val type: LogItemTypes,
    val text: String,
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    var synced: Boolean = false,
    val created_at: Long = System.currentTimeMillis(),

    val message_id: String? = "",


)
