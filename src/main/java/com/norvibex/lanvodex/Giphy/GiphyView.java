package com.norvibex.lanvodex.Giphy;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.databinding.GiphyCellBinding;
import com.norvibex.lanvodex.databinding.GiphyViewBinding;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * GIF chooser: shows Giphy's trending GIFs, or the results of a search typed in the action bar,
 * and pages in more as the grid nears its end. Picking one finishes with RESULT_OK and the GIF's
 * "location", "w" and "h".
 */
public class GiphyView extends LanvodexActivity {

    private static final int COLUMNS = 2;
    /** More GIFs are asked for when the last visible cell is this close to the end. */
    private static final int LOAD_MORE_THRESHOLD = 6;

    private GiphyViewModel viewModel;
    private final GiphyAdapter adapter = new GiphyAdapter();
    private GiphyPage currentPage;
    private int requestedOffset = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GiphyViewBinding binding = GiphyViewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        final GridLayoutManager layoutManager = new GridLayoutManager(this, COLUMNS);
        binding.giphyList.setLayoutManager(layoutManager);
        binding.giphyList.setAdapter(adapter);
        binding.giphyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                GiphyPage page = currentPage;
                if (page == null || page.getItems().size() >= page.getTotalCount()) {
                    return;
                }
                int next = page.getItems().size();
                if (layoutManager.findLastVisibleItemPosition() >= next - LOAD_MORE_THRESHOLD
                        && requestedOffset != next) {
                    requestedOffset = next;
                    viewModel.loadMore(next);
                }
            }
        });

        viewModel = new ViewModelProvider(this).get(GiphyViewModel.class);
        VmStateBinder.bind(this, viewModel.getResults(), page -> {
            if (page != null) {
                currentPage = page;
                adapter.setItems(page.getItems());
            }
        });
        if (savedInstanceState == null) {
            viewModel.loadTrending();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searchview, menu);
        MenuItem okItem = menu.findItem(R.id.menu_ok);
        if (okItem != null) {
            okItem.setVisible(false);
        }
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null && searchItem.getActionView() instanceof SearchView) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    startSearch(query);
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // An emptied search box goes back to trending.
                    if (newText.isEmpty()) {
                        startSearch(newText);
                    }
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void startSearch(String query) {
        requestedOffset = -1;
        viewModel.search(query);
    }

    private void onGifChosen(GiphyData gif) {
        Intent result = new Intent();
        result.putExtra("location", gif.getUrl());
        result.putExtra("w", gif.getWidth());
        result.putExtra("h", gif.getHeight());
        setResult(RESULT_OK, result);
        finish();
    }

    private class GiphyAdapter extends RecyclerView.Adapter<GiphyCellHolder> {
        private final List<GiphyData> items = new ArrayList<>();

        void setItems(List<GiphyData> newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public GiphyCellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new GiphyCellHolder(GiphyCellBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull GiphyCellHolder holder, int position) {
            final GiphyData gif = items.get(position);
            ImageCache.getInstance().fetchAnimatedImageUsingNativeNetworkLayer(gif.getUrl(),
                    holder.binding.targetImageView, ImageCache.stubMsgInDrawable, ImageCache.DUMMY_LOOP_COUNT, null);
            holder.binding.getRoot().setOnClickListener(v -> onGifChosen(gif));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static class GiphyCellHolder extends RecyclerView.ViewHolder {
        final GiphyCellBinding binding;

        GiphyCellHolder(GiphyCellBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
