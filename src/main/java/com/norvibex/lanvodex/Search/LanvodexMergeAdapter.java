/*
 * Merges several list adapters into one list and puts a header row, carrying the header text,
 * before each added adapter's rows. The flat position is resolved by walking the active pieces in
 * order: each piece takes its count plus one for the header, and its size is subtracted until the
 * position falls inside a piece. In that piece, 0 is the header and any other value maps to the
 * child's position minus one. View type 0 is reserved for headers, and each child's types are
 * shifted past it. Views are tagged with their type so a recycled view of another type is not
 * handed to a child, and child data changes are forwarded to this adapter's observers.
 */
package com.norvibex.lanvodex.Search;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.norvibex.lanvodex.R;

import java.util.Iterator;

public class LanvodexMergeAdapter extends MergeAdapter
{
    private final static int      ITEM_TYPE_TAG = 9923;
    private final        Resources resources;
    private final        LayoutInflater inflater;


    public LanvodexMergeAdapter(Context context)
    {
        super();
        this.inflater = LayoutInflater.from(context);
        this.resources = context.getResources();
        // Replaces the inherited roster so that pieces carrying a header can be stored. Every
        // lookup below casts or tests for HeaderPieceState.
        pieces = new HeaderPieceStateRoster();
    }

    public void addAdapter(ListAdapter adapter, String header)
    {
        // A null adapter or an empty header is ignored silently, and no observer is registered for
        // it.
        if (adapter == null || TextUtils.isEmpty(header))
            return;

        // Whether the piece is active is decided from the adapter's count when it is added. An
        // adapter that starts empty is skipped in every position walk in this class.
        boolean isActive = false;
        if (adapter.getCount() > 0)
            isActive = true;

        ((HeaderPieceStateRoster) pieces).add(new HeaderPieceState(adapter, isActive, header));
        adapter.registerDataSetObserver(new CascadeDataSetObserver());
    }

    public int getViewTypeCount()
    {
        int superCount = super.getViewTypeCount();
        // The extra type is 0, used only by header rows.
        return superCount + 1;
    }

    public int getItemViewType(int position)
    {
        // Starts at 1 because 0 is the header type. It grows by each piece's type count, inactive
        // pieces included, so numbering stays stable. For example, two pieces with two types each
        // map to 1–2 and 3–4.
        int offset = 1;
        int result = -1;

        Iterator<PieceState> it = pieces.getRawPieces().iterator();
        while (it.hasNext())
        {
            PieceState piece = it.next();

            if (piece.isActive)
            {
                int size = piece.adapter.getCount();

                if ((piece instanceof HeaderPieceState))
                {
                    size++;
                }

                // Example: pieces A with 3 items and B with 2, both with headers. A's size is 4,
                // so position 5 is not below 4 and becomes 1 in B, which is B's item 0.
                if (position < size)
                {
                    if ((piece instanceof HeaderPieceState))
                    {
                        if (position == 0)
                        {
                            result = 0;
                            break;
                        }

                        result = offset + piece.adapter.getItemViewType(position - 1);
                        break;
                    }

                    result = offset + piece.adapter.getItemViewType(position);
                    break;
                }

                position -= size;
            }

            offset += piece.adapter.getViewTypeCount();
        }

        // The value stays -1 when the position is past every active piece.
        return result;
    }

    public int getCount()
    {
        // Adds one row for each active header piece to the count the parent computes.
        int count = super.getCount();

        Iterator<PieceState> it = pieces.getRawPieces().iterator();
        while (it.hasNext())
        {
            PieceState piece = it.next();
            if ((piece.isActive) && ((piece instanceof HeaderPieceState)))
                count++;
        }

        return (count);
    }

    public Object getItem(int position)
    {
        Object result = null;

        for (PieceState piece : pieces.getRawPieces())
        {
            if (piece.isActive)
            {
                int size = piece.adapter.getCount();

                if ((piece instanceof HeaderPieceState))
                    size++;

                if (position < size)
                {
                    if ((piece instanceof HeaderPieceState))
                    {
                        if (position == 0)
                            result = ((HeaderPieceState) piece).header;
                        else
                            result = piece.adapter.getItem(position - 1);
                    }
                    else
                    {
                        result = piece.adapter.getItem(position);
                    }
                    break;
                }

                position -= size;
            }
        }

        return result;
    }

    public boolean isEnabled(int position)
    {
        for (PieceState piece : pieces.getRawPieces())
        {
            if (piece.isActive)
            {
                int size = piece.adapter.getCount();

                if ((piece instanceof HeaderPieceState))
                    size++;

                if (position < size)
                {
                    if ((piece instanceof HeaderPieceState))
                    {
                        // Header rows cannot be selected.
                        if (position == 0)
                            return false;
                        return piece.adapter.isEnabled(position - 1);
                    }
                    return piece.adapter.isEnabled(position);
                }

                position -= size;
            }
        }

        // Positions past the end are reported as not enabled.
        return false;
    }

    public long getItemId(int position)
    {
        for (PieceState piece : pieces.getRawPieces())
        {
            if (piece.isActive)
            {
                int size = piece.adapter.getCount();

                if ((piece instanceof HeaderPieceState))
                    size++;

                if (position < size)
                {
                    if ((piece instanceof HeaderPieceState))
                    {
                        if (position == 0)
                            return -1;
                        return piece.adapter.getItemId(position - 1);
                    }
                    return piece.adapter.getItemId(position);
                }

                position -= size;
            }
        }

        return -1;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;
        int myItemViewType = getItemViewType(position);

        if (convertView != null)
        {
            // The tag is the type that this method stored below. When it differs from the type
            // needed now, the view is dropped, so a child never gets a view built for another
            // layout.
            int tagType = (int) convertView.getTag(R.id.search_fragment);
            if (myItemViewType != tagType)
                convertView = null;
        }

        for (PieceState piece : pieces.getRawPieces())
        {
            if (piece.isActive)
            {
                int size = piece.adapter.getCount();

                if ((piece instanceof HeaderPieceState))
                    size++;

                if (position >= size)
                {
                    position -= size;
                    continue;
                }

                if ((piece instanceof HeaderPieceState))
                {
                    if (position == 0)
                        view = getHeaderViewForPiece((HeaderPieceState) piece, parent);
                    else
                        view = piece.adapter.getView(position - 1, convertView, parent);
                }
                else
                {
                    view = piece.adapter.getView(position, convertView, parent);
                }
                break;
            }
        }

        if (view != null)
        {
            // Records the type so the check above can compare it when this view comes back as
            // convertView.
            view.setTag(R.id.search_fragment, myItemViewType);
        }
        return view;
    }

    private View getHeaderViewForPiece(HeaderPieceState piece, ViewGroup parent)
    {
        View view = inflater.inflate(R.layout.search_list_header, parent, false);
        TextView headerTextView = (TextView) view.findViewById(R.id.header);
        headerTextView.setText(piece.header);
        return view;
    }

    /**
     * Passes a change of an added adapter on to this adapter's own observers.
     */
    private class CascadeDataSetObserver extends DataSetObserver
    {
        @Override
        public void onChanged()
        {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated()
        {
            notifyDataSetInvalidated();
        }
    }

    protected class HeaderPieceStateRoster extends PieceStateRoster
    {
        protected void add(PieceState state)
        {
            // A null state is dropped instead of being stored.
            if (state != null)
                pieces.add(state);
        }
    }

    protected class HeaderPieceState extends PieceState
    {
        /**
         * Shown in the header row and returned by getItem for that row.
         */
        String header;

        HeaderPieceState(ListAdapter adapter, boolean isActive, String header)
        {
            super(adapter, isActive);
            this.header = header;
        }
    }
}
