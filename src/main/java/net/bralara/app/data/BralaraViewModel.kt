/*
 * Holds the app's state for the screens: it exposes the stored logs and messages as LiveData and
 * works out which setup step the user is on. Permission setters, the backend reachability check,
 * the notification-token check and the wipe each change private flags and then call update_step.
 * update_step turns those flags into one APP_STATE through computeStep and publishes it in step.
 * The network calls and database writes run in viewModelScope coroutines, and every failure there
 * is caught and turned into flag changes instead of being rethrown.
 */
package net.bralara.app.data

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

import net.bralara.app.R
import net.bralara.app.KeyService
import net.bralara.app.SMSService
import net.bralara.app.bralaraConfig
import net.bralara.app.clearNotification
import net.bralara.app.network.BASE_URL
import net.bralara.app.network.BralaraApi
import net.bralara.app.network.ConnexionAnswer
import net.bralara.app.network.TokenCheckAnswer
import net.bralara.app.network.WipeRequest

class BralaraViewModel(
    private val logItemDao: LogItemDao,
    private val messageDao: MessageDao,
    application: Application
) : AndroidViewModel(application) {

    /***
     * Variables for log
     */
    val TAG = "BralaraViewModel" // tag used by log
    /**
     * Emits the full log list again whenever the Room-backed flow emits, and only while it is
     * observed.
     */
    val logs: LiveData<List<LogItem>> = logItemDao.getAll().asLiveData()
    /**
     * Writes to logcat at once, but the database insert runs later in a coroutine, so logs may not
     * yet contain this entry when the method returns.
     */
    fun log(type: LogItemTypes, text: String) {
        Log.d(TAG, text)
        viewModelScope.launch {
            logItemDao.insert(LogItem(type, text))
        }
    }

    /**
     * Variable for messages
     */
    val messages: LiveData<List<Message>> = messageDao.getAll().asLiveData()
    /**
     * Count of messages still being sent, read straight from the DAO as LiveData.
     */
    val sendingLiveCount: LiveData<Long> =  messageDao.sendingLiveCount()

    fun retrySending(){
        viewModelScope.launch {
            // The foreground service is started only after this DAO call has finished in the same
            // coroutine.
            messageDao.retrySending()
            SMSService.startInForegroundIfPossible(getApplication(), null);
        }
    }

    /**
     * Application steps
     */
    var step: MutableLiveData<APP_STATE> = MutableLiveData(APP_STATE.CHECKING)
    /**
     * Stays empty until setToken runs; wipe and getLoginUrl both read it.
     */
    var notificationToken: String = ""
    var userName: String? = null
    var sellerName: String = ""
    /**
     * Together with token_valid and the public flags, these fields are the only inputs to
     * computeStep.
     */
    private var sms_authorized: Boolean = false
    private var battery_authorized: Boolean = false
    private  var token_valid: Boolean = false
    var wiping: Boolean = false // is the app destroying all data
    var checkingToken: Boolean = false // waiting for network check result
    var couldReachBackend: Boolean = false // Is backend reachable ?
    var checkingInternetConnexion: Boolean = false // waiting for network check result

    /**
     * Each setter recomputes the step at once, so the permission screens move on as soon as the
     * flag changes.
     */
    fun setSmsAuthorized(authorized: Boolean) {
        this.sms_authorized = authorized
        update_step()
    }

    fun setBatteryAuthorized(authorized: Boolean) {
        this.battery_authorized = authorized
        update_step()
    }

    /**
     * I18n
     */
    fun getString(id: Int): String {
        return getApplication<BralaraApplication>().getResources().getString(id)
    }


    /**
     * Storage of refresh token
     */
    fun getRefreshToken(): String? {
        return KeyService.getRefreshToken(getApplication())
    }
    fun setRefreshToken(key: String?) {
        return KeyService.setRefreshToken(getApplication(), key)
    }


    /**
     * Wipe everything
     */
    fun wipe() {
        // Set before the coroutine starts, so step shows CHECKING for the whole wipe.
        wiping = true // App is wiping all data
        update_step()

        // Reset database
        viewModelScope.launch {
            // The first exception skips every later step: if wipeToken throws, for example, the
            // refresh token and seller name stay stored, but wiping is still cleared.
            try {
                // wipe database
                messageDao.wipe()
                logItemDao.wipe()

                // wipe token on backend
                BralaraApi.retrofitService.wipeToken(
                    WipeRequest(
                        getRefreshToken(),
                        notificationToken
                    )
                )

                // Wipe stored refresh token and check the notification token again
                setRefreshToken(null)
                // Starts a new token check in its own coroutine, which sets checkingToken; with no
                // refresh token the token is expected to come back unlinked.
                setToken(notificationToken)

                // Wipe seller name
                wipeSellerName()

                // flag our end
                wiping = false
                update_step()
            } catch (e: Exception) {
                // flag our end
                Log.e(TAG, "Wipe failed : " + e.message)
                wiping = false
                update_step()
            }
        }
    }


    /**
     * Token check : is the token associated with a user account
     */
    // checking token
    fun setToken(token: String) {
        Log.d(TAG, "Checking token")
        // Stored before the request, so getLoginUrl uses the new token even while the check is
        // still running.
        notificationToken = token
        viewModelScope.launch {
            try {
                // Set inside the coroutine, so the CHECKING state appears only once the coroutine
                // has started.
                checkingToken = true
                update_step()

                // check on server if token has a user associated with.
                val answer: TokenCheckAnswer =
                    BralaraApi.retrofitService.checkToken(
                        token
                    )

                // A null user means no account is linked, and the step falls back to
                // CONNECT_TO_BACKEND.
                if (answer.user == null) {
                    // token is not associated with a user
                    Log.d(TAG, "The token is not yet associated with a user")
                    checkingToken = false
                    userName = null
                    token_valid = false
                    update_step()
                } else {
                    Log.d(TAG, "Token associated with user " + answer.user)
                    checkingToken = false
                    userName = answer.user
                    token_valid = true
                    update_step()
                }
            } catch (e: Exception) {
                // A failed check is treated the same as an unlinked token.
                // Log
                log(
                    LogItemTypes.token_check_failed,
                    getString(
                        R.string.log_item_event_token_check_failed
                    ) + e.message
                )

                // Update step
                checkingToken = false
                // After a failure the same fields are reset as for an unlinked token, and an entry
                // is also written to the log.
                userName = null
                token_valid = false
                update_step()
            }
        }
    }


    /**
     * Check for a connection to Bralara Backend
     */
    fun checkThatBackendCanBeReached() {
        viewModelScope.launch {
            checkingInternetConnexion = true
            update_step()

           try {
                // is backend reachable
                val answer: ConnexionAnswer =
                    BralaraApi.retrofitService.checkConnection()

                checkingInternetConnexion = false
                // A reply that arrives with ok false leads to OFFLINE, just like an exception, but
                // writes no log entry.
                if (answer.ok) {
                    couldReachBackend = true
                    update_step()
                    Log.d(TAG, "La connection au serveur bralara à fonctionné")
                } else {
                    couldReachBackend = false
                    update_step()
                }
            } catch (e: Exception) {
                checkingInternetConnexion = false
                couldReachBackend = false
                log(LogItemTypes.server_unreachable,  getString(R.string.log_item_event_server_unreachable)+e.message)
                update_step()
            }
        }
    }


    /**
     * Update step
     */
    fun update_step() {
        // viewModelScope runs on the main dispatcher, so the setValue calls reached from these
        // coroutines are on the main thread, which LiveData.setValue requires.
        val old_step = step.value
        val new_step: APP_STATE = computeStep()
        // Observers are notified only on a real change, but the seller name is reloaded on every
        // call.
        if (old_step != new_step) {
            step.setValue(new_step)
            Log.d(TAG, "step changed from " + old_step + " to " + new_step)
        }

        // load seller name
        loadSellerName();
    }

    /**
     * The checks run in priority order. For example, backend reachable, SMS allowed, battery not
     * allowed and token valid gives ASK_BATTERY_PERMISSION, because the battery check comes before
     * the token check.
     */
    fun computeStep(): APP_STATE {
        if (checkingInternetConnexion == true || checkingToken == true || wiping == true) {
            return APP_STATE.CHECKING
        }
        // Being offline comes before the permission steps, so permissions are asked for only once
        // the backend has replied ok.
        if (couldReachBackend == false) {
            return APP_STATE.OFFLINE
        } else if (sms_authorized == false) {
            return APP_STATE.ASK_PERMISSION_TO_SEND_SMS
        } else if (battery_authorized == false) {
            return APP_STATE.ASK_BATTERY_PERMISSION
        } else if (token_valid == false) {
            return APP_STATE.CONNECT_TO_BACKEND
        } else {
            return APP_STATE.READY
        }
    }

    /**
     * get login URL
     */
    fun getLoginUrl(): String {
        // Puts the current notification token into the sms_app_token query parameter; if setToken
        // has not run yet, it is empty.
        return "$BASE_URL/settingsPage/android?sms_app_token=$notificationToken"
    }

    /**
     * Application context.
     */
    fun context(): Context {
        return getApplication<BralaraApplication>().getApplicationContext()
    }


    /**
     * Notification
     */
    fun removeConnectedNotification(){
        // Removes the notification that uses the configured connected-to-server id.
        clearNotification(context(), bralaraConfig.NOTIFICATION_ID_CONNECTED_TO_SERVER)
    }


    /**
     * Storage of the seller name
     */
    fun loadSellerName(){
        val name = KeyService.getKey(context(), "sellerName")
        // If the key is missing, sellerName keeps the value it already has in memory.
        if(name != null){
            sellerName = name
        }
    }
    fun wipeSellerName(){
        // Stores null under the same key that loadSellerName reads.
        KeyService.setKey(context(), "sellerName", null)
    }
}
