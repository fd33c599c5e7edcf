/*
 * Base class for the Robolectric tests: its helpers read the database through the running
 * application's DAOs, and the After step drops Firebase and the database singleton so the next
 * test starts fresh.
 */
package net.bralara.app

import com.google.firebase.FirebaseApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.bralara.app.data.BralaraApplication
import net.bralara.app.data.BralaraDatabase
import net.bralara.app.data.LogItemTypes
import net.bralara.app.stubs.BackendStandIn
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each test gets a new application and database, and an empty backend stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication() as BralaraApplication
    val messageDao get() = app.database.messageDao()
    val logItemDao get() = app.database.logItemDao()

    /**
     * first() takes one snapshot of the flow, and runBlocking waits for it on the test thread.
     */
    fun messages() = runBlocking { messageDao.getAll().first() }
    fun logs(type: LogItemTypes) = runBlocking { logItemDao.getAll().first() }.filter { it.type == type }

    @Before
    fun emptyBackend() = BackendStandIn.reset()

    @After
    fun forgetDatabaseAndFirebase() {
        FirebaseApp.clearInstancesForTest()
        // Clearing the private INSTANCE field by reflection makes the next test build a new
        // database.
        BralaraDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
}
