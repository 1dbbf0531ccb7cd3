/*
 * Base view holder for recycler rows that listen for clicks and for context-menu creation;
 * subclasses wire up a context-menu listener and a parent click listener. RecycleMenuInfoClass
 * carries a row position as context-menu info, and ClickListener reports a click with its position
 * and a conversation holder.
 */
package com.norvibex.lanvodex.Adapters;

import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyleViewItemViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener,
        View.OnCreateContextMenuListener {

    public RecyleViewItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void registerForContextMenu(
            View.OnCreateContextMenuListener contextMenuListener);

    public abstract void setParentViewClickListener(ClickListener clickListener);

    public static class RecycleMenuInfoClass implements ContextMenu.ContextMenuInfo {
        private int position;

        RecycleMenuInfoClass(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    public interface ClickListener {

        public void onClick(int pos, ConversationListFragmentAdapter.ConversationViewHolder holder);

    }
}
