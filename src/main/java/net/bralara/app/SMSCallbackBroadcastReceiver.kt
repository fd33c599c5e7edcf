package net.bralara.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class SMSCallbackBroadcastReceiver : BroadcastReceiver() {
    val TAG: String = "SMSCallbackBroa"

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG,"intent action : " + intent?.action);
        // With a null context or intent, nothing is started and the event is only logged.
        if (intent != null && context != null) {
            // Create intent
            val i = Intent(context, SMSService::class.java)
            // Copy the extras from the broadcast
            val b = intent.extras
            if (b != null)
            i.putExtras(b)
            // Copy the action
            i.action = intent.action
            // Add the result code
            i.putExtra("RESULT_CODE", resultCode);
            // Start the service
            SMSService.startInForegroundIfPossible(context, i)
        } else {
            Log.d(TAG, "Intent is empty")
        }
    }
}
