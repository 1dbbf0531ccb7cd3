package com.norvibex.lanvodex.contacts;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.norvibex.lanvodex.Adapters.LanvodexListMapAdapter;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    @After
    public void tearDown() { ContactsTestAccounts.stop(); }

    /** Drawer > Contacts lists the user's contact; searching finds another user; blocking the contact hides it. */
    @Test
    public void drawerContactsListsSearchesAndBlocks() throws Exception {
        ContactsTestAccounts t = new ContactsTestAccounts();
        String bob = t.signup("bob@example.com", "Bob", "Builder");
        t.signup("carol@example.com", "Carol", "Singer");
        t.signup("alice@example.com", "Alice", "Smith");
        t.post("2/cs/mod_contact_tags", t.rawSession("alice@example.com"), new JSONObject().put("user_id", bob));
        t.signInApp("alice@example.com");
        // The sign-in's sync has brought the contact list.
        Backend.waitFor(() -> ContactsController.getInstance().isContact(bob), 20_000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // Open the drawer, tap Contacts; the screen changes once the drawer has closed.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        com.google.android.material.navigation.NavigationView nav = main.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.menu_contacts, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        View root = main.getWindow().getDecorView();
        ContactsTestAccounts.waitForText(root, "Bob Builder", 20_000);

        // The options of Bob's row: block (and delete) reaches the server and hides him.
        View bobRow = rowWithText(root, "Bob Builder");
        bobRow.findViewById(R.id.fc_options).performClick();
        Backend.waitFor(() -> optionsDialog(main) != null && optionsDialog(main).isShowing(), 5_000);
        AlertDialog options = optionsDialog(main);
        ListView items = options.getListView();
        int block = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (main.getString(R.string.block_and_delete).equals(String.valueOf(items.getAdapter().getItem(i)))) block = i;
        }
        items.performItemClick(null, block, block);
        // Confirm the block.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() != options && ShadowDialog.getLatestDialog().isShowing(), 5_000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> !ContactsTestAccounts.texts(root).contains("Bob Builder"), 20_000);
        String aliceKey = t.rawSession("alice@example.com");
        JSONObject contacts = t.post("2/cs/contact_list", aliceKey, new JSONObject()).getJSONObject("contacts");
        assertTrue(contacts.toString(), contacts.getJSONObject(bob).getJSONArray("tags").toString().contains("blocked"));

        // Searching a name finds another user through the server's directory.
        Toolbar toolbar = findToolbar(root);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        search.setIconified(false);
        search.setQuery("Carol", true);
        ContactsTestAccounts.waitForText(root, "Carol Singer", 20_000);
        assertFalse(ContactsTestAccounts.texts(root).contains("Bob Builder"));
    }

    /** Rows merged in on "user_id" stay merged when the search is cleared: one row per user, not one per merge. */
    @Test
    public void clearedSearchKeepsMergedRowsMerged() throws Exception {
        List<Object> rows = new ArrayList<>();
        rows.add(row("u1", "Bob Builder"));
        rows.add(row("u2", "Carol Singer"));
        LanvodexListMapAdapter adapter = new LanvodexListMapAdapter(RuntimeEnvironment.getApplication(), rows,
                R.layout.friend_cell, new String[]{"display_name"}, new int[]{R.id.fc_name}) {
            @Override
            public Object getDataFromKey(Object data, String key) {
                return ((Map<?, ?>) data).get(key);
            }
        };
        adapter.addNewData(new ArrayList<Object>(Collections.singletonList(row("u1", "Bob Builder"))), null, null, "user_id", false);
        Backend.waitFor(() -> adapter.getCount() == 2, 5_000);

        boolean[] done = {false};
        adapter.getFilter().filter("", count -> done[0] = true);
        Backend.waitFor(() -> done[0], 5_000);
        assertEquals(2, adapter.getCount());
    }

    private static Map<String, Object> row(String userId, String name) {
        Map<String, Object> row = new HashMap<>();
        row.put("user_id", userId);
        row.put("display_name", name);
        return row;
    }

    static AlertDialog optionsDialog(MainActivity main) {
        android.app.DialogFragment f = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("options_dialog");
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    /** The list row (the view holding the row's options button) whose name shows this text. */
    static View rowWithText(View v, String text) {
        if (v.getId() == R.id.fc_name && text.contentEquals(((TextView) v).getText())) {
            View row = v;
            while (row.findViewById(R.id.fc_options) == null) row = (View) row.getParent();
            return row;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = rowWithText(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    static Toolbar findToolbar(View v) {
        if (v instanceof Toolbar && ((Toolbar) v).getMenu().findItem(R.id.menu_search) != null) return (Toolbar) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Toolbar t = findToolbar(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }
}
