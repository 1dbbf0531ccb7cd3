/*
 * Feeds the view model's state into a list adapter for the fragment's view lifecycle. Collection
 * runs only while the view is at least STARTED. It skips loading states, submits the rows, then
 * runs the optional callback after each submission.
 */
package com.norvibex.lanvodex.ConversationList

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.ListAdapter
import kotlinx.coroutines.launch

object ConversationListVmBinder {
    @JvmStatic
    @JvmOverloads
    fun bind(
        fragment: Fragment,
        viewModel: ConversationListViewModel,
        adapter: ListAdapter<ConversationListRow, *>,
        onStateApplied: Runnable? = null,
    ) {
        val owner = fragment.viewLifecycleOwner
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    if (state.isLoading) return@collect
                    adapter.submitList(state.rows)
                    onStateApplied?.run()
                }
            }
        }
    }
}
