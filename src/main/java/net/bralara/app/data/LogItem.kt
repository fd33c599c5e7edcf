/*
 * Defines the Room row for one log event and turns its event type into a localized title. The type
 * column is stored as the enum name through LogItemConverters. The synced flag starts false until
 * LogItemDao.markAsSynchronized sets it. created_at gives the newest-first order of
 * LogItemDao.getAll.
 */
package net.bralara.app.data

import android.content.Context
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import net.bralara.app.R

/**
 * Room assigns id on insert because the default 0 with autoGenerate asks for a new key; message_id
 * defaults to an empty string, not null.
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

/**
 * Resolves the title through the Context's string resources, so the text follows the device
 * locale; each of the sixteen enum constants maps to its own resource.
 */
fun eventName(ctx: Context, type: LogItemTypes): String{
    return when(type){
        LogItemTypes.foreground_service_start_failed -> ctx.getString(R.string.foreground_service_start_failed)
        LogItemTypes.token_refresh_worked -> ctx.getString(R.string.log_item_event_token_refresh_worked_title)
        LogItemTypes.token_refresh_failed -> ctx.getString(R.string.log_item_event_token_refresh_failed_title)
        LogItemTypes.send_sms_start -> ctx.getString(R.string.log_item_event_send_sms_start_title)
        LogItemTypes.send_sms_failed -> ctx.getString(R.string.log_item_event_send_sms_failed_title)
        LogItemTypes.send_sms_done -> ctx.getString(R.string.log_item_event_send_sms_done_title)
        LogItemTypes.send_sms_recieved -> ctx.getString(R.string.log_item_event_send_sms_recieved_title)
        LogItemTypes.sync_to_server_worked -> ctx.getString(R.string.log_item_event_sync_to_server_worked_title)
        LogItemTypes.sync_to_server_failed -> ctx.getString(R.string.log_item_event_sync_to_server_failed_title)
        LogItemTypes.sync_to_server_failed_exception -> ctx.getString(R.string.log_item_event_sync_to_server_failed_exception_title)
        LogItemTypes.token_check_failed -> ctx.getString(R.string.log_item_event_token_check_failed_title)
        LogItemTypes.server_unreachable -> ctx.getString(R.string.log_item_event_server_unreachable_title)
        LogItemTypes.fcm_failed -> ctx.getString(R.string.log_item_event_fcm_failed_title)
        LogItemTypes.new_sms_need_pull -> ctx.getString(R.string.log_item_event_new_sms_need_pull_title)
        LogItemTypes.new_sms_pull_done -> ctx.getString(R.string.log_item_event_new_sms_pull_done_title)
        LogItemTypes.new_sms_pull_fail -> ctx.getString(R.string.log_item_event_new_sms_pull_fail_title)
        else -> ctx.getString(R.string.log_item_unknown_title)
    }
}
