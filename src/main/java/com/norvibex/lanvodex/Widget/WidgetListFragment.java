/*
 * Shows the widget's conversation list in one of two modes, chosen by the FRAGMENT_STATE argument.
 * In selector mode, rows are checked into or out of the widget list and a search box filters them.
 * In reorder mode, the rows already in the widget are shown in a draggable list. onCreateView
 * reads the mode, gets the view model and builds the matching adapter, then onViewCreated binds
 * the view model state so each finished state pushes rows into that adapter. Row callbacks change
 * membership through ConversationController and then ask the view model to refresh, which sends
 * the new rows back through that same binding.
 */
package com.norvibex.lanvodex.Widget;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.DynamicListView;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

public class WidgetListFragment extends LanvodexFragment {
    public  static final String FRAGMENT_STATE  = "fragment_state";
    public  static final int SELECTOR_MODE      = 1;
    public  static final int REORDER_MODE       = 2;
    public  static final int SEARCH_ACTION_ID   = 1;

    private Bundle bundleArgs   = null;
    private View fragmentView   = null;
    private ConversationController convController;
    private WidgetListViewModel widgetListViewModel;
    private WidgetRowAdapter rowAdapter;
    private SearchView searchView       = null;
    private int fragmentMode;
    private View emptyView              = null;

    /**
     * Membership changes are written to the shared ConversationController and followed by
     * refresh(), so the shown rows come back through the state binding rather than being edited in
     * place here.
     */
    private final WidgetRowAdapter.Callbacks rowCallbacks = new WidgetRowAdapter.Callbacks() {
        @Override
        public void onToggleMembership(WidgetListRow row, boolean checked) {
            if (checked) {
                // Adding passes two separate checks: a refusal from canAddInterruptThread shows a
                // dialog, while a full ordered widget list shows a toast; for example, with a
                // maximum of 5 and 5 conversations already listed, the second check blocks a
                // sixth.
                if (!ConversationController.getInstance().canAddInterruptThread(null)) {
                    alertOverTheLimit();
                    return;
                }

                final int MAX_INTERRUPTS = ConversationController.getInstance().getMaxInterruptThreads();
                if (ConversationController.getInstance().getOrderedWidgetList().size() >= MAX_INTERRUPTS) {
                    Toast.makeText(requireActivity().getApplicationContext(),
                        R.string.cannot_add_anymore_widget, Toast.LENGTH_SHORT).show();
                    return;
                }
                convController.addConvToWidgetList(row.getThreadId());
            } else {
                // Unchecking removes the conversation without any limit check.
                convController.removeConvToWidgetList(row.getThreadId());
            }
            widgetListViewModel.refresh();
        }

        @Override
        public void onDeleteFromWidget(WidgetListRow row) {
            convController.removeConvToWidgetList(row.getThreadId());
            createRowDeletedToast(row.getSubject());
            widgetListViewModel.refresh();
        }
    };

    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {

            // A null query is passed on as an empty string, the same value retriveOriginalList
            // uses to show the full list.
            if (s == null) {
                s = "";
            }
            widgetListViewModel.setSearchQuery(s);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Submitting does not apply a filter; it drops focus and resets the query to empty, so
            // the full list is shown again.
            searchView.clearFocus();
            retriveOriginalList();
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.widget_chooser, container, false);
        // Cleared so that setEmptyView inflates the stub from this newly inflated layout instead
        // of reusing a view from an earlier one.
        emptyView = null;
        convController = ConversationController.getInstance();

        bundleArgs = getArguments();
        if (bundleArgs != null) {
            // With no arguments, fragmentMode keeps its current value, which is 0 on a new
            // instance; 0 matches neither case below, so no adapter is set up here.
            fragmentMode = bundleArgs.getInt(FRAGMENT_STATE);
        }

        // Created before the setup methods so that the row callbacks and the binding in
        // onViewCreated find it set.
        widgetListViewModel = createWidgetListViewModel();

        switch (fragmentMode) {
            case SELECTOR_MODE:
                setUpUISelectorElementsVm(fragmentView);
                break;
            case REORDER_MODE:
                setUpUiReorderElementsVm(fragmentView);
                break;
        }

        return fragmentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // States that are still loading are skipped, as is every state while no adapter exists;
        // selector mode shows the filtered selector rows, and any other mode shows the widget
        // rows.
        VmStateBinder.bind(this, widgetListViewModel.getState(), state -> {
            if (state.isLoading()) {
                return;
            }
            if (rowAdapter == null) {
                return;
            }
            if (fragmentMode == SELECTOR_MODE) {
                rowAdapter.submitRows(state.getVisibleSelectorRows());
            } else {
                rowAdapter.submitRows(state.getWidgetRows());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turning on the options menu here makes onCreateOptionsMenu run, and that method picks
        // the menu from fragmentMode.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        switch (fragmentMode) {
            case SELECTOR_MODE: {
                inflater.inflate(R.menu.searchview, menu);
                MenuItem searchButton = menu.findItem(R.id.menu_search);

                searchView = (SearchView) searchButton.getActionView();
                // Collapsing the search action clears the query, so the full list returns.
                MenuItemCompat.setOnActionExpandListener(
                    searchButton,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            retriveOriginalList();
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return true;
                        }
                    });
                // The OK item is hidden while the search field is open and shown again on close;
                // onClose returns false so SearchView still performs its default close handling.
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MenuItem okMenuItem = menu.findItem(R.id.menu_ok);
                        okMenuItem.setVisible(false);
                    }
                });
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        MenuItem okMenuItem = menu.findItem(R.id.menu_ok);
                        okMenuItem.setVisible(true);
                        return false;
                    }
                });
                searchView.setOnQueryTextListener(queryTextListener);
            }
            break;

            case REORDER_MODE:
                inflater.inflate(R.menu.wdgt_edt_menu, menu);
                break;
        }
    }

    private void retriveOriginalList() {
        widgetListViewModel.setSearchQuery("");
    }

    /**
     * Inflates the ViewStub with id android.R.id.empty once per inflated layout and reuses it
     * afterwards; fragmentView must already be inflated.
     */
    public void setEmptyView(ListView listView) {
        if (emptyView == null) {
            ViewStub stub = fragmentView.findViewById(android.R.id.empty);
            emptyView = stub.inflate();
        }
        listView.setEmptyView(emptyView);
    }

    /*
      SELECTOR_MODE
    */
    private void setUpUISelectorElementsVm(View view) {
        ListView lstConvoChooser = view.findViewById(R.id.wdgt_lst_convo_chooser);
        lstConvoChooser.setVisibility(View.VISIBLE);

        DynamicListView lstConvoReorder = view.findViewById(R.id.wdgt_lst_convo_reorder);
        lstConvoReorder.setVisibility(View.GONE);

        // Selector mode uses MODE_ADD rows in the plain list and, unlike reorder mode, sets no
        // empty view.
        rowAdapter = new WidgetRowAdapter(requireActivity(), rowCallbacks, WidgetRowAdapter.MODE_ADD);
        lstConvoChooser.setAdapter(rowAdapter);
    }

    /*
      REORDER_MODE
    */
    private void setUpUiReorderElementsVm(View view) {
        ListView lstConvoChooser = view.findViewById(R.id.wdgt_lst_convo_chooser);
        lstConvoChooser.setVisibility(View.GONE);

        DynamicListView lstConvoReorder = view.findViewById(R.id.wdgt_lst_convo_reorder);
        lstConvoReorder.setVisibility(View.VISIBLE);

        rowAdapter = new WidgetRowAdapter(requireActivity(), rowCallbacks, WidgetRowAdapter.MODE_REORDER);
        lstConvoReorder.setAdapter(rowAdapter);
        // The adapter also serves as the swap listener, so drag swaps in DynamicListView are
        // passed to it.
        lstConvoReorder.setSwappableOperationsListener(rowAdapter);
        lstConvoReorder.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // An empty reorder list shows the inflated empty stub instead.
        setEmptyView(lstConvoReorder);
    }

    private void alertOverTheLimit() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.wdgt_exceed_limit);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // The limit shown in the message is read from the controller, so it matches the check that
        // refused the add.
        builder.setMessage(getString(R.string.wdgt_exceed_limit_desc, ConversationController.getInstance().getMaxInterruptThreads()));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void createRowDeletedToast(String subject) {
        // Builds a custom toast from the in-app banner layout, hiding the content line and showing
        // the subject followed by " has been deleted" in a title of up to two lines.
        View v = requireActivity().getLayoutInflater().inflate(R.layout.inapp_notification_banner, null);
        TextView notif_title = v.findViewById(R.id.notification_title);
        notif_title.setMaxLines(2);
        v.findViewById(R.id.notification_content).setVisibility(View.GONE);
        notif_title.setText(subject + " has been deleted");
        Toast t = new Toast(requireActivity());
        t.setDuration(Toast.LENGTH_SHORT);
        t.setView(v);
        t.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private WidgetListViewModel createWidgetListViewModel() {
        // When the test repository is set, a factory builds the view model around it; otherwise
        // the default provider creates it. In both cases it is scoped to this fragment, so the
        // same instance is returned across configuration changes.
        if (widgetListRepositoryForTest == null) {
            return new ViewModelProvider(this).get(WidgetListViewModel.class);
        }
        return new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            @SuppressWarnings({"unchecked"})
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new WidgetListViewModel(widgetListRepositoryForTest);
            }
        }).get(WidgetListViewModel.class);
    }

    /**
     * Switches reorder rows between showing delete icons (MODE_DELETE) and MODE_REORDER; this does
     * nothing before an adapter has been created.
     */
    public void displayDeleteIcons(boolean display) {
        if (rowAdapter != null) {
            rowAdapter.setAdapterMode(display
                ? WidgetRowAdapter.MODE_DELETE
                : WidgetRowAdapter.MODE_REORDER);
        }
    }

    /**
     * Read only by createWidgetListViewModel; because it is static, a value set here applies to
     * every instance of this fragment.
     */
    @VisibleForTesting
    static WidgetListRepository widgetListRepositoryForTest = null;

}
