/*
 * Feeds data messages and new tokens straight into a PushReciever service built by Robolectric,
 * then checks KeyService, the notifications, the started services and BackendStandIn. Each message
 * carries its command under the action key and its argument under value.
 */
package net.bralara.app

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import net.bralara.app.data.LogItemTypes
import net.bralara.app.stubs.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushRecieverTest : AppTest() {

    /**
     * A getter, so each read builds a new service; each test reads it once.
     */
    private val push get() = Robolectric.buildService(PushReciever::class.java).create().get()

    private fun message(action: String, value: String) =
        RemoteMessage.Builder("bralara@fcm.googleapis.com").addData("action", action).addData("value", value).build()

    @Test
    fun pushMessagesStoreTheKeysNotifyAndStartTheService() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val receiver = push
        receiver.onMessageReceived(message("set-refresh-token", "refresh-key"))
        assertEquals("refresh-key", KeyService.getRefreshToken(app))
        // Notification 42 marks the link to the app; launching MainActivity removes it, as the end
        // of the test checks.
        assertEquals(app.getString(R.string.log_item_event_connected_to_app_title),
            notifications.getNotification(42).extras.getString(Notification.EXTRA_TITLE))

        receiver.onMessageReceived(message("set-user-name", "La Boutique de Marie"))
        assertEquals("La Boutique de Marie", KeyService.getKey(app, "sellerName"))

        receiver.onMessageReceived(message("new-messages", ""))
        assertEquals(SMSService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        receiver.onMessageReceived(message("display-text", "Bonjour de Bralara"))
        // display-text posts a notification of its own, with id 43.
        assertEquals("Bonjour de Bralara", notifications.getNotification(43).extras.getString(Notification.EXTRA_TEXT))

        launch()
        assertNull(notifications.getNotification(42))
    }

    @Test
    fun aNewPushTokenReachesTheBackendWithTheRefreshKey() {
        BackendStandIn.users["old-token"] = "marie"
        BackendStandIn.refreshKeys["refresh-key"] = "old-token"
        KeyService.setRefreshToken(app, "refresh-key")
        val receiver = push
        // The backend moves marie from old-token to new-token and keeps the refresh key pointing
        // at it.
        receiver.onNewToken("new-token")
        runUntil { logs(LogItemTypes.token_refresh_worked).isNotEmpty() }
        assertEquals("marie", BackendStandIn.users["new-token"])
        assertEquals("refresh-key", KeyService.getRefreshToken(app))

        // An unknown key gets a false answer, which logs token_refresh_failed and clears the
        // stored key; the 503 below logs the same failure but keeps the key.
        KeyService.setRefreshToken(app, "forgotten-key")
        receiver.onNewToken("newer-token")
        runUntil { logs(LogItemTypes.token_refresh_failed).isNotEmpty() }
        runUntil { KeyService.getRefreshToken(app) == null }

        KeyService.setRefreshToken(app, "refresh-key")
        BackendStandIn.down = true
        receiver.onNewToken("newest-token")
        runUntil { logs(LogItemTypes.token_refresh_failed).size == 2 }
        assertEquals("refresh-key", KeyService.getRefreshToken(app))
    }
}
