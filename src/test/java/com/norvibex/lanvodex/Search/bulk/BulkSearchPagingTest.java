package com.norvibex.lanvodex.Search.bulk;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Search.CustomSearchView;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.norvibex.lanvodex.Search.bulk.BulkSearchTest.idle;
import static com.norvibex.lanvodex.Search.bulk.BulkSearchTest.rowTexts;
import static org.junit.Assert.assertEquals;

/** Paging of the message search (its own class: the app's singletons want a fresh process per test). */
@RunWith(RobolectricTestRunner.class)
public class BulkSearchPagingTest {
    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** A full page of hits (50) lets the list ask for page 2 when scrolled to its end; its hits are added below. */
    @Test
    public void fullPageLoadsTheNextPageAtTheEndOfTheList() throws Exception {
        Backend b = Backend.annAndBobInAChat();
        String bob = b.bob;
        for (int i = 0; i <= 50; i++) b.postText(bob, "thread-ab", "lighthouse note " + i);
        Backend.waitFor(() -> com.norvibex.lanvodex.contacts.ProfilesController.getInstance().getMyProfile() != null, 20_000);

        BulkSearchActivity search = Robolectric.buildActivity(BulkSearchActivity.class, new Intent(b.app, BulkSearchActivity.class)).setup().get();
        idle(10);
        androidx.appcompat.widget.Toolbar bar = search.findViewById(R.id.toolbar);
        ((CustomSearchView) bar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("lighthouse", true);
        RecyclerView list = search.findViewById(R.id.list);
        Backend.waitFor(() -> { idle(1); return rowTexts(list).contains("lighthouse note 50"); }, 20_000);
        assertEquals(1, b.server.requests("1/chat/search_messages"));

        // The oldest note is on page 2 (newest first): scrolling to the end brings it.
        Backend.waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            idle(1);
            return rowTexts(list).contains("lighthouse note 0");
        }, 20_000);
        assertEquals(2, b.server.requests("1/chat/search_messages"));
    }

}
