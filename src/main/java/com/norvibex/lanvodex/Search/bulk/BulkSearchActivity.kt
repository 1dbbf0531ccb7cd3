/*
 * Runs a bulk search screen whose search box drives searches in a BulkSearchFragment. The options
 * menu sets up a CustomSearchView and attaches a SearchActivityQueryListener. The listener turns
 * submitted, typed and invalid queries into events on a shared flow. onCreate starts collecting
 * that flow while the activity is at least STARTED, debounces typed searches and forwards each
 * event to the fragment.
 */
package com.norvibex.lanvodex.Search.bulk

import android.os.Build
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Search.CustomSearchView
import com.norvibex.lanvodex.Search.SearchQueryListener
import com.norvibex.lanvodex.Utils.BuildConfigUtil
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.LanvodexActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

class BulkSearchActivity : LanvodexActivity() {
    /**
     * Created on first access in onCreateOptionsMenu, which Android calls on the main thread, so
     * no lazy locking is used.
     */
    private val searchViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this).get(SearchViewModel::class.java)
    }

    private var searchView: CustomSearchView? = null

    /**
     * Looked up on every access and null when the fragment is not attached, which is why every
     * caller uses a safe call.
     */
    private val fragment
        get() = supportFragmentManager
            .findFragmentById(R.id.search_fragment)
                as? BulkSearchFragment

    /**
     * Assigned in onCreate before the flow collection starts and before the menu can attach it to
     * the search view.
     */
    private lateinit var searchQueryListener: SearchActivityQueryListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bulk_search_activity)

        // Uses the same check as shouldIncludeActionBarInTheme: when the theme supplies no action
        // bar, the layout's toolbar and scrims take its place.
        if (!BuildConfigUtil.isLesserThanVanillaIceCream()) {
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim))
            applyBottomScrimWithCustomBackground(
                findViewById(R.id.cdl_gesture_bar_scrim),
                R.attr.appBackgroundColor,
            )
            applySideScrimsWithCustomBackground(
                findViewById(R.id.ma_left_scrim),
                findViewById(R.id.ma_right_scrim),
                R.attr.appBackgroundColor,
            )

            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowTitleEnabled(true)
                setTitle(R.string.search)
            }
        }

        // Bound to lifecycleScope, so emissions the listener launches are cancelled when the
        // activity is destroyed.
        searchQueryListener = SearchActivityQueryListener(lifecycleScope)

        listenToSearchEvents()

        // Logged only on the first creation, not when the activity is recreated from saved state.
        if (savedInstanceState == null) {
            BulkSearchAnalytics.pageLoad()
        }
    }

    override fun shouldIncludeActionBarInTheme(): Boolean =
        BuildConfigUtil.isLesserThanVanillaIceCream()

    private fun listenToSearchEvents() =
        lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return. The shared flow has no
            // replay, so events emitted while nothing collects are not delivered.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each Search waits 700 ms and is dropped if a newer event arrives first. For
                // example, typing "ab" and then "abc" 300 ms later yields one search for "abc".
                // ResetSearch waits 0 ms and goes through at once.
                searchQueryListener
                    .searchEvents
                    .debounce { searchEvent ->
                        when (searchEvent) {
                            is SearchActivityQueryListener.SearchEvent.Search -> SEARCH_DEBOUNCE_PERIOD_MS
                            SearchActivityQueryListener.SearchEvent.ResetSearch -> NO_DEBOUNCE
                        }
                    }.collect { searchEvent ->
                        when (searchEvent) {
                            SearchActivityQueryListener.SearchEvent.ResetSearch -> fragment?.resetLoading()

                            is SearchActivityQueryListener.SearchEvent.Search -> {
                                BulkSearchAnalytics.buttonPress(searchEvent.from)
                                fragment?.performSearch(searchEvent.query)
                                // Only submitted searches carry hideKeyboard as true;
                                // search-as-you-type keeps the keyboard open.
                                if (searchEvent.hideKeyboard) searchView?.let(Utils::hideKeyboard)
                            }
                        }
                    }
            }
        }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_chats, menu)

        // The safe cast leaves searchView null if the action view has another type, and all setup
        // below is then skipped.
        searchView =
            menu
                .findItem(R.id.menu_search)
                .actionView as? CustomSearchView

        searchView?.run {
            val autocomplete = findViewById<AppCompatAutoCompleteTextView>(R.id.search_src_text)

            // The textCursorDrawable setter exists only from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                autocomplete.textCursorDrawable = null
            }

            autocomplete.setHintTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.text_color_translucent,
                ),
            )

            autocomplete.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.white,
                ),
            )

            setIconifiedByDefault(false)

            // Lets the expanded search box fill the whole toolbar width.
            maxWidth = Int.MAX_VALUE

            setQueryHint(getString(R.string.bulk_search_query_hint))

            // Runs before the query listener is attached, so restoring the view model's query does
            // not emit a search event.
            setQuery(searchViewModel.state.value.query, false)

            setOnQueryTextListener(searchQueryListener)
        }

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        // Runs each time the menu is prepared, so the search box takes focus.
        searchView?.requestFocus()

        return true
    }

    private class SearchActivityQueryListener(private val scope: CoroutineScope) :
        SearchQueryListener() {
        private val _events = MutableSharedFlow<SearchEvent>()
        /**
         * Collectors get a read-only view, and only this listener can emit.
         */
        val searchEvents = _events as SharedFlow<SearchEvent>

        override fun performSearch(query: String) {
            // emit is a suspend call, so it is launched in the scope rather than run inside the
            // synchronous callback.
            scope.launch {
                _events.emit(SearchEvent.Search(query, true, "keyboard"))
            }
        }

        override fun searchAsYouType(query: String) {
            scope.launch {
                _events.emit(SearchEvent.Search(query, false, "searchAsYouType"))
            }
        }

        /**
         * Turns an invalid query into a reset that skips the debounce delay.
         */
        override fun invalidQuery(query: String) {
            scope.launch {
                _events.emit(SearchEvent.ResetSearch)
            }
        }

        sealed class SearchEvent {
            data class Search(val query: String, val hideKeyboard: Boolean, val from: String) :
                SearchEvent()

            data object ResetSearch : SearchEvent()
        }
    }

    companion object {
        private const val SEARCH_DEBOUNCE_PERIOD_MS = 700L
        private const val NO_DEBOUNCE = 0L
    }
}
