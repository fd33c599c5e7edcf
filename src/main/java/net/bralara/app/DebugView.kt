/*
 * Shows the view model's log entries in a RecyclerView and switches to an empty-state text when
 * there are none. The list is observed on the view lifecycle, so each new list goes to the adapter
 * and the empty text and scroll position are updated.
 */
package net.bralara.app

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import net.bralara.app.data.BralaraViewModel
import net.bralara.app.databinding.FragmentDebugViewBinding

class DebugView : Fragment() {

    val viewModel: BralaraViewModel by activityViewModels()

    lateinit var binding: FragmentDebugViewBinding
    lateinit var adapter: LogItemListAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = FragmentDebugViewBinding.inflate(inflater)

        setupLogsList()

        return binding.root
    }

    fun setupLogsList(){
        Log.d(TAG, "setupLogsList");

        // Created for each new view, so a recreated view shows nothing until the observer delivers
        // the current list.
        adapter = LogItemListAdapter()
        binding.recyclerView.adapter = adapter

        viewModel.logs.observe(
            viewLifecycleOwner,
        ) { list ->
            adapter.submitList(list)
            // A non-empty list hides the empty text and scrolls smoothly to position 0; an empty
            // list shows the text instead.
            if(list.size > 0){
                binding.emptyText.visibility = GONE
                binding.recyclerView.smoothScrollToPosition(0)

            }else{
                binding.emptyText.visibility = VISIBLE
            }
        }
    }

    companion object {
        const val TAG = "DebugView"
    }

}
