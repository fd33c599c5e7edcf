/*
 * Drives MainActivity through the connection steps held in viewModel.step, with BackendStandIn's
 * flags and maps deciding what each backend call answers. Each test launches the activity, changes
 * permissions or backend state, then nudges the app with pause().resume(), a button click or
 * setToken, and waits with runUntil for the expected step. The first test checks what each step
 * shows, the second what the button starts, the third how token checks follow the backend, and the
 * fourth that disconnecting wipes the link, the keys and the local data.
 */
package net.bralara.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import net.bralara.app.data.APP_STATE
import net.bralara.app.data.APP_STATE.*
import net.bralara.app.data.LogItem
import net.bralara.app.data.LogItemTypes
import net.bralara.app.data.Message
import net.bralara.app.network.BASE_URL
import net.bralara.app.network.WipeRequest
import net.bralara.app.stubs.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class ConnectionTest : AppTest() {

    /**
     * Both grants are needed to get past ASK_BATTERY_PERMISSION; granting SMS alone stops at that
     * step, as the first test shows.
     */
    private fun grantSmsAndBattery() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    /**
     * Polls the main looper until the view model reaches the step, failing after runUntil's
     * ten-second deadline.
     */
    private fun MainActivity.await(step: APP_STATE) = runUntil { viewModel.step.value == step }

    private fun MainActivity.assertScreen(picture: Int, title: Int, description: String, action: Int) {
        val illustration = findViewById<ImageView>(R.id.state_illustration)
        // createdFromResId names the drawable resource the ImageView was given, so the check is on
        // the resource, not on pixels.
        assertEquals(picture, shadowOf(illustration.drawable).createdFromResId)
        assertEquals(getString(title), findViewById<TextView>(R.id.state_name).text)
        assertEquals(description, findViewById<TextView>(R.id.state_description).text)
        val button = findViewById<TextView>(R.id.state_action)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(getString(action), button.text)
    }

    private fun MainActivity.clickAction() = findViewById<View>(R.id.state_action).performClick()

    /**
     * While down is set, every call answers 503, so launch settles on OFFLINE.
     */
    private fun launchOffline(): ActivityController<MainActivity> {
        BackendStandIn.down = true
        return launch().also { it.get().await(OFFLINE) }
    }

    @Test
    fun eachStepShowsItsPictureTextsAndButton() {
        val controller = launchOffline()
        val activity = controller.get()
        activity.assertScreen(R.drawable.ic_state_nope, R.string.connextion_state_offline_title,
            activity.getString(R.string.connextion_state_offline_description), R.string.connextion_state_offline_action)
        runUntil { logs(LogItemTypes.server_unreachable).isNotEmpty() }

        // The check may answer before the screen is looked at, so what CHECKING showed is noted as it shows.
        val checking = mutableListOf<Pair<CharSequence, Int>>()
        activity.viewModel.step.observeForever {
            if (it == CHECKING) checking.add(activity.findViewById<TextView>(R.id.state_name).text to activity.findViewById<View>(R.id.state_action).visibility)
        }
        BackendStandIn.down = false
        // Pausing and resuming is what makes the activity check again here; nothing else changes
        // between the two awaits.
        controller.pause().resume()
        activity.await(ASK_PERMISSION_TO_SEND_SMS)
        // The first CHECKING seen after the observer was registered showed the checking title with
        // the button gone.
        assertEquals(activity.getString(R.string.connextion_state_checking_title) to View.GONE, checking.first())
        activity.assertScreen(R.drawable.ic_state_other, R.string.connextion_state_need_permission_title,
            activity.getString(R.string.connextion_state_need_permission_description), R.string.connextion_state_need_permission_action)

        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        controller.pause().resume()
        activity.await(ASK_BATTERY_PERMISSION)
        activity.assertScreen(R.drawable.ic_state_other, R.string.connextion_state_need_battery_title,
            activity.getString(R.string.connextion_state_need_battery_description), R.string.connextion_state_need_battery_action)

        grantSmsAndBattery()
        controller.pause().resume()
        activity.await(CONNECT_TO_BACKEND)
        activity.assertScreen(R.drawable.ic_state_other, R.string.connextion_state_ready_to_connect_title,
            activity.getString(R.string.connextion_state_ready_to_connect_description), R.string.connextion_state_ready_to_connect_action)

        // The token is linked to marie on the backend, and sellerName supplies the shop name shown
        // in the READY description.
        BackendStandIn.users["push-token"] = "marie"
        KeyService.setKey(app, "sellerName", "La Boutique de Marie")
        activity.viewModel.setToken("push-token")
        activity.await(READY)
        activity.assertScreen(R.drawable.ic_state_worked, R.string.connextion_state_connected_title,
            "Ce téléphone envoie les SMS de La Boutique de Marie.", R.string.connextion_state_connected_action)

        // connection_check now answers false while the server is up, and the resume turns that
        // into OFFLINE.
        BackendStandIn.connectionOk = false
        controller.pause().resume()
        activity.await(OFFLINE)
    }

    @Test
    fun theButtonMovesEachStepOn() {
        val controller = launchOffline()
        val activity = controller.get()
        BackendStandIn.down = false
        activity.clickAction()
        activity.await(ASK_PERMISSION_TO_SEND_SMS)

        activity.clickAction()
        val request = shadowOf(activity).lastRequestedPermission
        // The app asks for SEND_SMS with request code 5; the test feeds that same code back as
        // granted.
        assertEquals(5, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.SEND_SMS), request.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        activity.onRequestPermissionsResult(5, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.await(ASK_BATTERY_PERMISSION)

        activity.clickAction()
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        // The battery settings intent names the app by its package URI.
        assertEquals("package:net.bralara.app", battery.dataString)
        grantSmsAndBattery()
        controller.pause().resume()
        activity.await(CONNECT_TO_BACKEND)

        // push-token is not in BackendStandIn.users here, so the check finds no user and the step
        // stays CONNECT_TO_BACKEND; the button then opens the backend settings page with that
        // token as a query parameter.
        activity.viewModel.setToken("push-token")
        activity.await(CONNECT_TO_BACKEND)
        activity.clickAction()
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, login.action)
        assertEquals("$BASE_URL/settingsPage/android?sms_app_token=push-token", login.dataString)
    }

    @Test
    fun theTokenCheckFollowsTheBackend() {
        grantSmsAndBattery()
        val activity = launch().get()
        val viewModel = activity.viewModel
        // Waits for the fcm_failed entry written after launch, so the app's own push-token attempt
        // is over before tokens are set by hand.
        runUntil { logs(LogItemTypes.fcm_failed).isNotEmpty() }

        BackendStandIn.users["push-token"] = "marie"
        viewModel.setToken("push-token")
        activity.await(READY)
        assertEquals("marie", viewModel.userName)

        viewModel.setToken("unknown-token")
        activity.await(CONNECT_TO_BACKEND)
        assertNull(viewModel.userName)

        // users still links push-token to marie, so staying on CONNECT_TO_BACKEND here comes from
        // the 503, logged as token_check_failed, not from an unknown token.
        BackendStandIn.down = true
        viewModel.setToken("push-token")
        runUntil { logs(LogItemTypes.token_check_failed).isNotEmpty() }
        assertEquals(CONNECT_TO_BACKEND, viewModel.step.value)
    }

    @Test
    fun disconnectingWipesThePhoneAndItsLinkOnTheBackend() {
        grantSmsAndBattery()
        KeyService.setRefreshToken(app, "refresh-key")
        KeyService.setKey(app, "sellerName", "La Boutique de Marie")
        BackendStandIn.users["push-token"] = "marie"
        BackendStandIn.refreshKeys["refresh-key"] = "push-token"
        runBlocking {
            messageDao.insert(Message("m1", "0600000001", "Bonjour", "sent"))
            logItemDao.insert(LogItem(LogItemTypes.send_sms_done, "Envoi du SMS réussi"))
        }
        val activity = launch().get()
        runUntil { logs(LogItemTypes.fcm_failed).isNotEmpty() }
        activity.viewModel.setToken("push-token")
        activity.await(READY)

        // On READY the button disconnects, and the step drops back to CONNECT_TO_BACKEND.
        activity.clickAction()
        activity.await(CONNECT_TO_BACKEND)
        // One token_wipe call carries both the refresh key and the push token, and the backend
        // drops that refresh key.
        assertEquals(listOf(WipeRequest("refresh-key", "push-token")), BackendStandIn.wipes)
        assertTrue(BackendStandIn.refreshKeys.isEmpty())
        assertTrue(messages().isEmpty())
        // No log entry is left waiting to be synced, and both the refresh key and the shop name
        // are gone from KeyService.
        assertTrue(runBlocking { logItemDao.updated_logs() }.isEmpty())
        assertNull(KeyService.getRefreshToken(app))
        assertNull(KeyService.getKey(app, "sellerName"))
    }
}
