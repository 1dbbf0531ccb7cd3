/*
 * Runs a search off the UI thread and shows the results as one merged list. onCreate takes a
 * snapshot of the conversation list, fetched with a "PC_" argument. performSearch starts a
 * SearchTask whose background step finds matching profiles, minus the user's own profile and
 * sorted, and then conversations that match the query text or include any of those profiles.
 * onPostExecute wraps each list with a header and merges chats, contacts and a search-others row;
 * invalidSearch shows only that last row.
 */
package com.norvibex.lanvodex.Search;

import android.app.Activity;
import android.app.ListFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.commonsware.cwac.merge.MergeAdapter;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.UIHelpers.DismissKeyboardScrollListener;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchFragment extends ListFragment {

  private final ConvResultComparator conversationComparator = new ConvResultComparator();
  private final ProfilesController.ProfileListComparator profilesComparator = new ProfilesController.ProfileListComparator();

  private ListAdapter conversationsListAdapter;
  private ListAdapter lanvodexContactsAdapter;

  /**
   * Snapshot taken once in onCreate and scanned by addChatsWithContacts on a worker thread, so
   * later conversation changes are not seen until the fragment is created again.
   */
  private Collection<Conversation> convList;

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    convList = ConversationController.getInstance().getConversationList(new String[] { "PC_" });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.search_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    ListView listView = getListView();

    listView.setOnScrollListener(new DismissKeyboardScrollListener());

    listView.setDivider(getResources().getDrawable(android.R.color.transparent));
  }

  public void performSearch(final String pQuery) {
    // Each call starts a new task and earlier ones are not cancelled; each task that finishes
    // while attached replaces the list adapter.
    new SearchTask().execute(pQuery);
  }

  @WorkerThread
  private List<Profile> getContactsWithName(final String pStr) {
    List<Profile> profileList = ContactsController.getInstance().searchProfiles(pStr);
    // The list returned by searchProfiles is changed in place here, so it must be mutable.
    profileList.remove(ProfilesController.getInstance().getMyProfile());
    Collections.sort(profileList, profilesComparator);
    return profileList;
  }

  @WorkerThread
  private List<Conversation> searchConversations(String pQuery, Collection<Profile> pContactsResults) {
    Set<Conversation> conversationResults = ConversationController.getInstance().searchConversations(pQuery);

    // Adds conversations that have any participant among the matched contacts; the target is a
    // Set, so a conversation already matched by text collapses by Conversation's equality.
    addChatsWithContacts(pContactsResults, conversationResults);

    List<Conversation> conversationResultList = new ArrayList<Conversation>(conversationResults);
    Collections.sort(conversationResultList, conversationComparator);

    return conversationResultList;
  }

  @WorkerThread
  private void addChatsWithContacts(Collection<Profile> pContactsResults, Collection<Conversation> pConvList) {
    Collection<String> userIds = getUserIdsFromResults(pContactsResults);
    // The break after the first matching participant adds each conversation at most once per scan.
    for (Conversation conv : convList) {
      List<String> participants = conv.getParticipants();
      for (String participant : participants)
        if (userIds.contains(participant)) {
          pConvList.add(conv);
          break;
        }
    }
  }

  @WorkerThread
  private Collection<String> getUserIdsFromResults(Collection<Profile> pContactsResults) {
    // A hash set keeps the contains check in the participant loop fast; its initial capacity is
    // the result count.
    final Collection<String> userIds = new HashSet<String>(pContactsResults.size());
    for (Profile profile : pContactsResults) {
      userIds.add(profile.getUserId());
    }
    return userIds;
  }

  @UiThread
  public void invalidSearch(String pQuery) {
    Activity act = getActivity();
    MergeAdapter merged = new MergeAdapter();
    merged.addAdapter(new SearchOthersViewAdapter(act, pQuery));
    setListAdapter(merged);
  }

  /**
   * Orders hotline conversations first, then by timestamp descending: a non-hotline at 200 and one
   * at 100 give Double.compare(100, 200) = -1, so 200 comes first, and any hotline precedes both
   * regardless of time.
   */
  private static class ConvResultComparator implements Comparator<Conversation> {

    @Override
    public int compare(Conversation pArg0, Conversation pArg1) {
      if (pArg0.isHotLine() && !pArg1.isHotLine()) {
        return -1;
      }
      if (!pArg0.isHotLine() && pArg1.isHotLine()) {
        return 1;
      }
      return Double.compare(pArg1.getTimestamp(), pArg0.getTimestamp());
    }

  }

  private class SearchTask extends AsyncTask<String, Void, SearchResults> {

    @Override
    protected SearchResults doInBackground(String... params) {
      final String query = params[0];

      // Contacts are found first because the conversation search needs them to add chats with
      // those contacts.
      final List<Profile> confMembersList = getContactsWithName(query);
      List<Conversation> conversationResultList = searchConversations(query, confMembersList);

      return new SearchResults(query, confMembersList, conversationResultList);
    }

    @Override
    protected void onPostExecute(SearchResults pSearchResults) {
      super.onPostExecute(pSearchResults);

      final Activity activity = getActivity();
      if (activity == null) { // nowhere to show
        return;
      }

      // Each list gets a header title; the order of addAdapter calls below sets the display order:
      // chats, then contacts, then the search-others row.
      lanvodexContactsAdapter = new SearchContactsAdapter(activity, android.R.layout.simple_list_item_1,
          android.R.id.text1, pSearchResults.contactSearchResults);
      lanvodexContactsAdapter = new HeaderViewWrapperAdapter(lanvodexContactsAdapter, getString(R.string.contacts));
      conversationsListAdapter = new ConvSearchResAdapter(activity, pSearchResults.conversationSearchResults);
      conversationsListAdapter = new HeaderViewWrapperAdapter(conversationsListAdapter, getString(R.string.chats));

      MergeAdapter merged = new MergeAdapter();
      merged.addAdapter(conversationsListAdapter);
      merged.addAdapter(lanvodexContactsAdapter);
      merged.addAdapter(new SearchOthersViewAdapter(activity, pSearchResults.query));

      setListAdapter(merged);
    }

  }

  /**
   * Carries the query and both result lists from doInBackground to onPostExecute in a single
   * return value.
   */
  private static class SearchResults {
    private final String query;
    private final List<Profile> contactSearchResults;
    private final List<Conversation> conversationSearchResults;

    private SearchResults(String pQuery,
        List<Profile> pContactSearchResults,
        List<Conversation> pConversationSearchResults) {
      this.query = pQuery;
      this.contactSearchResults = pContactSearchResults;
      this.conversationSearchResults = pConversationSearchResults;
    }
  }

}
