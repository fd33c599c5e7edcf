package net.bralara.app.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class BralaraViewModelFactory(private val application: BralaraApplication) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This accepts BralaraViewModel or any supertype of it, so the unchecked cast to T
        // always holds.
        if (modelClass.isAssignableFrom(BralaraViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return BralaraViewModel(application.database.logItemDao(), application.database.messageDao(), application) as T
        }
        // Any other ViewModel class cannot be built by this factory.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
