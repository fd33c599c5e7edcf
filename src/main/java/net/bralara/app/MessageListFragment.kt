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
    val viewModel: BralaraViewModel by activityViewModels()
    lateinit var adapter: MessageListAdapter
    lateinit var binding: FragmentMessageListBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentMessageListBinding.inflate(inflater)
        setupLogsList()
        return binding.root
    }

    fun setupLogsList() {
        adapter = MessageListAdapter()
        binding.recyclerView.adapter = adapter
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed, so
        // binding is never touched afterwards.
        viewModel.messages.observe(viewLifecycleOwner) {
            // An empty list shows the empty text and clears the rows.
            if (it.isNotEmpty()) {
                binding.emptyText.visibility = View.GONE
                adapter.submitList(it)
            } else {
                binding.emptyText.visibility = View.VISIBLE
                adapter.submitList(it)
            }

        }
    }

    companion object {
        val TAG = "MessageListFragment"
    }
}
