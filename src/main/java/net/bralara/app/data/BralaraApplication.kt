/*
 * Keeps one Room database per application, built lazily on first access.
 */
package net.bralara.app.data

import android.app.Application

class BralaraApplication : Application() {
    val database: BralaraDatabase by lazy { BralaraDatabase.getDatabase(this) }
}
