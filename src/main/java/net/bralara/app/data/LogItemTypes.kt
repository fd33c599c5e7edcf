/*
 * Lists the log event kinds. Rows store each constant's name, so renaming a constant makes valueOf
 * throw on existing rows.
 */
package net.bralara.app.data

enum class LogItemTypes {
    foreground_service_start_failed,
    token_refresh_worked,
    token_refresh_failed,
    send_sms_start,
    send_sms_failed,
    send_sms_done,
    send_sms_recieved,
    sync_to_server_worked,
    sync_to_server_failed,
    sync_to_server_failed_exception,
    token_check_failed,
    server_unreachable,
    fcm_failed,
    new_sms_need_pull,
    new_sms_pull_done,
    new_sms_pull_fail
}
