/*
 * Lets the user pick one contact, or one contact or team when the teams feature is available, to
 * add to the conversation named by the "thread_id" extra. onCreate builds one of two adapters over
 * candidates that leave out people and teams already in the conversation. It attaches a click
 * handler and sends text from the search field to that adapter's filter. Picking someone in a
 * single-line conversation opens AddChatName with the larger recipient list, and onActivityResult
 * passes its answer back. In any other conversation the pick is added at once and MEMBER_ADDED is
 * returned.
 */
package com.norvibex.lanvodex.Contacts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.LanvodexActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddMemberList extends LanvodexActivity {
    static RVLog logger = new RVLog("AddMemberList");

    private Cursor cursor = null;
    private String threadId;
    private Conversation conv;
    private RecyclerView membersList = null;
    private EditText searchEditText;
    private RecyclerView.Adapter adapter;
    /**
     * Request code that lets onActivityResult recognise the reply coming back from AddChatName.
     */
    private static final int CREATE_CHAT_REQUEST = 10;

    /**
     * Result code set after a member is added in place, so the caller can tell this case apart
     * from the codes forwarded from AddChatName.
     */
    public static final int MEMBER_ADDED = 32;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getExtras();
        threadId = data.getString("thread_id");
        // conv is looked up once and then used by both click handlers and by getInitialContacts,
        // so it must resolve for this thread id.
        this.conv = ConversationController.getInstance().getConversationWithThreadId(threadId);

        this.setContentView(R.layout.add_member_list);
        this.setupActionBar(R.string.add_members);

        membersList = (RecyclerView) findViewById(android.R.id.list);
        membersList.setLayoutManager(new LinearLayoutManager(this));

        // This flag decides which adapter and which item shape are used; everything after it,
        // including the search box, works with whichever adapter gets built.
        boolean areTeamsEnabled = LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable();

        if (areTeamsEnabled) {
            ArrayList<String> currentUsers = new ArrayList<>();
            List<String> currentTeams = conv.getTeams();
            // A set lets each id be excluded once, even when a user belongs to several teams or is
            // both a team member and a direct participant. Example: team A {x,y}, team B {y,z} and
            // participants {x,w} give {x,y,z,w}.
            Set<String> teamUsers = new HashSet<>();
            for (String teamId : currentTeams) {
                Team t = TeamsController.getInstance().getTeamForTeamId(teamId);
                // A team id with no loaded team is skipped, so its members are not excluded.
                if (t != null) {
                    teamUsers.addAll(t.getMembers());
                }
            }

            teamUsers.addAll(conv.getParticipants());

            currentUsers.addAll(teamUsers);
            // Two fixed account ids are always excluded as well, the same two that
            // getInitialContacts removes.
            currentUsers.add("assistant.one@service.example");
            currentUsers.add("assistant.two@service.example");
            // The user and team ids are turned into arrays because the controller call takes
            // arrays.
            String[] excludedUsers = new String[currentUsers.size()];
            currentUsers.toArray(excludedUsers);
            String[] excludedTeams = new String[currentTeams.size()];
            currentTeams.toArray(excludedTeams);

            adapter = new AddMemberOrTeamAdapter(ContactsController.getInstance().
                    getAddMembersOrTeamsCursor(excludedUsers, excludedTeams));

            ((AddMemberOrTeamAdapter) adapter).setOnItemClickListener(new AddMemberOrTeamAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, Map<String, Object> object) {
                    if (object != null) {
                        String newMember = (String) object.get("user_id");
                        // An item counts as a team when its map has any non-null "team" entry; in
                        // that case "user_id" holds the team id.
                        boolean isTeam = object.get("team") != null ? true : false;
                        // A single-line conversation is not changed. Instead, its participants
                        // minus the signed-in user, plus the pick, go to AddChatName. Example:
                        // participants {me, bob} and a pick of carol give recipients [bob, carol].
                        if (conv.isSingleLine()) {
                            Intent intent = new Intent(AddMemberList.this, AddChatName.class);
                            ArrayList<String> members = conv.getParticpantsArrayExcluding(SessionManager.getInstance().getUserId());
                            // Copied into a new list so that adding the picked team does not
                            // change the list the conversation returned.
                            ArrayList<String> teams = new ArrayList<>(conv.getTeams());

                            if (isTeam) { //is team
                                teams.add(newMember);
                            } else {
                                members.add(newMember);
                            }
                            intent.putExtra("recipients", members);
                            intent.putExtra("teams", teams);

                            startActivityForResult(intent, CREATE_CHAT_REQUEST);
                        } else {
                            ConversationController.getInstance().addMemberToChat(threadId, newMember, isTeam);
                            // The result is set before finish so that the caller receives
                            // MEMBER_ADDED.
                            AddMemberList.this.setResult(MEMBER_ADDED);
                            AddMemberList.this.finish();
                        }
                    }
                }
            });

        } else {

            // Without teams, the candidates are profiles from getInitialContacts, and a click
            // gives only a user id, which is always added as a non-team member.
            adapter = new AddMemberAdapter(getInitialContacts());
            ((AddMemberAdapter) adapter).setOnItemClickListener(new AddMemberAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, String lanvodexId) {
                    if (conv.isSingleLine()) {
                        Intent intent = new Intent(AddMemberList.this, AddChatName.class);
                        ArrayList<String> members = conv.getParticpantsArrayExcluding(SessionManager.getInstance().getUserId());
                        members.add(lanvodexId);
                        intent.putExtra("recipients", members);
                        startActivityForResult(intent, CREATE_CHAT_REQUEST);
                    } else {
                        ConversationController.getInstance().addMemberToChat(threadId, lanvodexId, false);
                        AddMemberList.this.setResult(MEMBER_ADDED);
                        AddMemberList.this.finish();
                    }
                }
            });
        }

        membersList.setAdapter(adapter);

        searchEditText = (EditText) findViewById(R.id.aml_search_input);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The runtime type is checked because the field has the base adapter type;
                // getFilter is called only through the two concrete adapters.
                if (adapter instanceof AddMemberAdapter) {
                    ((AddMemberAdapter) adapter).getFilter().filter(s);
                } else if (adapter instanceof AddMemberOrTeamAdapter) {
                    ((AddMemberOrTeamAdapter) adapter).getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private List<Profile> getInitialContacts() {
        // Copies the profile map so the removals below change only this local map.
        Map<String, Profile> profiles = new HashMap<>(ProfilesController.getProfileMap());

        List<String> participants = this.conv.getParticipants();
        for(String id : participants){
            // Removing an id that is not present does nothing, so participants without a profile
            // cause no problem.
            profiles.remove(id);
        }
        profiles.remove("assistant.one@service.example");
        profiles.remove("assistant.two@service.example");

        // The list follows HashMap iteration order, so the candidates come in no defined order.
        return new ArrayList<Profile>(profiles.values());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LanvodexApplication app = LanvodexApplication.getInstance();
        if ((!app.isLanvodexPro()) && cursor != null)
            cursor.close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two codes from AddChatName are forwarded, with their data, and close this
        // screen; any other result, such as a cancel, leaves the picker open.
        if (requestCode == CREATE_CHAT_REQUEST && (resultCode == 678 || resultCode == 679)) {
            this.setResult(resultCode, data);
            this.finish();
        }
    }
}
