/*
 * Shows the activity's message list in a RecyclerView, with an empty-state text when there are no
 * messages. onCreateView inflates the binding and then calls setupMessagesList, which builds the
 * adapter and observes the shared view model's messages. Each new list goes to the adapter and
 * sets whether the empty text is visible.
 */
package net.bralara.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import net.bralara.app.data.BralaraViewModel
import net.bralara.app.databinding.FragmentMessageListBinding

class MessageListFragment : Fragment() {
    /**
     * Scoped to the host activity, so every fragment of that activity gets this same view model
     * instance and message list.
     */
    val viewModel: BralaraViewModel by activityViewModels()
    lateinit var adapter: MessageListAdapter
    lateinit var binding: FragmentMessageListBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Must run before setupMessagesList, which reads the lateinit binding and would throw if
        // it were unset.
        binding = FragmentMessageListBinding.inflate(inflater)
        setupMessagesList()
        return binding.root
    }

    fun setupMessagesList() {
        adapter = MessageListAdapter()
        binding.recyclerView.adapter = adapter
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed and a recreated
        // view gets a fresh adapter and observer.
        viewModel.messages.observe(viewLifecycleOwner) {
            // Every list is submitted, so an empty one clears the rows and shows the empty text.
            adapter.submitList(it)
            if (it.isNotEmpty()) {
                binding.emptyText.visibility = View.GONE
            } else {
                binding.emptyText.visibility = View.VISIBLE
            }

        }
    }

    companion object {
        val TAG = "MessageListFragment"
    }
}
