/*
 * Holds app-wide constants: the notification channel, the permission request code, the
 * notification IDs and the database version.
 */
package net.bralara.app

object bralaraConfig {
    const val CHANNEL_ID = "channel3"
    const val SMS_PERMISSION_REQUEST_CODE: Int = 5
    const val NOTIFICATION_ID_CONNECTED_TO_SERVER: Int = 42
    const val NOTIFICATION_ID_SAMPLE_TEXT: Int = 43
    const val NOTIFICATION_ID_SENDING: Int = 44
    const val DB_VERSION = 9
}
