/*
 * Shows Message records in a RecyclerView through ListAdapter: each row gets the recipient, a
 * localized status label, the text and a sync icon. DiffCallback matches rows by _id and compares
 * their contents with equals, so submitting a new list rebinds only the rows that changed.
 * onCreateViewHolder inflates one row binding per holder, and onBindViewHolder passes the item at
 * that position to ViewHolder.bind.
 */
package net.bralara.app

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import net.bralara.app.data.Message
import net.bralara.app.databinding.FragmentMessageItemBinding

class MessageListAdapter: ListAdapter<Message, MessageListAdapter.ViewHolder>(DiffCallback) {

    class ViewHolder(private var binding: FragmentMessageItemBinding) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Sets every field from the item on each call, because a recycled holder still shows the
         * previous row's values. A state string outside the six known ones gets a fixed fallback
         * label instead of a string resource.
         */
        fun bind(item: Message) {
            val context: Context = binding.root.context
            binding.apply {
                messageTarget.text = item.to
                messageStatus.text = when(item.state) {
                    "pending" -> context.getString(R.string.message_state_pending)
                    "delivered" -> context.getString(R.string.message_state_delivered)
                    "canceled" -> context.getString(R.string.message_state_cancelled)
                    "sent" -> context.getString(R.string.message_state_sent)
                    "error" -> context.getString(R.string.message_state_error)
                    "sending" -> context.getString(R.string.message_state_sending)
                    else -> "Etat inconu"
                }
                messageContent.text = item.text
                // Equal timestamps count as synced. The wait icon appears only when last_modified
                // is later than sync_at, the rule of updated_messages.
                itemSyncStatus.setImageDrawable(AppCompatResources.getDrawable(context, if (item.last_modified <= item.sync_at) R.drawable.synced else R.drawable.wait))
            }
        }
    }

    /**
     * Allows the RecyclerView to determine which items have changed when the [List] of [Message]
     * has been updated.
     */
    companion object {
        private val DiffCallback = object : DiffUtil.ItemCallback<Message>() {
            override fun areItemsTheSame(oldItem: Message, newItem: Message): Boolean {
                // Identity rests on _id alone, so an edited message keeps its row and is rebound
                // only when areContentsTheSame returns false.
                return oldItem._id == newItem._id
            }

            override fun areContentsTheSame(oldItem: Message, newItem: Message): Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflates without a parent, so the layout params in the row's XML root are not resolved
        // against the RecyclerView.
        return ViewHolder(FragmentMessageItemBinding.inflate(LayoutInflater.from(parent.context)))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

}
