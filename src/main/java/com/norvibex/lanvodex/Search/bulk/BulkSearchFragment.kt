/*
 * Shows bulk search results in one list, backed by a SearchViewModel held in the activity's view
 * model store. onCreate resolves the view model and onCreateView inflates the binding.
 * onViewCreated then wires the list and a paging scroll listener, and starts a collector that maps
 * each emitted state onto view visibilities and adapter sections. performSearch resets paging and
 * asks for page 1, and scrolling asks for later pages only while the state reports more pages.
 */
package com.norvibex.lanvodex.Search.bulk

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Search.bulk.SearchViewModel.ContentState
import com.norvibex.lanvodex.Utils.EndlessRecyclerViewScrollListener
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.databinding.BulkSearchFragmentBinding
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BulkSearchFragment : LanvodexFragment() {

    /**
     * resolveViewModel reads these hooks, so they must be set before onCreate runs; they stay set
     * for every later instance until cleared.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        @VisibleForTesting
        var searchRepositoryForTest: SearchRepository? = null

        @VisibleForTesting
        var searchDispatcherForTest: CoroutineDispatcher? = null
    }

    private val logger = RVLog(BulkSearchFragment::class.java.simpleName)

    /**
     * Because it is scoped to the activity, fragments of the same activity asking for this class
     * get the same instance.
     */
    private lateinit var viewModel: SearchViewModel

    // Binding
    private lateinit var _binding: BulkSearchFragmentBinding

    // paginator
    private lateinit var paginatedScrollListener: PaginatedScrollListener

    /**
     * Method called when the fragment is created. Resolves the search view model.
     *
     * @param savedInstanceState {@link Bundle} containing saved fragment state.
     */

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = resolveViewModel()
    }

    private fun resolveViewModel(): SearchViewModel {
        // With no test repository the elvis branch returns early through the default factory, so
        // the custom factory below is built only when the hook is set.
        val repoForTest = searchRepositoryForTest ?:
            return ViewModelProvider(requireActivity())[SearchViewModel::class.java]

        val dispatcher = searchDispatcherForTest ?: Dispatchers.IO
        // ViewModelProvider calls this factory only if the store holds no SearchViewModel yet; an
        // existing instance is returned unchanged.
        val factory = object: ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return SearchViewModel(repoForTest, dispatcher) as T
            }
        }
        return ViewModelProvider(requireActivity(), factory)[SearchViewModel::class.java]
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        _binding = BulkSearchFragmentBinding.inflate(inflater, container, false).apply {
            lifecycleOwner = viewLifecycleOwner
        }

        return _binding.root
    }

    /**
     * Method called after a fragment's view has been created. Sets up the result list and observes the search state.
     *
     * @param view               {@link View} representing the created fragments view.
     * @param savedInstanceState {@link Bundle} containing saved fragment state.
     */

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = BulkSearchResultAdapter()
        val layoutManager = LinearLayoutManager(requireContext())
        val divider = DividerItemDecoration(requireContext(), layoutManager.orientation)

        // Each load reuses the query currently held in state and passes the listener's page number
        // straight through; the item count is ignored.
        paginatedScrollListener = PaginatedScrollListener(layoutManager) { page, _ ->
            viewModel.performSearch(viewModel.state.value.query, page, false)
        }

        _binding.list.adapter = adapter
        _binding.list.layoutManager = layoutManager
        _binding.list.addItemDecoration(divider)
        _binding.list.addOnScrollListener(paginatedScrollListener)

        // Observe state changes
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and starts again on return, so
            // hidden views are not updated.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    when (val content = state.contentState) {
                        ContentState.Loading -> {
                            _binding.listVisibility = View.GONE
                            _binding.progressVisibility = View.VISIBLE
                            _binding.textVisibility = View.GONE
                            _binding.uiText = ""
                        }
                        ContentState.LoadingMore -> {
                            _binding.listVisibility = View.VISIBLE
                            _binding.progressVisibility = View.VISIBLE
                            _binding.textVisibility = View.GONE
                            _binding.uiText = ""
                        }
                        ContentState.Results -> {
                            _binding.listVisibility = View.VISIBLE
                            _binding.progressVisibility = View.GONE
                            _binding.textVisibility = View.GONE
                            _binding.uiText = ""
                        }
                        is ContentState.Message -> {
                            _binding.listVisibility = View.GONE
                            _binding.progressVisibility = View.GONE
                            _binding.textVisibility = View.VISIBLE
                            _binding.uiText = getString(content.textRes)
                        }
                    }

                    // This gate is what stops scroll-triggered loads once the last page has
                    // arrived.
                    paginatedScrollListener.enabled = state.morePages
                    adapter.setChats(state.chats)

                    // The empty-chats text waits until conversation loading ends, so a pending
                    // load is not reported as no chats.
                    if (state.chats.isEmpty() && !state.conversationLoading) {
                        adapter.setChatsText(R.string.bulk_search_result_no_chats)
                    }

                    adapter.setMessages(state.messages)
                    // The no-messages text wins over the error text. For example, with no
                    // messages, no more pages, no loading and an error, the empty text is shown.
                    // The error text appears only when messages exist, more pages remain or
                    // loading continues.
                    if (state.messages.isEmpty() && !state.morePages && !state.messagesLoading) {
                        adapter.setMessagesText(R.string.bulk_search_result_no_messages)
                    } else if (state.messagesError != null) {
                        adapter.setMessagesText(R.string.bulk_search_result_messages_error)
                    }

                    adapter.toggleChatsLoader(state.conversationLoading)
                    // The messages loader stays visible while more pages remain, even between
                    // loads.
                    adapter.toggleMessagesLoader(state.morePages || state.messagesLoading)
                }
            }
        }
    }

    /**
     * Paging counters are reset before page 1 so later pages count from the new query. The guard
     * covers calls made before onViewCreated has built the listener.
     */
    fun performSearch(query: String) {
        if (::paginatedScrollListener.isInitialized) {
            paginatedScrollListener.resetState()
        }
        viewModel.performSearch(query, 1, true)
    }

    fun resetLoading() {
        viewModel.resetSearch()
    }

    /**
     * Scroll listener used by paginator to notify when it should load more results, while
     * loading more is enabled.
     */

    private class PaginatedScrollListener(
            layoutManager: LinearLayoutManager,
            private val onLoadMore: (Int, Int) -> Unit
    ) : EndlessRecyclerViewScrollListener(layoutManager) {

        /**
         * Starts false, so no page is requested until the first collected state reports more
         * pages.
         */
        var enabled: Boolean = false

        /**
         * When disabled, the base class's trigger is dropped rather than forwarded.
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int) {
            if (enabled) {
                onLoadMore.invoke(page, totalItemsCount)
            }
        }
    }
}
