/*
 * Wraps each layout in a class whose companion inflate method inflates the resource with no parent
 * and passes the root view to the constructor, where every child view with an id is looked up once
 * and kept as a property. The constructor's root type must be the layout's top-level view class,
 * because inflateLayout's result is cast to it when inflate runs, and a mismatch throws
 * ClassCastException there. An id missing from the layout makes construction fail, since
 * findViewById's result lands in a non-null property.
 */
package net.bralara.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import net.bralara.app.R

/**
 * View bindings of the layouts, as the Android Gradle plugin would generate them: each inflates its
 * layout without a parent and holds the views that have an id.
 */
class ActivityMainBinding(val root: LinearLayout) {
    val tabLayout: TabLayout = root.findViewById(R.id.tab_layout)
    val pager: ViewPager2 = root.findViewById(R.id.pager)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflateLayout(inflater, R.layout.activity_main))
    }
}

/**
 * Holds the connection screen; ConnectionTest reads these same four ids to check each step's
 * picture, title, description and button.
 */
class FragmentConnectionViewBinding(val root: LinearLayout) {
    val stateIllustration: ImageView = root.findViewById(R.id.state_illustration)
    val stateName: TextView = root.findViewById(R.id.state_name)
    val stateDescription: TextView = root.findViewById(R.id.state_description)
    val stateAction: Button = root.findViewById(R.id.state_action)

    companion object {
        fun inflate(inflater: LayoutInflater) = FragmentConnectionViewBinding(inflateLayout(inflater, R.layout.fragment_connection_view))
    }
}

/**
 * Same ids as FragmentDebugViewBinding on a different layout; MainActivityTest expects emptyText
 * visible while the list has no rows and gone once it has some.
 */
class FragmentMessageListBinding(val root: FrameLayout) {
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
    val emptyText: TextView = root.findViewById(R.id.empty_text)

    companion object {
        fun inflate(inflater: LayoutInflater) = FragmentMessageListBinding(inflateLayout(inflater, R.layout.fragment_message_list))
    }
}

class FragmentDebugViewBinding(val root: FrameLayout) {
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
    val emptyText: TextView = root.findViewById(R.id.empty_text)

    companion object {
        fun inflate(inflater: LayoutInflater) = FragmentDebugViewBinding(inflateLayout(inflater, R.layout.fragment_debug_view))
    }
}

/**
 * One row of the message list; in MainActivityTest itemSyncStatus carries either the wait or the
 * synced drawable.
 */
class FragmentMessageItemBinding(val root: LinearLayout) {
    val messageTarget: TextView = root.findViewById(R.id.message_target)
    val messageStatus: TextView = root.findViewById(R.id.message_status)
    val messageContent: TextView = root.findViewById(R.id.message_content)
    val itemSyncStatus: ImageView = root.findViewById(R.id.item_sync_status)

    companion object {
        fun inflate(inflater: LayoutInflater) = FragmentMessageItemBinding(inflateLayout(inflater, R.layout.fragment_message_item))
    }
}

class FragmentLogItemBinding(val root: LinearLayout) {
    val itemType: TextView = root.findViewById(R.id.item_type)
    val itemTime: TextView = root.findViewById(R.id.item_time)
    val itemContent: TextView = root.findViewById(R.id.item_content)
    val itemSyncStatus: ImageView = root.findViewById(R.id.item_sync_status)

    companion object {
        fun inflate(inflater: LayoutInflater) = FragmentLogItemBinding(inflateLayout(inflater, R.layout.fragment_log_item))
    }
}

/**
 * T is erased, so this cast checks nothing itself; the check happens at each inflate call, where T
 * is a concrete view class. With a null parent, the root's layout_ attributes are not applied.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : View> inflateLayout(inflater: LayoutInflater, layout: Int): T = inflater.inflate(layout, null, false) as T
