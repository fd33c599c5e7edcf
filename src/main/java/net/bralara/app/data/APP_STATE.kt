/*
 * Lists the app states: checking, offline, two permission prompts, backend connection, ready.
 */
package net.bralara.app.data

enum class APP_STATE {
    CHECKING,
    OFFLINE,
    ASK_PERMISSION_TO_SEND_SMS,
    ASK_BATTERY_PERMISSION,
    CONNECT_TO_BACKEND,
    READY,
}
