/*
 * Runs an Android service that works through a local queue of outgoing SMS, backed by MessageDao,
 * and reports progress to a server through BralaraApi. A start with no message id pulls pending
 * messages from the server and sends the next ready one with SmsManager. A start carrying a
 * message id, with the same extras that pending_intent attaches, records a sent, delivered or
 * failed report and moves on to the next message. Every command runs in a coroutine on the shared
 * job and ends in handleNextToSend, which sends if a message is READY, uploads changed rows,
 * refreshes the foreground notification and stops the service once the DAO returns DONE.
 */
package net.bralara.app

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.telephony.SmsManager
import android.util.Log

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import net.bralara.app.data.BralaraApplication
import net.bralara.app.data.LogItem
import net.bralara.app.data.LogItemDao
import net.bralara.app.data.LogItemTypes
import net.bralara.app.data.MessageDao
import net.bralara.app.network.ChangeRequest
import net.bralara.app.network.BralaraApi

class SMSService : Service() {

    /**
     * Parent of every coroutine this service launches. Being a SupervisorJob, a failing child does
     * not cancel its siblings, and onDestroy cancels it to stop all pending work.
     */
    val job: CompletableJob = SupervisorJob()
    val TAG = "SMSService"

    fun messageDao(): MessageDao =
        (application as BralaraApplication).database.messageDao()

    fun logItemDao(): LogItemDao =
        (application as BralaraApplication).database.logItemDao()

    /**
     * Returns at once, because the insert runs in its own coroutine on job, so callers never wait
     * on the database.
     */
    fun log(logItem: LogItem): Unit {
        CoroutineScope(job).launch {
            logItemDao().insert(logItem)
        }
    }

    override fun onCreate() {
        super.onCreate()
        CoroutineScope(job).launch {
            // Runs in a coroutine because getNotification reads the pending count from the
            // database. The same id is used by updateNotification and clearNotification, so
            // they act on this notification.
            startForeground(bralaraConfig.NOTIFICATION_ID_SENDING, getNotification())
        }
    }

    /**
     * Picks the text from the number of messages still sending: with 3 the text is "3" followed by
     * the sending string, and with 0 it falls back to the sync title and text.
     */
    suspend fun getNotification(): Notification {
        val number = messageDao().countMessagesSending()
        return if (number > 0) {
            buildNotification(
                applicationContext,
                getString(R.string.SMSService_notification_sending_title),
                number.toString() + getString(R.string.SMSService_notification_sending_text) // TODO : More compliant
            )
        } else {
            buildNotification(
                applicationContext,
                getString(R.string.SMSService_notification_sync_title),
                getString(R.string.SMSService_notification_sync_text)
            )
        }
    }

    suspend fun updateNotification() {
        showNotif(applicationContext, getNotification(), bralaraConfig.NOTIFICATION_ID_SENDING)
    }

    /**
     * The action is the event name joined to the id, such as "sent" followed by the id, so each
     * message and event pair gives a distinct Intent. PendingIntent matching ignores extras, so
     * this is what keeps one message's PendingIntent apart from another's under the shared request
     * code 0.
     */
    fun pending_intent(id: String, action:String, phoneNumber: String, message: String): PendingIntent {
        Log.d(TAG, "pending_intent")
        val sendIntent = Intent(applicationContext, SMSCallbackBroadcastReceiver::class.java)
        sendIntent.action = action+id
        sendIntent.putExtra("original_message_id", id)
        sendIntent.putExtra("event_being_reported", action)
        sendIntent.putExtra("phoneNumber", phoneNumber)
        sendIntent.putExtra("message", message)
        return PendingIntent.getBroadcast(
            applicationContext,
            0,
            sendIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Builds one PendingIntent per part, so the list length matches split as
     * sendMultipartTextMessage expects.
     */
    fun listOfIntents(
        split: ArrayList<String>,
        id: String,
        action:String,
        phoneNumber: String
    ): ArrayList<PendingIntent> {
        Log.d(TAG, "listOfIntents")
        val list: ArrayList<PendingIntent> = arrayListOf()
        split.forEach {
            list.add(pending_intent(id, action, phoneNumber, it))
        }
        return list
    }

    /**
     * divideMessage cuts the text into parts that fit one SMS each, and every part gets its own
     * sent and delivered callback.
     */
    fun actualSendSMS(phoneNumber: String, message: String, id: String) {
        Log.d(TAG, "actualSendSMS")
        val smsManager = SmsManager.getDefault()
        val split = smsManager.divideMessage(message)

        smsManager.sendMultipartTextMessage(
            phoneNumber,
            null,
            split,
            listOfIntents(split, id, "sent",phoneNumber),
            listOfIntents(split, id, "delivered", phoneNumber)
        )
    }

    /**
     * Returns null, so the service can only be started and never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        Log.d(TAG, "onBind")
        return null
    }

    /**
     * Sends only when the DAO says READY and a message is present. Any other state skips straight
     * to syncing and updating the notification.
     */
    suspend fun handleNextToSend(nextStep: MessageDao.NextStep) {
        Log.d(TAG, "handleNextToSend")
        if (nextStep.state == MessageDao.currentSendingState.READY && nextStep.message != null) {
            try {
                log(LogItem(
                    LogItemTypes.send_sms_start,
                    "Envoi du SMS : " + nextStep.message.toString(),
                    message_id = nextStep.message._id
                ))
                actualSendSMS(
                    nextStep.message.to,
                    nextStep.message.text,
                    nextStep.message._id
                )
            } catch (e: Exception) {
                log(LogItem(
                    LogItemTypes.send_sms_failed,
                    "Erreur lors de l'envoi du SMS : " + e.message,
                    message_id = nextStep.message._id
                ))
                // A message whose send throws is marked "error" and the next one is tried at once,
                // so a single bad message does not stall the queue. The recursive call also syncs
                // and updates the notification before this call does the same.
                handleNextToSend(messageDao().updateMessageStatusAndGetNext(nextStep.message._id, "error"))
            }
        }

        syncWithServer()
        updateNotification()

        // Stops only on DONE. Other states keep the service alive, waiting for the callbacks of
        // the message just sent.
        if (nextStep.state == MessageDao.currentSendingState.DONE) {
            Log.d(TAG, "Stopping self")
            stopSelf()
        }
    }

    /**
     * Uploads every message and log row the DAOs report as updated, and marks them synchronized
     * only after the API call returns without throwing. Any failure is logged and swallowed, so
     * those rows stay unsynchronized and are sent again on the next call.
     */
    suspend fun syncWithServer() {
        Log.d(TAG, "syncWithServer")
        try {
            val messagesToUpdate = messageDao().updated_messages()
            val logsToUpdate = logItemDao().updated_logs()
            // Without a refresh token nothing is sent and nothing is marked, even though both
            // lists were already read.
            val refreshToken = getRefreshToken() ?: return
            if (messagesToUpdate.isEmpty() && logsToUpdate.isEmpty()) {
                return
            }
            BralaraApi.retrofitService.syncMessages(
                ChangeRequest(
                    refreshKey = refreshToken,
                    updated_messages = messagesToUpdate,
                    updated_logs = logsToUpdate
                )
            )
            messageDao().markAsSynchronized(messagesToUpdate.map{ it._id})
            logItemDao().markAsSynchronized(logsToUpdate.map{ it.id })
        } catch (e: Exception) {
            Log.e(TAG, "Synchronisation échouée : ${e.message}")
        }
        Log.d(TAG, "syncWithServer DONE")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        CoroutineScope(job).launch {
            val originalMessageId = intent?.getStringExtra("original_message_id")
            // Set by startInForegroundIfPossible when startForegroundService threw, and logged
            // here with the message id if one is present.
            val failedNotifCause = intent?.getStringExtra("FAILED_FOREGROUND_START")
            if (failedNotifCause != null) {
                log(LogItem(
                    LogItemTypes.foreground_service_start_failed,
                    failedNotifCause,
                    message_id = originalMessageId
                ))
            }

            // With no message id this is a fresh start, or a sticky restart with a null intent:
            // new messages are pulled before the queue is read.
            if (originalMessageId == null) {
                pullListOfLastestMessage()
                handleNextToSend(messageDao().getNext())
            } else {
                val message = messageDao().findMessageById(originalMessageId)
                // Any result code other than Activity.RESULT_OK counts as failure, including the
                // default used when the extra is missing.
                val result = intent?.getIntExtra("RESULT_CODE", 666) == Activity.RESULT_OK
                // Starts from the stored state, so an ignored duplicate report writes that state
                // back unchanged.
                var newState: String? = message?.state

                if (result && intent?.getStringExtra("event_being_reported") == "delivered") {
                    // A multipart message brings one report per part, so this state check keeps
                    // the log to one entry per state, and a part that failed keeps the message in
                    // error.
                    if (message?.state != "delivered" && message?.state != "error"){
                        log(
                            LogItem(
                                LogItemTypes.send_sms_recieved,
                                "SMS reçu par le client",
                                message_id = originalMessageId
                            )
                        )
                        newState = "delivered"
                    } else {
                        Log.d(TAG, "Duplicate DELIVERED message ignored")
                    }
                } else if (result && intent?.getStringExtra("event_being_reported") == "sent") {
                    // Skips the "sent" step when the message is already sent or in error, so one
                    // report per part logs only once.
                    if (message?.state != "sent" && message?.state != "error"){
                        log(LogItem(LogItemTypes.send_sms_done, "Envoi du SMS réussi", message_id = originalMessageId))
                        newState = "sent"
                    } else {
                        Log.d(TAG, "Duplicate SENT message ignored")
                    }
                } else if (!result) {
                    log(LogItem(LogItemTypes.send_sms_failed, "L'envoi du SMS à échoué", message_id = originalMessageId))
                    newState = "error"
                }

                // Runs even when the state did not change, so every report still advances the
                // queue.
                val nextStep = messageDao().updateMessageStatusAndGetNext(originalMessageId, newState)
                handleNextToSend(nextStep)
            }
        }
        // START_STICKY asks the system to restart the service after it is killed, and such a
        // restart arrives with a null intent.
        return START_STICKY
    }

    /**
     * Inserts whatever the server reports as pending. Errors are logged as new_sms_pull_fail
     * rather than thrown, so the caller still goes on to send from the local queue.
     */
    suspend fun pullListOfLastestMessage() {
        try {
            val refreshToken = getRefreshToken() ?: return
            val allPendingFromServer = BralaraApi.retrofitService.getPendingMessages(refreshToken)
            messageDao().insertMany(allPendingFromServer.messages)

            if (allPendingFromServer.messages.isNotEmpty()) {
                log(LogItem(
                    LogItemTypes.new_sms_pull_done,
                    allPendingFromServer.messages.size.toString() + " SMS ajouté à la liste de SMS à envoyer.",
                ))
            }
        } catch (e: Exception) {
            log(LogItem(
                LogItemTypes.new_sms_pull_fail,
                "Le téléchargement des SMS à envoyer n'a pas fonctionné, " + e.message
            ))
        }
    }

    /**
     * The job is cancelled first, so no coroutine can show the notification again after it is
     * cleared.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        job.cancel()
        clearNotification(applicationContext, bralaraConfig.NOTIFICATION_ID_SENDING)
        super.onDestroy()
    }

    fun getRefreshToken(): String? {
        Log.d(TAG, "getRefreshToken")
        return KeyService.getRefreshToken(applicationContext)
    }

    companion object {
        /**
         * From Android O, startForegroundService is used, and if it throws, the service is started
         * with startService instead. The exception message travels in FAILED_FOREGROUND_START for
         * onStartCommand to log. A caller-supplied intent is reused, so its extras reach
         * onStartCommand.
         */
        fun startInForegroundIfPossible(context: Context, intentWithData: Intent? = null) {
            val intent = intentWithData ?: Intent(context, SMSService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Log.d("createNotification", "tying startForegroundService")
                    context.startForegroundService(intent)
                    Log.d("createNotification", "startForegroundService worked")
                } catch (e: Exception) {
                    Log.d("createNotification", "startForegroundService Exception, using startService")
                    intent.putExtra("FAILED_FOREGROUND_START", e.message)
                    context.startService(intent)
                    Log.d("createNotification", "startService worked")
                }
            } else {
                Log.d("createNotification", "startForegroundService not supported, using startService")
                context.startService(intent)
                Log.d("createNotification", "startService worked")
            }
        }
    }
}
