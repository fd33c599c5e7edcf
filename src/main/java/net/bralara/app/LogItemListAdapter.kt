package net.bralara.app

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import net.bralara.app.data.LogItem
import net.bralara.app.data.eventName
import net.bralara.app.databinding.FragmentLogItemBinding

/**
 * RecyclerView Adapter for the [List] of [LogItem] items.
 */
class LogItemListAdapter : ListAdapter<LogItem, LogItemListAdapter.LogItemViewHolder>(DiffCallback) {
    /**
     * Provides a reference to the type of views in the List (logItemFragment).
     * Each data item is just a [LogItem] object.
     */
    class LogItemViewHolder(private var binding: FragmentLogItemBinding) : RecyclerView.ViewHolder(binding.root) {


        fun bind(item: LogItem) {
            val context: Context = binding.root.context
            binding.apply {
                itemType.text = eventName(context, item.type)
                // Shows the date only, with no time of day, always in French format whatever the
                // device locale. created_at is read as epoch milliseconds.
                itemTime.text = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.FRANCE).format(Date(item.created_at))
                itemContent.text = item.text
                itemSyncStatus.setImageDrawable(AppCompatResources.getDrawable(context, if (item.synced) R.drawable.synced else R.drawable.wait))

                // Stripes follow the item id's parity, not the row position, so a gap in ids can
                // put two rows of the same shade next to each other. Both branches set a color, so
                // a recycled holder never keeps the previous row's background.
                val logLineColor = if (item.id%2 == 0)
                    Color.rgb(255, 255, 255)
                else
                    Color.rgb(245, 245, 245)
                binding.root.setBackgroundColor(logLineColor);
            }
        }
    }

    /**
     * Allows the RecyclerView to determine which items have changed when the [List] of [LogItem]
     * has been updated.
     */
    companion object {
        private val DiffCallback = object : DiffUtil.ItemCallback<LogItem>() {
            override fun areItemsTheSame(oldItem: LogItem, newItem: LogItem): Boolean {
                // Rows are matched by id, so an edited entry is updated in place rather than
                // removed and reinserted.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: LogItem, newItem: LogItem): Boolean {
                // Relies on LogItem's equals; any difference it detects triggers a rebind of that
                // row.
                return oldItem == newItem
            }
        }
    }

    /**
     * Create new [RecyclerView] items ([LogItemViewHolder]). This is called by the [RecyclerView] when it
     * needs a new [LogItemViewHolder] to represent an item.
     *
     * This new [LogItemViewHolder] is constructed with a new view that can represent the items
     * of the given type. It will be used to display items of the adapter using
     * [onBindViewHolder].
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogItemViewHolder {
        // Inflated without a parent, so the layout root's width and height attributes are not
        // applied.
        return LogItemViewHolder(
            FragmentLogItemBinding.inflate(
                LayoutInflater.from(parent.context)
               ))
    }

    /**
     * Replaces the content of a [LogItemViewHolder] with the item at the given position.
     */
    override fun onBindViewHolder(holder: LogItemViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

}
