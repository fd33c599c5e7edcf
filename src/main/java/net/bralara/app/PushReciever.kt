/*
 * Receives push events, keeps the server's push token current and acts on commands sent by the
 * server. onNewToken sends the new token together with the stored refresh token to the API and
 * writes the outcome to the log database. onMessageReceived reads the "action" and "value" data
 * fields and, depending on the action, stores a refresh token or seller name through KeyService,
 * starts SMSService or shows a notification. Background work runs in scopes built on the shared
 * job, so cancelling it in onDestroy also cancels pending log inserts and refresh requests.
 */
package net.bralara.app

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.bralara.app.data.BralaraApplication
import net.bralara.app.data.LogItem
import net.bralara.app.data.LogItemTypes
import net.bralara.app.network.BralaraApi

class PushReciever : FirebaseMessagingService() {

    /*
     * Job backing the coroutine scope used for async work started by this service.
     * It is canceled when the onDestroy method runs.
     */
    val job: CompletableJob = SupervisorJob()

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        job.cancel()
        super.onDestroy()
    }

    /**
     * Writes to Logcat at once, while the database insert runs later on a coroutine; with no
     * dispatcher in the scope it uses Dispatchers.Default.
     */
    fun log(type: LogItemTypes, text: String) {
        Log.d(TAG, "log : $text")
        CoroutineScope(job).launch {
            (application as BralaraApplication).database.logItemDao().insert(LogItem(type, text))
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "onNewToken")
        // With no stored refresh token, nothing is sent and the new push token is not kept here.
        val refreshToken = getRefreshToken()
        if (refreshToken != null) {
            CoroutineScope(job).launch {
                // Offline or on a server error the failure is logged, and the refresh token is kept.
                val answer = try {
                    BralaraApi.retrofitService.refreshToken(refreshToken, token)
                } catch (e: Exception) {
                    log(LogItemTypes.token_refresh_failed, getString(R.string.log_item_event_notification_token_refresh_failed))
                    return@launch
                }
                // A reply with ok false clears the refresh token, so later token changes send
                // nothing until a "set-refresh-token" message stores a new one.
                if (answer.ok) {
                    log(LogItemTypes.token_refresh_worked, getString(R.string.log_item_event_notification_token_refresh_worked))
                } else {
                    log(LogItemTypes.token_refresh_failed, getString(R.string.log_item_event_notification_token_refresh_failed))
                    setRefreshToken(null)
                }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(TAG, "onMessageReceived")
        // A missing action becomes "error", which matches no branch, so the message is only
        // logged; a missing value becomes an empty string.
        val action = message.data["action"] ?: "error"
        val value = message.data["value"] ?: ""
        Log.d(TAG, "Notification reçue du serveur : \"$action\" : \"$value\"")
        when (action) {
            "set-refresh-token" -> {
                setRefreshToken(value)
                notify(getString(R.string.log_item_event_connected_to_app_title), getString(R.string.log_item_event_connected_to_app_description), bralaraConfig.NOTIFICATION_ID_CONNECTED_TO_SERVER)
                Log.d(TAG, "Refresh token MAJ")
            }
            "set-user-name" -> setSellerName(value)
            "new-messages" -> pullListOfPendingSMS()
            "display-text" -> notify(title = "Bralara.net", text = value, id = bralaraConfig.NOTIFICATION_ID_SAMPLE_TEXT)
        }
        Log.d(TAG,"Message notification recieved")
    }

    /**
     * The id picks which app notification is shown, for example NOTIFICATION_ID_SAMPLE_TEXT for
     * "display-text".
     */
    fun notify(title: String = "Error", text: String = "", id: Int) {
        createNotification(this, title, text, id)
    }

    override fun onDeletedMessages() {
        Log.d(TAG,"onDeletedMessages")
        super.onDeletedMessages()
    }

    fun pullListOfPendingSMS() {
        Log.d(TAG,"pullListOfPendingSMS")
        SMSService.startInForegroundIfPossible(applicationContext, null)
    }

    fun getRefreshToken(): String?
    {
        return KeyService.getRefreshToken(applicationContext)
    }

    fun setRefreshToken(key: String?)
    {
        KeyService.setRefreshToken(applicationContext, key)
    }

    fun setSellerName(name: String) {
        // Stored under the key "sellerName" and replaced by each later "set-user-name" message.
        KeyService.setKey(applicationContext, "sellerName", name)
    }

    companion object {
        val TAG = "MyFirebaseMess"
    }
}
