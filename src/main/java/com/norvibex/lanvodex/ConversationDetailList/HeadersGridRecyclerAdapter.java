package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.databinding.ImageListHeaderBinding;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a grid adapter and shows a full-width title row before each section of it. A Header
 * names the position, in the wrapped adapter, of its section's first item.
 */
public class HeadersGridRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int HEADER_TYPE = Integer.MIN_VALUE;

    /**
     * Title of the section that starts at firstPosition of the wrapped adapter.
     */
    public static class Header {
        final int firstPosition;
        final CharSequence title;
        /** Position of this header in the combined list; set by setHeaders. */
        int sectionedPosition;

        public Header(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private final LayoutInflater inflater;
    @SuppressWarnings("rawtypes")
    private final RecyclerView.Adapter baseAdapter;
    private Header[] headers = new Header[0];

    @SuppressWarnings("rawtypes")
    public HeadersGridRecyclerAdapter(Context context, RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
        this.inflater = LayoutInflater.from(context);
        this.baseAdapter = baseAdapter;
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });
        // A header takes a whole row of the grid.
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) layoutManager;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return isHeaderPosition(position) ? grid.getSpanCount() : 1;
                }
            });
        }
    }

    public void setHeaders(Header[] newHeaders) {
        Header[] sorted = Arrays.copyOf(newHeaders, newHeaders.length);
        Arrays.sort(sorted, new Comparator<Header>() {
            @Override
            public int compare(Header a, Header b) {
                return Integer.compare(a.firstPosition, b.firstPosition);
            }
        });
        // Each header sits before its first item, shifted by the headers before it.
        for (int i = 0; i < sorted.length; i++) {
            sorted[i].sectionedPosition = sorted[i].firstPosition + i;
        }
        headers = sorted;
        notifyDataSetChanged();
    }

    private boolean isHeaderPosition(int position) {
        return headerAt(position) != null;
    }

    private Header headerAt(int position) {
        for (Header header : headers) {
            if (header.sectionedPosition == position) {
                return header;
            }
        }
        return null;
    }

    /**
     * Position in the wrapped adapter of the item at a non-header position.
     */
    private int basePosition(int sectionedPosition) {
        int offset = 0;
        for (Header header : headers) {
            if (header.sectionedPosition > sectionedPosition) {
                break;
            }
            offset++;
        }
        return sectionedPosition - offset;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? HEADER_TYPE : baseAdapter.getItemViewType(basePosition(position));
    }

    @Override
    public long getItemId(int position) {
        return isHeaderPosition(position) ? Long.MAX_VALUE - headerIndex(position) : baseAdapter.getItemId(basePosition(position));
    }

    private int headerIndex(int position) {
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].sectionedPosition == position) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == HEADER_TYPE) {
            return new HeaderViewHolder(ImageListHeaderBinding.inflate(inflater, parent, false));
        }
        return baseAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Header header = headerAt(position);
        if (header != null) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.binding.headerTextView.setText(header.title);
            headerHolder.binding.headerCheckBox.setVisibility(View.GONE);
        } else {
            baseAdapter.onBindViewHolder(holder, basePosition(position));
        }
    }

    @Override
    public int getItemCount() {
        return baseAdapter.getItemCount() > 0 ? baseAdapter.getItemCount() + headers.length : 0;
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final ImageListHeaderBinding binding;

        HeaderViewHolder(ImageListHeaderBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
