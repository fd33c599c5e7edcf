// The start of the app on this machine, where Robolectric stands in for Android, the host: it does
// the system's part (FirebaseInitProvider set up as the process starts, MainActivity launched as
// from the launcher, the main looper run) against the backend stand-in, and prints the first
// screen. The README gives its command; the plain test run leaves it out.
package net.bralara.app

import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.provider.FirebaseInitProvider
import java.time.Duration
import net.bralara.app.data.APP_STATE
import net.bralara.app.data.BralaraViewModel
import net.bralara.app.stubs.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

fun launch(): ActivityController<MainActivity> {
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "net.bralara.app.firebaseinitprovider")
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Runs the main looper until [done], while the app's background work goes on. */
fun runUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

val MainActivity.viewModel get() = ViewModelProvider(this)[BralaraViewModel::class.java]

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        BackendStandIn.reset()
        val activity = launch().get()
        runUntil { activity.viewModel.step.value != APP_STATE.CHECKING }
        println("Barre d'action : " + activity.supportActionBar?.title)
        val tabs = activity.binding.tabLayout
        println("Onglets : " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text!! })
        println(activity.findViewById<TextView>(R.id.state_name).text)
        println(activity.findViewById<TextView>(R.id.state_description).text)
    }
}
