// Stand-in for CommonsWare cwac-merge's MergeAdapter (not served): one ListAdapter over several, in order. Only active pieces
// contribute rows; view types are numbered across all pieces. pieces/PieceStateRoster/PieceState are open to subclasses.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {
    protected PieceStateRoster pieces = new PieceStateRoster();

    public MergeAdapter() {
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(new PieceState(adapter, true));
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() {
                notifyDataSetChanged();
            }

            @Override public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override public int getCount() {
        int count = 0;
        for (PieceState piece : pieces.getRawPieces()) if (piece.isActive) count += piece.adapter.getCount();
        return count;
    }

    @Override public Object getItem(int position) {
        for (PieceState piece : pieces.getRawPieces()) {
            if (!piece.isActive) continue;
            int size = piece.adapter.getCount();
            if (position < size) return piece.adapter.getItem(position);
            position -= size;
        }
        return null;
    }

    @Override public long getItemId(int position) {
        for (PieceState piece : pieces.getRawPieces()) {
            if (!piece.isActive) continue;
            int size = piece.adapter.getCount();
            if (position < size) return piece.adapter.getItemId(position);
            position -= size;
        }
        return -1;
    }

    @Override public int getViewTypeCount() {
        int total = 0;
        for (PieceState piece : pieces.getRawPieces()) total += piece.adapter.getViewTypeCount();
        return Math.max(total, 1);
    }

    @Override public int getItemViewType(int position) {
        int offset = 0;
        for (PieceState piece : pieces.getRawPieces()) {
            if (piece.isActive) {
                int size = piece.adapter.getCount();
                if (position < size) return offset + piece.adapter.getItemViewType(position);
                position -= size;
            }
            offset += piece.adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override public boolean areAllItemsEnabled() {
        return false;
    }

    @Override public boolean isEnabled(int position) {
        for (PieceState piece : pieces.getRawPieces()) {
            if (!piece.isActive) continue;
            int size = piece.adapter.getCount();
            if (position < size) return piece.adapter.isEnabled(position);
            position -= size;
        }
        return false;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        for (PieceState piece : pieces.getRawPieces()) {
            if (!piece.isActive) continue;
            int size = piece.adapter.getCount();
            if (position < size) return piece.adapter.getView(position, convertView, parent);
            position -= size;
        }
        return null;
    }

    public static class PieceState {
        public final ListAdapter adapter;
        public boolean isActive;

        public PieceState(ListAdapter adapter, boolean isActive) {
            this.adapter = adapter;
            this.isActive = isActive;
        }
    }

    public static class PieceStateRoster {
        protected final ArrayList<PieceState> pieces = new ArrayList<>();

        protected void add(PieceState state) {
            pieces.add(state);
        }

        /** Every piece, active or not, in the order added. */
        public List<PieceState> getRawPieces() {
            return pieces;
        }
    }
}
