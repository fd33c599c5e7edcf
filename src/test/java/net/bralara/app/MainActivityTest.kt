/*
 * Checks MainActivity's screens under Robolectric: the title, tabs and service start on launch,
 * the Messages and Journal lists fed straight from the DAOs, and the retry menu. Tests write rows
 * into the database and then wait with runUntil for the RecyclerView to show them, since the lists
 * follow the DAO flows rather than updating at once.
 */
package net.bralara.app

import android.app.NotificationManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import net.bralara.app.data.LogItem
import net.bralara.app.data.LogItemTypes
import net.bralara.app.data.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    /**
     * Setting currentItem makes the pager create the fragment; the helper waits until one of type
     * T has a view, and single() fails if the manager holds two.
     */
    private inline fun <reified T : Fragment> MainActivity.showTab(position: Int): T {
        binding.pager.currentItem = position
        runUntil { supportFragmentManager.fragments.any { it is T && it.view != null } }
        return supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    /**
     * Waits until exactly count rows are attached, then returns them in child order, which is
     * display order.
     */
    private fun RecyclerView.rows(count: Int): List<View> {
        runUntil { childCount == count }
        return (0 until count).map { getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun launchShowsTheTitleAndTabsAndStartsTheService() {
        val activity = launch().get()
        assertEquals("app.example version 5", activity.supportActionBar!!.title)
        val tabs = activity.binding.tabLayout
        assertEquals(listOf("Connexion", "Messages", "Journal"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("channel3"))
        assertEquals(SMSService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun theMessagesTabListsTheMessagesNewestFirst() {
        val tab = launch().get().showTab<MessageListFragment>(1)
        // Confirms the empty state first, so the later GONE proves that the inserted rows replaced
        // it.
        runUntil { tab.binding.emptyText.visibility == View.VISIBLE }
        runBlocking {
            // The expected order new, old, odd matches created_at 2, 1, 0 and also last_modified
            // 9, 5, 5. The wait icon goes with new, whose last_modified 9 is past sync_at 5, while
            // the two rows with both at 5 show synced; paused has no label of its own and shows
            // the unknown-state text.
            messageDao.insertMany(listOf(
                Message("old", "0600000001", "Votre commande est prête.", "sent", sync_at = 5, last_modified = 5, created_at = 1),
                Message("new", "0600000002", "Votre colis est parti.", "sending", sync_at = 5, last_modified = 9, created_at = 2),
                Message("odd", "0600000003", "Merci !", "paused", sync_at = 5, last_modified = 5, created_at = 0),
            ))
        }
        val rows = tab.binding.recyclerView.rows(3)
        assertEquals(View.GONE, tab.binding.emptyText.visibility)
        assertEquals(listOf("0600000002", "0600000001", "0600000003"), rows.map { it.text(R.id.message_target) })
        assertEquals(listOf("En cours d'envoi", "Envoyé", "Etat inconu"), rows.map { it.text(R.id.message_status) })
        assertEquals("Votre colis est parti.", rows[0].text(R.id.message_content))
        assertEquals(listOf(R.drawable.wait, R.drawable.synced, R.drawable.synced), rows.map { it.icon(R.id.item_sync_status) })
    }

    @Test
    fun theLogsTabListsTheEntriesNewestFirst() {
        val activity = launch().get()
        // Clears the entries written during launch, fcm_failed among them, so only the two
        // inserted below are listed.
        runUntil { logs(LogItemTypes.fcm_failed).isNotEmpty() }
        runBlocking { logItemDao.wipe() }
        val tab = activity.showTab<DebugView>(2)
        runUntil { tab.binding.emptyText.visibility == View.VISIBLE }
        runBlocking {
            // The synced entry shows the synced icon and the unsynced one shows wait; item_time
            // holds the medium French date of created_at, newest first.
            logItemDao.insert(LogItem(LogItemTypes.send_sms_done, "Envoi du SMS réussi", synced = true, created_at = 1_700_000_000_000))
            logItemDao.insert(LogItem(LogItemTypes.server_unreachable, "Serveur injoignable : timeout", created_at = 1_800_000_000_000))
        }
        val rows = tab.binding.recyclerView.rows(2)
        assertEquals(View.GONE, tab.binding.emptyText.visibility)
        assertEquals(listOf("Serveur injoignable", "SMS envoyé"), rows.map { it.text(R.id.item_type) })
        val date = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.FRANCE)
        assertEquals(listOf(date.format(1_800_000_000_000), date.format(1_700_000_000_000)), rows.map { it.text(R.id.item_time) })
        assertEquals("Serveur injoignable : timeout", rows[0].text(R.id.item_content))
        assertEquals(listOf(R.drawable.wait, R.drawable.synced), rows.map { it.icon(R.id.item_sync_status) })

        // Wiping empties the list and brings the empty text back.
        runBlocking { logItemDao.wipe() }
        tab.binding.recyclerView.rows(0)
        assertEquals(View.VISIBLE, tab.binding.emptyText.visibility)
    }

    @Test
    fun theRetryMenuShowsWhileSendingAndSendsAgain() {
        val activity = launch().get()
        // A bare MenuBuilder passed to onCreateOptionsMenu hands the test the item whose
        // visibility it then watches.
        val menu = MenuBuilder(activity)
        activity.onCreateOptionsMenu(menu)
        val retry = menu.findItem(R.id.menu_restart_send)
        assertEquals("Relancer l'envoi", retry.title)
        // Hidden while no message is in state sending.
        assertFalse(retry.isVisible)

        runBlocking {
            messageDao.insertMany(listOf(Message("m1", "0600000001", "Bonjour", "sending"), Message("m2", "0600000002", "Salut", "delivered")))
        }
        runUntil { retry.isVisible }
        // Clearing the recorded starts leaves only the one caused by the retry click.
        shadowOf(app).clearStartedServices()
        shadowOf(activity).clickMenuItem(R.id.menu_restart_send)
        runUntil { messages().any { it.state == "ready" } }
        // Only the sending message goes back to ready; the delivered one is left alone.
        assertEquals(listOf("ready", "delivered"), messages().sortedBy { it._id }.map { it.state })
        runUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals(SMSService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        runUntil { !retry.isVisible }
    }
}
