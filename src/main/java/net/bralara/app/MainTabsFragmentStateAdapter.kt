/*
 * Supplies the three fragments behind the main ViewPager2 tabs, created by position: connection
 * state, message list, then debug view. Any position outside 0–2 also gets a debug view.
 */
package net.bralara.app

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class MainTabsFragmentStateAdapter(activity: AppCompatActivity) : FragmentStateAdapter(activity) {
    override fun getItemCount(): Int {
        return 3
    }

    override fun createFragment(position: Int): Fragment {
        return when(position) {
            0 -> ConnectionStateFragment()
            1 -> MessageListFragment()
            2 -> DebugView()
            else -> DebugView()
        }
    }
}
