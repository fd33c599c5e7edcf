/*
 * Runs SMSService against BackendStandIn: each test starts the service with a fresh startId, waits
 * until the service's job has no children, and checks what the shadow SmsManager sent, the message
 * states in the database, the logs and the syncs the backend recorded. Send and delivery reports
 * are replayed through report, which fires the PendingIntent and then delivers the service start
 * it causes, as the system would.
 */
package net.bralara.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Binder
import android.telephony.SmsManager
import com.android.internal.telephony.ISms
import kotlinx.coroutines.runBlocking
import net.bralara.app.data.LogItemTypes
import net.bralara.app.data.Message
import net.bralara.app.stubs.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowServiceManager

class SMSServiceTest : AppTest() {

    private val sms get() = shadowOf(SmsManager.getDefault())
    /**
     * 26 characters repeated 8 times gives 208, too long for one SMS, so it goes out in several
     * parts.
     */
    private val longText = "Votre commande est prête. ".repeat(8)
    private var startId = 1

    @Before
    fun queueTwoMessages() {
        // The phone's SMS service, which SmsManager asks for its subscription; the shadow records the sends.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() { override fun asBinder() = Binder() })
        sms.clearLastSentMultipartTextMessageParams()
        BackendStandIn.refreshKeys["refresh-key"] = "push-token"
        // m2 is listed first, but m1 has the older created_at, 1 000 against 2 000, and is the one
        // sent first.
        BackendStandIn.pending["refresh-key"] = mutableListOf(
            Message("m2", "0600000002", longText, "ready", created_at = 2_000),
            Message("m1", "0600000001", longText, "ready", created_at = 1_000),
        )
    }

    /** Starts the service as the system does, and waits until its work is done. */
    private fun start(): ServiceController<SMSService> =
        Robolectric.buildService(SMSService::class.java).create().startCommand(0, startId++).idle()

    /**
     * The service counts as idle once its job has no running child coroutines.
     */
    private fun ServiceController<SMSService>.idle() = apply { runUntil { get().job.children.none() } }

    private fun state(id: String) = messages().single { it._id == id }.state

    /** What the radio and the system do with a report: the broadcast, then the service started again. */
    private fun ServiceController<SMSService>.report(intent: PendingIntent, resultCode: Int) {
        intent.send(app, resultCode, null)
        // The report's receiver starts the service again; that start is taken from the recorded
        // ones and run.
        runUntil { shadowOf(app).peekNextStartedService() != null }
        withIntent(shadowOf(app).nextStartedService).startCommand(0, startId++).idle()
    }

    @Test
    fun theServicePullsTheMessagesAndSendsTheOldestOne() {
        KeyService.setRefreshToken(app, "refresh-key")
        val service = start().get()
        val sent = sms.lastSentMultipartTextMessageParams
        assertEquals("0600000001", sent.destinationAddress)
        assertEquals(longText, sent.parts.joinToString(""))
        assertTrue(sent.parts.size > 1)
        // One sent and one delivery PendingIntent per part, so each part reports on its own.
        assertEquals(sent.parts.size, sent.sentIntents.size)
        assertEquals(sent.parts.size, sent.deliveryIntents.size)
        assertEquals(listOf("ready", "sending"), listOf(state("m2"), state("m1")))
        assertEquals(1, logs(LogItemTypes.new_sms_pull_done).size)
        // The service runs in the foreground under notification 44, whose text counts the messages
        // in sending.
        assertEquals(44, shadowOf(service).lastForegroundNotificationId)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("1 SMS en cours d'envoi", notifications.getNotification(44).extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun withoutAKnownRefreshKeyNothingIsPulled() {
        // With no refresh key the service stops itself and stores nothing; an unknown key gets a
        // 404, logged as new_sms_pull_fail.
        val service = start().get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(messages().isEmpty())

        KeyService.setRefreshToken(app, "forgotten-key")
        start()
        assertEquals(1, logs(LogItemTypes.new_sms_pull_fail).size)
        assertTrue(messages().isEmpty())
        assertNull(sms.lastSentMultipartTextMessageParams)
    }

    @Test
    fun sendReportsSetTheStateOnceAndSendTheNextMessage() {
        KeyService.setRefreshToken(app, "refresh-key")
        val controller = start()
        val first = sms.lastSentMultipartTextMessageParams

        // The first part's OK report alone marks m1 sent and sends m2; the second OK, and the two
        // delivery reports that turn m1 into delivered, still leave send_sms_done and
        // send_sms_recieved logged once each.
        controller.report(first.sentIntents[0], Activity.RESULT_OK)
        assertEquals("sent", state("m1"))
        val second = sms.lastSentMultipartTextMessageParams
        assertEquals("0600000002", second.destinationAddress)
        controller.report(first.sentIntents[1], Activity.RESULT_OK)
        controller.report(first.deliveryIntents[0], Activity.RESULT_OK)
        controller.report(first.deliveryIntents[1], Activity.RESULT_OK)
        assertEquals("delivered", state("m1"))
        assertEquals(1, logs(LogItemTypes.send_sms_done).size)
        assertEquals(1, logs(LogItemTypes.send_sms_recieved).size)

        // A failed part makes m2 error even though its other part succeeds, and send_sms_done
        // stays at one; with no message left, the service stops itself.
        controller.report(second.sentIntents[0], SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        controller.report(second.sentIntents[1], Activity.RESULT_OK)
        assertEquals("error", state("m2"))
        assertEquals(1, logs(LogItemTypes.send_sms_done).size)
        assertEquals(1, logs(LogItemTypes.send_sms_failed).size)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun changesReachTheBackendOnceWithTheRefreshKey() {
        KeyService.setRefreshToken(app, "refresh-key")
        val service = start().get()
        // Logs are written without waiting, so those after the last sync go with the next one.
        runBlocking { service.syncWithServer() }
        val synced = BackendStandIn.syncs.toList()
        assertTrue(synced.all { it.refreshKey == "refresh-key" })
        // The backend saw m1 in state sending and one send_sms_start log, all under the refresh
        // key, and nothing is left marked as changed locally.
        assertEquals(listOf("sending"), synced.flatMap { it.updated_messages }.filter { it._id == "m1" }.map { it.state })
        assertEquals(1, synced.flatMap { it.updated_logs }.count { it.type == LogItemTypes.send_sms_start })
        assertTrue(runBlocking { messageDao.updated_messages().isEmpty() && logItemDao.updated_logs().isEmpty() })

        // A second sync with nothing changed, and a sync with no refresh key even though m3 is
        // unsynced, both leave the backend's list equal to the snapshot.
        runBlocking { service.syncWithServer() }
        KeyService.setRefreshToken(app, null)
        runBlocking {
            messageDao.insert(Message("m3", "0600000003", "Merci !", "ready", sync_at = 0))
            service.syncWithServer()
        }
        assertEquals(synced, BackendStandIn.syncs)
    }
}
