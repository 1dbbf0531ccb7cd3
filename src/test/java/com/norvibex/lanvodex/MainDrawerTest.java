package com.norvibex.lanvodex;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.norvibex.lanvodex.ConversationDetailList.ChatScreen;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationList.ConversationListFragment;
import com.norvibex.lanvodex.MessagingUtilities.SendTextTest;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.Profile.MyProfileActivity;
import com.norvibex.lanvodex.Settings.FeedbackActivity;
import com.norvibex.lanvodex.Settings.Settings;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.billing.PurchaseProAiActivity;
import com.norvibex.lanvodex.contacts.InviteMembers;
import com.norvibex.lanvodex.contacts.LanvodexContactsListFragment;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's navigation drawer: each item opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private MainActivity main;

    /** Opens the drawer, taps the item and lets the drawer close (the screen opens once it has closed). */
    private void tap(int itemId) throws Exception {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View item = main.findViewById(itemId);
        if (item != null) {
            item.performClick();
        } else {
            ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The slide animation runs on drawing, which this host does not do: the drawer ends closed, as it does after it.
        drawer.closeDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    private String opened(int itemId) throws Exception {
        while (StartHelp.nextStarted(100) != null) { }
        tap(itemId);
        Intent started = StartHelp.nextStarted(5000);
        assertNotNull("nothing opened for " + main.getResources().getResourceEntryName(itemId), started);
        return started.getComponent().getClassName();
    }

    private Class<?> shown(int itemId) throws Exception {
        tap(itemId);
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return f == null ? null : f.getClass();
    }

    @Test
    public void drawerItems_openTheirScreens() throws Exception {
        LanvodexApplication app = StartHelp.start();
        StartHelp.signUp("drawer@example.com", "Drawer Tester", "Secret-123");
        while (StartHelp.nextStarted(500) != null) { }
        main = StartHelp.launch(MainActivity.class, new Intent(app, MainActivity.class));
        StartHelp.waitFor(() -> false, 300);

        assertEquals(MyProfileActivity.class.getName(), opened(R.id.menu_profile));
        assertEquals(LanvodexContactsListFragment.class, shown(R.id.menu_contacts));
        assertEquals(ConversationListFragment.class, shown(R.id.menu_chats));
        assertEquals(PurchaseProAiActivity.class.getName(), opened(R.id.menu_upgrade));
        assertEquals(ConversationDetail.class.getName(), opened(R.id.menu_notes));
        assertEquals(ConversationDetail.class.getName(), opened(R.id.menu_starred));
        assertEquals(InviteMembers.class.getName(), opened(R.id.menu_invite));
        assertEquals(Settings.class.getName(), opened(R.id.menu_settings));
        assertEquals(FeedbackActivity.class.getName(), opened(R.id.menu_help));
    }

    /** Drawer → My notes: two notes typed there reach the user's other device and stay in the notes chat. */
    @Test
    public void myNotesReachTheOtherDevice() throws Exception {
        Backend.http2On();
        Backend b = new Backend();
        String ann = b.signup("ann@example.com", "secret-a");
        b.signIn("ann@example.com", "secret-a");
        String otherDevice = b.join("ann@example.com", "secret-a");
        main = StartHelp.launch(MainActivity.class, new Intent(b.app, MainActivity.class));
        while (StartHelp.nextStarted(100) != null) { }
        tap(R.id.menu_notes);
        ConversationDetail notes = StartHelp.launch(ConversationDetail.class, StartHelp.nextStarted(5000));

        for (String note : new String[] {"buy milk", "call the bank"}) {
            SendTextTest.textBox(notes).setText(note);
            notes.findViewById(R.id.cdl_sendButton).performClick();
        }
        Backend.waitFor(() -> SendTextTest.textsFrom(ChatScreen.peerUpdates(b, otherDevice), ann).size() == 2, 30_000);
        assertEquals(Arrays.asList("buy milk", "call the bank"), SendTextTest.textsFrom(b.pendingUpdates(otherDevice), ann));
        StartHelp.waitFor(() -> false, 2000);
        assertEquals(Arrays.asList("buy milk", "call the bank"), ChatScreen.rows(notes));
    }
}
