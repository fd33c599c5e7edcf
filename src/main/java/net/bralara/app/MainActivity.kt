package net.bralara.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.messaging.FirebaseMessaging
import net.bralara.app.data.BralaraApplication
import net.bralara.app.data.BralaraViewModel
import net.bralara.app.data.BralaraViewModelFactory
import net.bralara.app.data.LogItemTypes
import net.bralara.app.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    companion object {
        val TAG = "MainActivity"
    }

    private val viewModel: BralaraViewModel by viewModels {
        // The manifest must declare BralaraApplication as the application class, or this cast
        // throws when the view model is first used.
        BralaraViewModelFactory((this.application as BralaraApplication))
    }

    lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        createNotificationChannel()
        // Also repeated in onStart, which covers returning from the background without a new
        // onCreate.
        viewModel.removeConnectedNotification()

        setUpTabs()

        setupMenu()
    }

    override fun onStart() {
        super.onStart()
        viewModel.removeConnectedNotification()
    }

    fun setUpTabs() {
        binding.pager.adapter = MainTabsFragmentStateAdapter(this)

        // nous pouvons lier onglet et fragment de plusieurs façons ; par exemple, nous pouvons utiliser
        // TabLayout Mediator comme ceci:
        TabLayoutMediator(binding.tabLayout, binding.pager) { tab, position ->
            tab.text =
                when (position) {
                    // Positions must match the fragment order in MainTabsFragmentStateAdapter.
                    0 -> getString(R.string.connexion_screen_tab_name)
                    1 -> getString(R.string.message_screen_tab_name)
                    2 -> getString(R.string.logs_screen_tab_name)
                   else -> "error"
                }
        }.attach()
    }

    override fun onResume() {
        super.onResume()

        // onResume runs every time the activity comes to the foreground, such as after the user
        // leaves the settings screen, so the token, the service and both permission flags are
        // refreshed each time.
        setVersionTitle()
        get_token()
        restartSMSService()

        // check permissions for sending SMS and battery optimisation
        checkSMSPermission()
        checkBatteryPermission()

        viewModel.checkThatBackendCanBeReached()
    }




    fun restartSMSService(view: View? = null) {
        Log.d(TAG, "restartSMSService")

        try {
            // startService can throw when the app is not allowed to start a service, for example
            // from the background on API 26+. The failure is only logged.
            startService(Intent(this, SMSService::class.java))
        } catch ( exception : Exception ) {
            Log.e(TAG, "Could not start service : $exception")
        }
    }

    fun checkSMSPermission() {
        Log.d(TAG, "askForSMSPermissionIfNeeded")

        viewModel.setSmsAuthorized( (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) )
    }

    fun checkBatteryPermission() {
        Log.d(TAG, "askForBatteryOptimisationIfNeeded")

        val powermanager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // True on API 23+ once the app is exempted from battery optimisation; always true below
        // API 23, which has no battery optimisation.
        viewModel.setBatteryAuthorized( Build.VERSION.SDK_INT < Build.VERSION_CODES.M || powermanager.isIgnoringBatteryOptimizations(packageName) )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Log.d(TAG, "onRequestPermissionsResult")

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Both flags are re-read after any permission result, whatever the requestCode.
        checkSMSPermission()
        checkBatteryPermission()
    }

    private fun createNotificationChannel() {
        Log.d(TAG, "createNotificationChannel")

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH // high impact for heads-up notification
            // The app cannot raise the importance of an existing channel. Changing this id creates
            // a new channel and leaves the user's settings on the old one. Notifications must be
            // posted with the same id.
            val channel = NotificationChannel(bralaraConfig.CHANNEL_ID, getString(R.string.channel_name), importance).apply {
                description = getString(R.string.channel_description)
            }
            // Register the channel with the system
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun get_token() {
        Log.d(TAG, "get_token")

        // The listener runs later, after onResume has returned. A failure is written to the log
        // list, and a null token is ignored.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                viewModel.log(LogItemTypes.fcm_failed, "Impossible de récupèrer le token pour la réception de messages depuis Firebase Messaging ${task.exception}")
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            if (token != null)
                viewModel.setToken(token)
        })
    }

    fun setVersionTitle() {
        supportActionBar?.title = "app.example version 5"
    }

    // menu management

    var activityMenu : Menu? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.mainmenu, menu)
        // on conserve le menu...
        activityMenu = menu
        // The count may have arrived before the menu existed, when updateMenu had nothing to
        // change, so the current value is applied here.
        updateMenu()
        return true
    }

    var sendingCurrently : Long = 0
    fun setupMenu() {
        // The observer is tied to this activity's lifecycle and is removed when the activity is
        // destroyed.
        viewModel.sendingLiveCount.observe(
            this,
            {
                sendingCurrently = it

                updateMenu()
            })

    }

    fun updateMenu() {
        activityMenu?.findItem(R.id.menu_restart_send)?.apply {
            // The retry entry is shown only while at least one message is being sent.
            if (sendingCurrently > 0)
                isVisible = true
            else
                isVisible = false
        }

    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return when (item.itemId) {
            R.id.menu_restart_send -> {
                viewModel.retrySending()
                // Returning true marks the click as handled.
                true
            }
            else ->
                super.onOptionsItemSelected(item)
        }
    }
}
