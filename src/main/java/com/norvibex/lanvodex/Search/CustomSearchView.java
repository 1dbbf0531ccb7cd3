package com.norvibex.lanvodex.Search;

import android.content.Context;

import androidx.appcompat.widget.SearchView;

/**
 * The search field of the bulk search screen's toolbar (action view of menu_search in
 * R.menu.search_chats, created by the menu inflater through the Context constructor).
 */
public class CustomSearchView extends SearchView {

    public CustomSearchView(Context context) {
        super(context);
    }
}
