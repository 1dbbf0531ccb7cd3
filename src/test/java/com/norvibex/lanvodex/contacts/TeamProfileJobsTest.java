package com.norvibex.lanvodex.contacts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.Profile.TeamProfile;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TeamProfileJobsTest {

    @After
    public void tearDown() { ContactsTestAccounts.stop(); }

    /** A business user's team shows among the contacts; tapping it opens the team's profile with its description and members. */
    @Test
    public void teamFromContactsOpensTeamProfile() throws Exception {
        ContactsTestAccounts t = new ContactsTestAccounts();
        String alice = t.signup("alice@example.com", "Alice", "Smith");
        String bob = t.signup("bob@example.com", "Bob", "Builder");
        // The business's admin puts Alice and Bob in a team.
        StubServer.addTeam("acme", "team-sales", "Sales", "The sales desk", alice, bob);
        t.signInApp("alice@example.com");
        Backend.waitFor(() -> TeamsController.getInstance().getTeamForTeamId("team-sales") != null, 20_000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        com.google.android.material.navigation.NavigationView nav = main.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.menu_contacts, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        View root = main.getWindow().getDecorView();
        // The contacts list shows the team (the chat list shows the team's chat under the same name).
        Backend.waitFor(() -> ContactsJobsTest.rowWithText(root, "Sales") != null, 20_000);

        // Tap the team's picture in its row (tapping the row opens the team's chat).
        ContactsJobsTest.rowWithText(root, "Sales").findViewById(R.id.fc_profilePicture).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TeamProfile.class.getName(), open.getComponent().getClassName());

        Activity team = Robolectric.buildActivity(TeamProfile.class, open).setup().get();
        View teamRoot = team.getWindow().getDecorView();
        ContactsTestAccounts.waitForText(teamRoot, "The sales desk", 10_000);
        assertEquals("Sales", String.valueOf(team.getTitle()));
        ContactsTestAccounts.waitForText(teamRoot, "Bob Builder", 20_000);

        // A team the device doesn't know (e.g. one the user has left) closes the page.
        Activity gone = Robolectric.buildActivity(TeamProfile.class, new Intent(main, TeamProfile.class)
                .putExtra(TeamProfile.EXTRA_TAG_TEAM_ID, "team-gone")).setup().get();
        assertTrue(gone.isFinishing());
    }
}
