/*
 * Backs a list of a conversation's members. Each member is held as an id paired with a flag that
 * is true for a team and false for a user. updateMembers rebuilds that list from the
 * conversation's team and participant ids, sorts it with ParticipantComparator and asks the list
 * to redraw on the UI thread. getView looks each id up in TeamsController or ProfilesController to
 * fill a recycled row with a name, picture, admin label and options button. It stores the row's
 * state in a ViewHolderMember, which the options click listener later reads to open
 * OptionsDialogFragment.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.contacts.BasicProfile;
import com.norvibex.lanvodex.contacts.OptionsDialogFragment;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.contacts.TeamsController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ConversationDetailMenuAdapter extends BaseAdapter
{
    static RVLog logger = new RVLog("ConversationDetailMenuAdapter");

    /**
     * Held weakly so the adapter does not keep the Activity alive. When the options button is
     * tapped, it must still be an Activity that implements
     * OptionsDialogFragment.MenuOptionsDelegate.
     */
    private WeakReference<Context> context;
    private LayoutInflater inflater;

    /**
     * Each entry is (id, isTeam); updateMembers refills this same list in place, and getView,
     * getItem and the sort all read it.
     */
    private ArrayList<Pair<String, Boolean>> members = new ArrayList<>();
    private Conversation conv;

    private int memberTextColour;
    private int inviteeTextColour;

    public ConversationDetailMenuAdapter(Activity context, Conversation conv)
    {
        this.context = new WeakReference<>(context);
        inflater = LayoutInflater.from(context);
        this.conv = conv;
        updateMembers(conv.getParticipants(), this.conv.getTeams());

        // One TypedValue is reused for both attributes, so each colour is read straight after its
        // own resolveAttribute call, before the value is overwritten.
        TypedValue typedVal = new TypedValue();
        final Resources res = context.getResources();
        final Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.chatlistItemPrimaryTextColor, typedVal, true);
        memberTextColour = res.getColor(typedVal.resourceId);
        theme.resolveAttribute(R.attr.chatlistItemPrimaryTextColorUnread, typedVal, true);
        inviteeTextColour = res.getColor(typedVal.resourceId);
    }

    /**
     * Either list may be null or empty and is then skipped. Both are copied first, so the loops
     * walk a snapshot rather than the caller's lists.
     */
    public void updateMembers(List<String> participants, List<String> teams) {
        List<String> p = participants != null ? new ArrayList<>(participants) : null;
        List<String> t = teams != null ? new ArrayList<>(teams) : null;

        members.clear();

        // teams first, then participants
        if (CollectionUtils.isNotEmpty(t)) {
            for (String id : t) {
                members.add(new Pair<>(id, true));
            }
        }

        if (CollectionUtils.isNotEmpty(p)) {
            for (String id : p) {
                members.add(new Pair<>(id, false));
            }
        }
        // The sort decides the final order. Because Collections.sort is stable, the teams-first
        // insertion order survives only among entries the comparator treats as equal.
        sortMembers();
        LanvodexApplication app = LanvodexApplication.getInstance();
        // notifyDataSetChanged must run on the UI thread; the list has already changed on the
        // calling thread before the posted call runs.
        app.runOnUiThread(this::notifyDataSetChanged);
    }

    /**
     * A fresh comparator is built on each call, so the cached names and invitee flags reflect the
     * controllers' profiles at that moment.
     */
    public void sortMembers()
    {
        Collections.sort(members, new ParticipantComparator(members));
    }


    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a member across updateMembers.
        return position;
    }

    /**
     * Recycled rows carry the previous row's state, so the invitee flag, text colour, admin label
     * and options visibility are all set again on every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair<String,Boolean> item = members.get(position);
        ViewHolderMember holder = null;
        View v;
        if(convertView != null)
        {
            holder = (ViewHolderMember) convertView.getTag();
            v = convertView;
        }
        else
        {
            v = inflater.inflate(R.layout.conversation_cell_group_participant, parent, false);
            holder = new ViewHolderMember();
            holder.name = v.findViewById(R.id.clgp_firstname_text);
            holder.profilePicture = v.findViewById(R.id.clgp_threadimage);
            holder.adminLabel = v.findViewById(R.id.clgp_admin_label);
            holder.options = v.findViewById(R.id.clgp_options);
            v.setTag(holder);
        }
        holder.isInvitee = false;
        holder.name.setTextColor(memberTextColour);
        String dispName;
        // Team rows use the team's name and image, falling back to the unknown-team string and the
        // stub team bitmap when TeamsController has no entry; teams never show the admin label.
        if (item.second) {
            holder.isTeam = true;
            TeamsController teamsController = TeamsController.getInstance();
            BasicProfile team = teamsController.getTeamForTeamId(item.first);
            if (team != null) {
                dispName = team.getDisplayName();
                ImageCache.getInstance().getImage(team.getImageUrl(),
                        holder.profilePicture, ImageCache.stubTeamBitmap);
            } else {
                dispName = LanvodexApplication.getContext().getString(
                        R.string.unknown_team);
                holder.profilePicture.setImageBitmap(ImageCache.stubTeamBitmap);
            }
            holder.adminLabel.setVisibility(View.GONE);
        } else {
            holder.isTeam = false;
            ProfilesController cp = ProfilesController.getInstance();
            Profile prof = cp.getProfileForUserId(item.first, false);
            if (prof != null) {
                dispName = prof.getDisplayName();
                int contactType = prof.getContactType();
                // contact type 2 marks an invitee
                if (contactType == ProfilesController.CONTACT_TYPE_INVITEE) {
                    holder.name.setTextColor(inviteeTextColour);
                    v.setOnLongClickListener(null);
                    holder.isInvitee = true;
                } else {
                    holder.name.setTextColor(memberTextColour);
                }
                // The admin label needs both conditions: the id is listed among this
                // conversation's administrators and the profile's account level is 1.
                if (conv.getAdministrators().contains(item.first) && prof.getAccountLevel() == 1) {
                    holder.adminLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.adminLabel.setVisibility(View.GONE);
                }
                ImageCache.getInstance().getProfileImage(prof, holder.profilePicture);
            } else {
                dispName = LanvodexApplication.getContext().getString(R.string.unknown_user);
                holder.adminLabel.setVisibility(View.GONE);
                holder.profilePicture.setImageBitmap(ImageCache.stubProfileBitmap);
            }

        }

        holder.name.setText(dispName);
        holder.profilePicture.setLetter(dispName);
        // This id, together with isTeam and isInvitee, is what the options dialog receives.
        holder.id = item.first;

        // Invitee rows hide the options button. Other rows tag the button with the holder, so the
        // single shared listener can tell which row was tapped.
        if (holder.isInvitee) {
            holder.options.setVisibility(View.GONE);
        } else {
            holder.options.setVisibility(View.VISIBLE);
            holder.options.setOnClickListener(optionsClickListener);
            holder.options.setTag(holder);
        }

        return v;
    }

    /**
     * Orders rows by uppercased display names that are cached once at construction, so compare
     * makes no controller calls. Rows with no profile have no name and sort before named rows.
     * Among named rows, differing invitee contact types decide first, by the difference of their
     * values with non-invitees counted as 0; otherwise names decide. For example, two non-invitees
     * "Bea" and "al" compare as "BEA" against "AL", so al comes first.
     */
    static class ParticipantComparator implements Comparator<Pair<String, Boolean>> {
        private Map<String, String> memberIdToNameMap = new HashMap<>();
        private Map<String, Profile> memberIdToInviteeMap = new HashMap<>();

        public ParticipantComparator(Collection<Pair<String, Boolean>> entries) {

            TeamsController teamsController = TeamsController.getInstance();
            ProfilesController cp = ProfilesController.getInstance();

            for (Pair<String, Boolean> entry : entries) {
                BasicProfile profile;

                if (entry.second == true) {
                    profile = teamsController.getTeamForTeamId(entry.first);
                } else {
                    profile = cp.getProfileForUserId(entry.first, false);
                }

                if (profile != null) {
                    memberIdToNameMap.put(entry.first, StringUtils
                            .upperCase(profile.getDisplayName()));
                }
                // Only user profiles can be invitees. The profile is kept so that compare can read
                // its contact type.
                if (profile instanceof Profile
                        && ((Profile) profile).getContactType() == ProfilesController.CONTACT_TYPE_INVITEE) {
                    memberIdToInviteeMap.put(entry.first, (Profile) profile);
                }
            }
        }

        @Override
        public int compare(Pair<String, Boolean> lhs, Pair<String, Boolean> rhs) {

            String lh = memberIdToNameMap.get(lhs.first);
            String rh = memberIdToNameMap.get(rhs.first);

            int l = memberIdToInviteeMap.containsKey(lhs.first) ?
                    memberIdToInviteeMap.get(lhs.first).getContactType() : 0;

            int r = memberIdToInviteeMap.containsKey(rhs.first) ?
                    memberIdToInviteeMap.get(rhs.first).getContactType() : 0;

            if (lh == null && rh == null) {
                return 0;
            }
            if (lh == null) {
                return -1;
            }

            if (rh == null) {
                return 1;
            }

            if (l != r) {
                return l - r;
            }
            return lh.compareTo(rh);
        }
    }

    /**
     * Opens the options dialog for the tapped row, passing its id, invitee flag and team flag
     * under the keys lanvodex_id, is_invitee and is_team.
     */
    private View.OnClickListener optionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getView set this tag to the row's holder.
            ViewHolderMember holder = (ViewHolderMember) v.getTag();
            Bundle bundle = new Bundle();
            bundle.putString("lanvodex_id", holder.id);
            bundle.putBoolean("is_invitee", holder.isInvitee);
            bundle.putBoolean("is_team", holder.isTeam);
            OptionsDialogFragment df = new OptionsDialogFragment();
            df.setArguments(bundle);
            // Both casts assume the referenced Activity is still alive and implements
            // MenuOptionsDelegate.
            df.setOptionsDelegate((OptionsDialogFragment.MenuOptionsDelegate)context.get());
            df.show(((Activity)context.get()).getFragmentManager(), "options_dialog");
        }
    };

    /**
     * One instance exists per inflated row and is kept as that view's tag. Its id and flags are
     * rewritten on each getView and read by the options listener.
     */
    static class ViewHolderMember
    {
        TextView name;
        LetterImageView profilePicture;
        TextView adminLabel;
        String id;
        boolean isInvitee;
        boolean isTeam;
        ImageView options;
    }
}
