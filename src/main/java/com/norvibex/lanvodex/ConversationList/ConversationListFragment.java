/*
 * Shows the user's conversations in a RecyclerView fed by ConversationListViewModel, and handles
 * row taps, a multi-select action mode, a per-chat context menu and a banner at the top of the
 * list. Tapping a row opens ConversationDetail, or first shows an activation dialog when the chat
 * is private and this device is not active. Deletes and flag changes show a blocking spinner that
 * closes when the native "delete_complete" or "mod_flags_complete" message arrives through
 * MessageBroker; these observers are registered in onStart and removed in onStop.
 * SetupBannerLoader picks the banner on a worker thread from preferences, or records a dismissal
 * first, and onLoadFinished redraws it through BannerController. A Compose phone-claim banner is
 * wired to PhoneClaimViewModel, which re-checks its status when PhoneClaimActivity returns
 * RESULT_OK.
 */
package com.norvibex.lanvodex.ConversationList;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.compose.ui.platform.ComposeView;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.Adapters.ConversationListRowAdapter;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.Banner.BannerController;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetailAudioController;
import com.norvibex.lanvodex.ConversationDetailList.MessageContentProvider;
import com.norvibex.lanvodex.Intents.AudioPlayerServiceKt;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.Preferences.FeatureManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Search.bulk.BulkSearchActivity;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.AnimationUtils;
import com.norvibex.lanvodex.Utils.BaseLoader;
import com.norvibex.lanvodex.Utils.BillingUtils;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexSignal.ActivateDevice;
import com.norvibex.lanvodex.LanvodexSignal.LinkedDevices;
import com.norvibex.lanvodex.LanvodexSignal.PrivateChatActivationDialog;
import com.norvibex.lanvodex.LanvodexSignal.ResetPrivateChatDialog;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;
import com.norvibex.lanvodex.billing.PurchaseProAiActivity;
import com.norvibex.lanvodex.contacts.ComposeActivity;
import com.norvibex.lanvodex.contacts.FriendsAndContactsList;
import com.norvibex.lanvodex.contacts.InviteMembers;
import com.norvibex.lanvodex.phoneclaim.ClaimSource;
import com.norvibex.lanvodex.phoneclaim.PhoneClaimActivity;
import com.norvibex.lanvodex.phoneclaim.PhoneClaimRepository;
import com.norvibex.lanvodex.phoneclaim.PhoneClaimViewModel;
import com.norvibex.lanvodex.phoneclaim.ui.PhoneClaimBannerHost;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as BannerController's banner listener (updateBanner, handleIntent) and as a MessageBroker
 * observer (handleMessage), and registers both only while the fragment is started.
 */
public class ConversationListFragment extends LanvodexFragment
        implements BannerController.updateBannerListener, NativeMessageObserver
{
   private final static RVLog logger = new RVLog("ConversationListFragment");

   /**
    * Request code for the InviteMembers screen started from the invite banner; onActivityResult
    * handles only this code itself.
    */
   private static final int INVITE_MEMBERS_ACTION = 60;
   /**
    * The same id is used by initLoader in onStart and by restartLoader on a dismiss, so a dismiss
    * replaces the loader that onStart created.
    */
   private static final int SETUP_BANNER_LOADER_ID = 98;

   // context menu item ids
   private static final int MENU_ITEM_ID_DELET_CHAT = 0;
   /**
    * These ids become item ids in updateContextMenuItems and are matched in onContextItemSelected;
    * menu position comes from the separate order argument.
    */
   private static final int MENU_ITEM_ID_MARK_ALL_HEARD = 1;
   private static final int MENU_ITEM_ID_LEAVE_CHAT = 2;
   private static final int MENU_ITEM_ID_XTRNOTIFICATIONS_ON = 4;
   private static final int MENU_ITEM_ID_XTRNOTIFICATIONS_OFF = 5;
   private static final int MENU_ITEM_ID_ADD_INTERRUPT = 6;
   private static final int MENU_ITEM_ID_DEL_INTERRUPT = 7;
   private static final int MENU_ITEM_ID_RESET_PRIVATE_CHAT = 8;

   /**
    * Stored under LOADER_ACTION in the loader bundle; loadInBackground switches on the value to
    * choose between dismiss-then-show and show.
    */
   private static final int LOADER_ACTION_DISMISS_BANNER = 1;
   private static final int LOADER_ACTION_SHOW_BANNER = 2;

   private static final String LOADER_ACTION = "LOADER_ACTION";
   private static final String DISMISS_BANNER_BUNDLE_ID = "dismiss_banner_bundle_id";
   /**
    * Bundle key that carries the clicked banner id into trackMixpanel.
    */
   private static final String mBannerNameKey = "banner_name";

   // Test seam: when set, the view model is built with this repository instead of
   // the default factory.
   @VisibleForTesting
   static ConversationListRepository conversationListRepositoryForTest = null;

   /**
    * A ViewModelProvider scoped to this fragment returns the instance already in its store, so the
    * factory only runs the first time; tests set conversationListRepositoryForTest before that
    * first call.
    */
   @NonNull
   private ConversationListViewModel createConversationListViewModel() {
      if (conversationListRepositoryForTest != null) {
         ConversationListRepository repo = conversationListRepositoryForTest;
         androidx.lifecycle.ViewModelProvider provider = new androidx.lifecycle.ViewModelProvider(
                 this,
                 new androidx.lifecycle.ViewModelProvider.Factory() {
                    @SuppressWarnings("unchecked")
                    @NonNull
                    @Override
                    public <T extends androidx.lifecycle.ViewModel> T create(@NonNull Class<T> modelClass) {
                       // The factory ignores modelClass; the unchecked cast holds because get is
                       // only ever called with ConversationListViewModel.class here.
                       return (T) new ConversationListViewModel(repo);
                    }
                 });
         return provider.get(ConversationListViewModel.class);
      }
      // Without a test repository, the owner's default factory creates the view model.
      return new androidx.lifecycle.ViewModelProvider(this)
              .get(ConversationListViewModel.class);
   }

   // Phone-claim banner: the fragment owns the banner host; the ViewModel is
   // created here and the ActivityResultLauncher routes results from
   // PhoneClaimActivity back.
   @Nullable
   @VisibleForTesting
   static PhoneClaimRepository phoneClaimRepositoryForTest = null;

   /**
    * Scoped to the fragment like the list view model, so the call in the launcher callback and the
    * one in setupPhoneClaimBanner get the same instance, and a status re-check reaches the banner
    * host.
    */
   @NonNull
   private PhoneClaimViewModel createPhoneClaimViewModel() {
      if (phoneClaimRepositoryForTest != null) {
         PhoneClaimRepository repo = phoneClaimRepositoryForTest;
         androidx.lifecycle.ViewModelProvider provider = new androidx.lifecycle.ViewModelProvider(
                 this,
                 new androidx.lifecycle.ViewModelProvider.Factory() {
                    @SuppressWarnings("unchecked")
                    @NonNull
                    @Override
                    public <T extends androidx.lifecycle.ViewModel> T create(@NonNull Class<T> modelClass) {
                       return (T) new PhoneClaimViewModel(repo);
                    }
                 });
         return provider.get(PhoneClaimViewModel.class);
      }
      return new androidx.lifecycle.ViewModelProvider(this)
              .get(PhoneClaimViewModel.class);
   }

   /**
    * Registered in onCreate because the Activity Result API requires registration before the
    * fragment reaches STARTED; both banner callbacks launch through it.
    */
   private androidx.activity.result.ActivityResultLauncher<android.content.Intent>
           phoneClaimLauncher;

   private ConversationListViewModel conversationListViewModel;
   private ConversationListRowAdapter rowAdapter;
   private RecyclerView recyclerView;
   private View composeButton;
   private ActionMode actionMode;

   /**
    * One spinner is shared by every blocking operation; showSpinnerConversationDialog sets it, and
    * handleMessage or ConversationDeletedActions dismisses it and sets it back to null.
    */
   private ProgressDialog spinnerConversationDialog = null;
   /**
    * Number of action-mode deletes still awaiting "delete_complete"; for example, deleting 3
    * selected chats sets it to 3, and the spinner stays up until three completions have counted it
    * down to 0.
    */
   private int pendingDeleteCount = 0;

   /**
    * Set in onCreateContextMenu, read in onContextItemSelected, and cleared after each handled
    * item and in onDestroy.
    */
   private ConversationListRow contextMenuRow; // maintain ref to row from which context menu invoked on long tap

   private final LoaderManager.LoaderCallbacks<String> setupBannerLoaderCallback =
           new SetupBannerLoaderCallback();

   /**
    * Volatile because onCreateContextMenu can refill both fields from a background job while the
    * UI thread reads them.
    */
   private volatile PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
   private volatile FeatureManager featMngr = LanvodexApplication.getInstance().getFeatureManager();

   /**
    * May be called off the UI thread, so every UI change is posted through runOnUiThread; messages
    * are dropped once the host activity is gone or finishing, and other message types are ignored.
    */
   @Override
   public void handleMessage(String type, Object message) {
      final Activity activity = getActivity();
      if (activity == null || activity.isFinishing()) {
         return;
      }
      switch (type) {
         case "mod_flags_complete":
            // Closes whichever spinner is showing, whatever operation opened it.
            activity.runOnUiThread(() -> {
               if (spinnerConversationDialog != null) {
                  spinnerConversationDialog.dismiss();
                  spinnerConversationDialog = null;
               }
            });
            break;
         case "delete_complete":
            // Delete completions need selection and counter bookkeeping, so they go to a separate
            // runnable.
            activity.runOnUiThread(new ConversationDeletedActions(message));
            break;
      }
   }
   // end NativeMessageObserver methods

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      // setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu and
      // onOptionsItemSelected here.
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(true);
      phoneClaimLauncher = registerForActivityResult(
              new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
              activityResult -> {
                 if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    // Only RESULT_OK triggers a re-check; canceled or other results leave the
                    // banner state as it is.
                    createPhoneClaimViewModel().checkBannerStatus(true);
                 }
              });
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // recyclerView and composeButton must be set here, because onActivityCreated, onStart and
      // onStop use them.
      View ret = inflater.inflate(R.layout.conversation_list_fragment, container, false);
      recyclerView = ret.findViewById(R.id.conversation_list);
      composeButton = ret.findViewById(R.id.compose_button);
      // ComposeClickListener is a static class, so the listener holds no reference to the
      // fragment.
      composeButton.setOnClickListener(new ComposeClickListener());

      // An invite banner is created and drawn at once; the loader started in onStart may then
      // choose a different banner and redraw it.
      BannerController.createInviteBanner(getContext(), true);
      updateBanner();
      setupPhoneClaimBanner(ret);
      return ret;
   }

   /**
    * Wires the "Claim your Lanvodex phone number" banner host, if the layout has one.
    */
   private void setupPhoneClaimBanner(@NonNull View root) {
      // A layout without this view gets no phone-claim banner, and the launcher is never used.
      ComposeView composeView = root.findViewById(R.id.phone_claim_banner);
      if (composeView == null) {
         return;
      }
      // The two callbacks differ only in the ClaimSource passed to PhoneClaimActivity, BANNER or
      // FORCE_PRESENT; PhoneClaimBannerHost decides which one to call, and results come back
      // through phoneClaimLauncher.
      PhoneClaimBannerHost.setup(
              composeView,
              createPhoneClaimViewModel(),
              () -> phoneClaimLauncher.launch(
                      PhoneClaimActivity.Companion.createIntent(
                              requireContext(), ClaimSource.BANNER)),
              () -> phoneClaimLauncher.launch(
                      PhoneClaimActivity.Companion.createIntent(
                              requireContext(), ClaimSource.FORCE_PRESENT)));
   }

   /**
    * Carries both the banner id and the dismiss action; loadInBackground reads the id, records the
    * dismissal, then picks the next banner.
    */
   private static Bundle getDismissLoaderBundle(String bannerId) {
      Bundle bundle = new Bundle();
      bundle.putString(DISMISS_BANNER_BUNDLE_ID, bannerId);
      bundle.putInt(LOADER_ACTION, LOADER_ACTION_DISMISS_BANNER);
      return bundle;
   }

   /**
    * Holds only the show action; the loader also reuses this bundle to turn a finished dismiss
    * back into plain show requests.
    */
   private static Bundle getStartBannerLoaderBundle() {
      Bundle bundle = new Bundle();
      bundle.putInt(LOADER_ACTION, LOADER_ACTION_SHOW_BANNER);
      return bundle;
   }

   /**
    * The adapter is built here, after onCreateView has set recyclerView, and before the view model
    * is bound so the binder has an adapter to update.
    */
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      rowAdapter = new ConversationListRowAdapter(requireContext());
      rowAdapter.setOnRowClick(this::handleRowClick);
      rowAdapter.setContextMenuListener(this);
      recyclerView.setAdapter(rowAdapter);
      recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

      // Keep the list pinned to the top when a conversation lands in position 0.
      rowAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
         @Override
         public void onItemRangeInserted(int positionStart, int itemCount) {
            // Both arguments are positionStart, so only an insert that begins at 0 qualifies; for
            // example, a new chat inserted at 0 while the list is at the top scrolls it into view.
            snapToTopOnReorder(positionStart, positionStart);
         }

         @Override
         public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // A move qualifies when either end is 0, for example a chat bumped from 5 to 0, or the
            // top chat moved from 0 to 3.
            snapToTopOnReorder(fromPosition, toPosition);
         }
      });

      conversationListViewModel = createConversationListViewModel();
      // The binder links the view model to the adapter and gets updateActionModeTitle so it can
      // refresh the action-mode title.
      ConversationListVmBinder.bind(this, conversationListViewModel, rowAdapter,
              this::updateActionModeTitle);
   }

   /**
    * Scrolls to the top only when the change touches position 0 and the user
    * is already at the top of the list. No-op when the user has scrolled down
    * or when the RecyclerView hasn't been set up yet.
    */
   private void snapToTopOnReorder(int positionStart, int movedTo) {
      // Example: an insert at 4 passes (4, 4) and returns here, while a move 7→0 passes (7, 0) and
      // continues.
      if (positionStart != 0 && movedTo != 0) {
         return; // no reorder into position 0
      }
      // canScrollVertically(-1) is true when content lies above the viewport, meaning the user is
      // not at the top.
      if (recyclerView == null || recyclerView.canScrollVertically(-1)) {
         return; // user is scrolled down — don't yank them back
      }
      recyclerView.scrollToPosition(0);
   }

   /**
    * Only the invite request is handled here; any result code other than 100 shows an in-app
    * notification whose text is built from the returned data, and other request codes go to the
    * superclass.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == INVITE_MEMBERS_ACTION) {
         if (resultCode != 100) {
            // The cast assumes the host is an AppCompatActivity; a null activity skips the
            // notification.
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
               LocalNotificationManager.getInstance()
                       .sendAnInAppNotification(activity, InviteMembers.formatInvitationSentMessage(activity, data), "", null);
            }
         }
      }
      else {
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   /**
    * Observers, the banner listener and the loader are started here and undone in onStop, so
    * events only reach the fragment while it is started.
    */
   @Override
   public void onStart() {
      super.onStart();

      // Each registration here is paired with a removal call in onStop that passes false.
      MessageBroker.registerObserverForNativeMessage(this, "delete_complete", true, false);
      MessageBroker.registerObserverForNativeMessage(this, "mod_flags_complete", true, false);

      BannerController.getInstance().registerBannerListener(this);
      // changes could've happened while pause state
      getLoaderManager().initLoader(SETUP_BANNER_LOADER_ID,
                                    getStartBannerLoaderBundle(),
                                    setupBannerLoaderCallback);

      // The compose button is animated in on start and out on stop.
      AnimationUtils.animateFloatingActionButtonVisibility(getActivity(), composeButton, View.VISIBLE);
   }

   @Override
   public void onStop() {
      super.onStop();
      MessageBroker.registerObserverForNativeMessage(this, "delete_complete", false, false);
      MessageBroker.registerObserverForNativeMessage(this, "mod_flags_complete", false, false);
      BannerController.getInstance().unregisterBannerListener(this);

      // Finishing the mode runs onDestroyActionMode, which also clears the selection and shows the
      // compose button again.
      if (actionMode != null) {
         actionMode.finish(); // finishing the ActionMode returns the recycler view to its default state
      }

      AnimationUtils.animateFloatingActionButtonVisibility(getActivity(), composeButton, View.GONE);
   }

   @Override
   public void onDestroy() {
      // Drops the row remembered for an open context menu, so a late menu callback finds no row
      // and does nothing.
      super.onDestroy();
      clearContextMenuSelection();
   }

   /**
    * Shows the number of selected ids, for example "2" for two chats, and a blank title when the
    * selection is empty.
    */
   private void updateActionModeTitle() {
      if (actionMode == null) return;
      int count = conversationListViewModel.getSelectedIds().size();
      String title = count > 0 ? String.valueOf(count) : "";
      actionMode.setTitle(title);
   }

   /**
    * In action mode a tap toggles selection, except on the favorites row, and never opens a chat;
    * otherwise the tap opens the chat, or first asks for device activation.
    */
   private void handleRowClick(@NonNull ConversationListRow row) {
      FragmentActivity activity = getActivity();
      String threadId = row.getThreadId();
      if (actionMode != null) {
         if (!row.isFavorites()) {
            conversationListViewModel.toggleSelection(threadId);
         }
         updateActionModeTitle();
         return;
      }
      if (activity == null) return;
      // Private hotlines and private group chats can only be opened once this device is active for
      // encryption.
      boolean keyNotActivated =
              (Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId))
                      && !LanvodexEncryptionCode.getInstance().isActiveDevice();
      if (keyNotActivated) {
         PrivateChatActivationDialog dialog = new PrivateChatActivationDialog();
         // LaunchChatAction opens the chat once the dialog reports that the device was activated.
         dialog.setActivateDeviceImpl(new LaunchChatAction(threadId));
         dialog.show(getParentFragmentManager(), "PrivateChatActivationDialog");
      } else {
         startChat(activity, threadId);
      }
   }

   /**
    * FLAG_ACTIVITY_CLEAR_TOP reuses a ConversationDetail already in the task and closes the
    * activities above it; the extras name the thread, the invoking screen and the launch time.
    */
   private void startChat(Activity activity, String threadId) {
      Intent intent = new Intent(activity, ConversationDetail.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("thread_id", threadId);
      intent.putExtra("conv_invoked_by", ConversationListFragment.class.getSimpleName());
      intent.putExtra("time_when_invoked", System.currentTimeMillis());
      startActivity(intent);
   }

   @Override
   public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.conversation_list_menu, menu);

      // The listener returns false when the launch fails, so the menu item is treated as
      // unhandled.
      menu.findItem(R.id.menu_search).setOnMenuItemClickListener((item) -> {
         try {
            startActivity(new Intent(requireActivity().getApplicationContext(), BulkSearchActivity.class));
            // the fragment may not be attached yet; report instead of crashing
         } catch (IllegalStateException exception){
            ErrorReporter.report(exception);
            return false;
         }
         return true;
      });
   }

   @SuppressLint("NonConstantResourceId")
   @Override
   @UiThread
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.mark_all:
            // A null content type here spans every conversation; notifyChange on the thread URI
            // then makes anything observing that URI reload.
            ConversationController.getInstance().markAllMessagesAsReadByContentType(null);
            LanvodexApplication.getInstance().getContentResolver().notifyChange(MessageContentProvider.CONTENT_THREAD_URI, null);
            return true;
         case R.id.select:
            if (getActivity() instanceof AppCompatActivity) {
               // Action mode is only started from an AppCompatActivity; the compose button stays
               // hidden until onDestroyActionMode shows it again.
               actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionBarCallBack());
               composeButton.setVisibility(View.GONE);
            }
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {
      // Only rows from ConversationListRowAdapter carry a RowMenuInfo; other long taps get no
      // menu.
      if (menuInfo == null || !(menuInfo instanceof ConversationListRowAdapter.RowMenuInfo)) return;
      ConversationListRow row = ((ConversationListRowAdapter.RowMenuInfo) menuInfo).getRow();
      // The row is kept so that onContextItemSelected knows which chat the chosen item applies to.
      contextMenuRow = row;
      String threadId = row.getThreadId();
      String chatName = row.getSubject();
      boolean hasInterruptTag = row.getHasInterruptTag();

      // don't show the context menu if the chat is a starred (noted) chat
      if (!Utils.isStarredChat(threadId)) {
         menu.setHeaderTitle(chatName);

         // A weak reference keeps the background job from holding the menu alive; if it has been
         // collected, updateContextMenuItems adds nothing.
         WeakReference<ContextMenu> contextMenuRef = new WeakReference<>(menu);
         if (featMngr == null || prefs == null) {
            // Initialization of data needed to create the context menu may not have occurred yet.
            // Load it on a background thread, then update the menu on the UI thread.
            LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
               featMngr = LanvodexApplication.getInstance().getFeatureManager();
               prefs = LanvodexApplication.getInstance().getPreferences();
               LanvodexApplication.getInstance().runOnUiThread(() -> {
                  if (featMngr != null && prefs != null) {
                     // Items are added only if both values were loaded; otherwise the menu keeps
                     // just its header.
                     updateContextMenuItems(threadId, contextMenuRef, hasInterruptTag);
                  }
               });
            });
         }
         else {
            updateContextMenuItems(threadId, contextMenuRef, hasInterruptTag);
         }
      }
   }

   /**
    * Order values start at 1 and rise with each item added, while delete and reset share the last
    * value. With extreme notifications offered the order is notifications 1, mark read 2, walkie
    * 3, delete 4; without them it is mark read 1, walkie 2, delete 3.
    */
   private void updateContextMenuItems(String threadId, WeakReference<ContextMenu> menu, boolean hasInterruptTag) {
      ContextMenu menuRef = menu.get();
      if (menuRef == null) return;

      int menuItemIdx = 1; // start at index 1
      if (featMngr != null && featMngr.isExtremeNotificationsAvailable() && prefs != null &&
              prefs.readBoolean("notif_enabled", true)) {
         // The tag object decides the notifications item: the "ignored" (muted) tag wins over
         // "xnotif", so a muted chat offers enabling even when "xnotif" is present.
         JSONObject tagsObj = ConversationController.getInstance()
                 .getConversationTagsWithThreadId(threadId);
         boolean xtrNotifsOn = tagsObj.has("xnotif");
         boolean chatMuted = tagsObj.has("ignored");
         if (chatMuted) {
            menuRef.add(0, MENU_ITEM_ID_XTRNOTIFICATIONS_ON, menuItemIdx++, R.string.extreme_notifications_enable_menu_label);
         }
         else if (xtrNotifsOn) {
            menuRef.add(0, MENU_ITEM_ID_XTRNOTIFICATIONS_OFF, menuItemIdx++, R.string.extreme_notifications_disable_menu_label);
         } else {
            menuRef.add(0, MENU_ITEM_ID_XTRNOTIFICATIONS_ON, menuItemIdx++, R.string.extreme_notifications_enable_menu_label);
         }
      }

      menuRef.add(0, MENU_ITEM_ID_MARK_ALL_HEARD, menuItemIdx++, R.string.mark_all_read);
      // When interrupt mode is unavailable the add item is still listed; choosing it leads to the
      // purchase screen in onContextItemSelected.
      if (featMngr.isInterruptModeAvailable()) {
         if (hasInterruptTag) {
            menuRef.add(0, MENU_ITEM_ID_DEL_INTERRUPT, menuItemIdx++, R.string.remove_walkie_mode);
         }
         else {
            menuRef.add(0, MENU_ITEM_ID_ADD_INTERRUPT, menuItemIdx++, R.string.add_walkie_mode);
         }
      }
      else {
         menuRef.add(0, MENU_ITEM_ID_ADD_INTERRUPT, menuItemIdx++, R.string.add_walkie_mode);
      }

      // delete and reset share the same order position
      menuRef.add(0, MENU_ITEM_ID_DELET_CHAT, menuItemIdx, R.string.delete_chat);
      if (Utils.isPrivateGroupChat(threadId)) {
         menuRef.add(0, MENU_ITEM_ID_RESET_PRIVATE_CHAT, menuItemIdx, R.string.reset_private_chat);
      }
   }

   /**
    * Items in group 1 or -1 go to the superclass; the items added by updateContextMenuItems use
    * group 0.
    */
   @UiThread
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      if (item.getGroupId() == 1 || item.getGroupId() == -1) {
         return super.onContextItemSelected(item);
      }

      // A null row means the menu's chat is no longer known, so the selection is consumed without
      // any action.
      if (contextMenuRow == null) return true;
      final String threadId = contextMenuRow.getThreadId();
      final boolean hasInterruptTag = contextMenuRow.getHasInterruptTag();

      switch (item.getItemId()) {
         case MENU_ITEM_ID_DELET_CHAT:
            if (getActivity() == null || getActivity().isFinishing()) {
               break;
            }
            // Deletion happens only after the user confirms; the spinner it shows is closed by
            // ConversationDeletedActions.
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.alerts_and_states_warning)
                    .setTitle(R.string.delete_chat)
                    .setMessage(R.string.delete_chat_desc)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                       ConversationController controller = ConversationController.getInstance();

                       // break out of interrupt mode if currently in this interrupt mode chat
                       if (Utils.liveConversations.contains(threadId) &&
                               !Utils.syncMapLiveMessages.isEmpty()) {
                          ConversationDetailAudioController.setAudioIncomingState(false);
                       }
                       // remove interrupt tag if the chat has one
                       if (featMngr.isInterruptModeAvailable() && hasInterruptTag) {
                          controller.toggleInterruptsForChat(threadId, false, false);
                          AudioPlayerServiceKt.Companion.startService(requireContext(),
                                                  AudioUtils.buildStartAudioPlayerServiceIntent(getContext()));
                       }
                       // initiate the delete
                       if (getActivity() != null && !getActivity().isFinishing()) {
                          // The spinner is shown before the delete is posted; with no action-mode
                          // delete pending and no selection, the first "delete_complete" closes
                          // it.
                          showSpinnerConversationDialog(R.string.deleting);
                       }
                       controller.postDeleteMessages(threadId, true);
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            break;
         case MENU_ITEM_ID_MARK_ALL_HEARD:
            markMessagesAsReadByThreadIds(threadId);
            break;
         case MENU_ITEM_ID_LEAVE_CHAT:
            if (getActivity() == null || getActivity().isFinishing()) {
               break;
            }
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.alerts_and_states_warning)
                    .setTitle(R.string.leave_chat)
                    .setMessage(R.string.leave_chat_desc)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                       // Leaving runs the same audio and interrupt cleanup as delete, then exits
                       // the chat.
                       ConversationController controller = ConversationController.getInstance();

                       // break out of interrupt mode if in this interrupt mode chat
                       if (Utils.liveConversations.contains(threadId) &&
                               !Utils.syncMapLiveMessages.isEmpty()) {
                          ConversationDetailAudioController.setAudioIncomingState(false);
                       }
                       // remove interrupt tag if the chat has one
                       if (featMngr.isInterruptModeAvailable() && hasInterruptTag) {
                          controller.toggleInterruptsForChat(threadId, false, false);
                          AudioPlayerServiceKt.Companion.startService(requireContext(),
                                                  AudioUtils.buildStartAudioPlayerServiceIntent(requireContext()));
                       }
                       // initiate the exit
                       if (getActivity() != null && !getActivity().isFinishing()) {
                          showSpinnerConversationDialog(R.string.deleting);
                       }
                       controller.exitChat(threadId);
                       // send an abort signal to the audio player on leave
                       AudioPlayerServiceKt.Companion.startService(requireContext(),
                                               AudioUtils.buildAbortServiceIntent(requireContext()));
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            break;
         case MENU_ITEM_ID_XTRNOTIFICATIONS_OFF:
            // A chat in interrupt mode only gets an explanation dialog; its notification mode is
            // not changed.
            if (featMngr.isInterruptModeAvailable() && hasInterruptTag) {
               try {
                  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
                  alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                          .setTitle(R.string.chat_notifications)
                          .setMessage(R.string.interrupt_mode_noxtr)
                          .setNeutralButton(R.string.ok, null)
                          .show();
               }catch (IllegalStateException exception){
                  ErrorReporter.report(exception);
               }
               break;
            }

            // The spinner opened here is closed by the "mod_flags_complete" message in
            // handleMessage.
            ConversationController cv = ConversationController.getInstance();
            if (getActivity() != null && !getActivity().isFinishing()) {
               showSpinnerConversationDialog(R.string.please_wait);
            }
            // Differs from the call in the enable branch only in its third argument, false here
            // and true there.
            cv.toggleAlertsForChat(threadId, false, false, false, false);
            JSONObject obj_notifChanged_off = new JSONObject();
            try {
               obj_notifChanged_off.put("notification_changed", "on");
            } catch (JSONException e) {
               e.printStackTrace();
            }
            // Records the change as an analytics event on "/chat_menu".
            LanvodexApplication.getInstance().trackMixPanelEvent("/chat_menu", obj_notifChanged_off);
            break;
         case MENU_ITEM_ID_XTRNOTIFICATIONS_ON:
            // The same interrupt-mode guard as the disable branch applies before the confirmation
            // dialog.
            if (featMngr.isInterruptModeAvailable() && hasInterruptTag) {
               try {
                  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
                  alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                          .setTitle(R.string.chat_notifications)
                          .setMessage(R.string.interrupt_mode_noxtr)
                          .setNeutralButton(R.string.ok, null)
                          .show();
               }catch (IllegalStateException exception){
                  ErrorReporter.report(exception);
               }
               break;
            }
            // Enabling goes through a confirmation dialog; the spinner and the toggle run only on
            // "yes".
            try {
               AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
               alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
                       .setTitle(R.string.chat_notifications)
                       .setMessage(R.string.alerts_state_xtroff)
                       .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                          if (getActivity() != null &&
                                  !getActivity().isFinishing()) {
                             showSpinnerConversationDialog(R.string.please_wait);
                          }
                          ConversationController.getInstance().toggleAlertsForChat(threadId, false, true, false, false);
                          JSONObject obj_notifChanged_on = new JSONObject();
                          try {
                             obj_notifChanged_on.put("notification_changed", "extreme");
                          } catch (JSONException e) {
                             e.printStackTrace();
                          }
                          LanvodexApplication.getInstance().trackMixPanelEvent("/chat_menu", obj_notifChanged_on);
                       })
                       .setNegativeButton(R.string.no, null)
                       .show();
            } catch (IllegalStateException exception) {
               ErrorReporter.report(exception);
            }
            break;
         // Private chats are refused with a toast, missing interrupt support sends the user to
         // purchase it, and otherwise canAddInterruptThread chooses between a confirmation dialog
         // and an informational one.
         case MENU_ITEM_ID_ADD_INTERRUPT:
            // for private hotlines and group chats, walkie talkie is disabled
            FragmentActivity a = getActivity();
            if (Utils.isPrivateHotLine(threadId) || Utils.isPrivateGroupChat(threadId)) {
               Toast.makeText(a, R.string.e2e_walkie_talkie_disable_msg, Toast.LENGTH_SHORT).show();
               break;
            }

            if (!featMngr.isInterruptModeAvailable()) {
               BillingUtils.navigateToPurchaseInterrupt(getActivity(), "chat_list");
               break;
            }

            ConversationController conversationController = ConversationController.getInstance();
            try {
               AlertDialog.Builder setInteruptDialog = new AlertDialog.Builder(requireActivity())
                       .setIcon(R.drawable.alerts_and_states_warning)
                       .setTitle(R.string.interrupt_mode);
               // A true result offers yes and no; a false one shows only an OK button and changes
               // nothing.
               if (conversationController.canAddInterruptThread("")) {
                  setInteruptDialog.setMessage(getResources().getString(R.string.set_interrupt_mode_info))
                          .setPositiveButton(R.string.yes, (dialog, which) -> {
                             try {
                                if (!requireActivity().isFinishing()) {
                                   showSpinnerConversationDialog(R.string.please_wait);
                                }
                             } catch (IllegalStateException exception) {
                                Utils.handleException(logger, exception);
                             }
                             ConversationController.getInstance().toggleInterruptsForChat(threadId,
                                     true, false);
                             // After interrupts are turned on, the audio player service is started
                             // for the chat.
                             AudioPlayerServiceKt.Companion.startService(requireContext(),
                                                     AudioUtils.buildStartAudioPlayerServiceIntent(requireContext()));
                          })
                          .setNegativeButton(R.string.no, null);
               } else {
                  setInteruptDialog.setMessage(getResources().getString(R.string.set_interrupt_mode_prompt))
                          .setNeutralButton(R.string.ok, null);
               }
               setInteruptDialog.show();
            } catch (IllegalStateException exception) {
               Utils.handleException(logger, exception);
            }
            break;
         // Removal has no confirmation: it shows a spinner, turns interrupts off and sends an
         // abort intent to the audio player.
         case MENU_ITEM_ID_DEL_INTERRUPT:
            // remove interrupt tag from chat
            try {
               if (!requireActivity().isFinishing()) {
                  showSpinnerConversationDialog(R.string.please_wait);
               }
            } catch (IllegalStateException exception){
               ErrorReporter.report(exception);
            }
            ConversationController.getInstance().toggleInterruptsForChat(threadId, false, false);
            // stop any audio activity
            AudioPlayerServiceKt.Companion.startService(requireContext(),
                                    AudioUtils.buildAbortServiceIntent(requireContext()));
            break;
         case MENU_ITEM_ID_RESET_PRIVATE_CHAT:
            // Resetting is handed to a dialog fragment built for this private group chat.
            ResetPrivateChatDialog dialog = ResetPrivateChatDialog.createFragmentToResetPrivateGroupChat(threadId);
            dialog.show(getParentFragmentManager(), "ResetPrivateChatDialog");
            break;
      }
      // Runs after every item this switch handles, including the early breaks, so a stale row is
      // not reused by the next menu.
      clearContextMenuSelection();
      return true;
   }

   private void clearContextMenuSelection() {
      contextMenuRow = null;
   }

   /**
    * Each id is marked read on its own; an empty array does nothing.
    */
   private void markMessagesAsReadByThreadIds(String... ids) {
      for (String id : ids) {
         ConversationController.getInstance().markMessagesAsReadByContentType(id, null, false);
      }
   }

   /**
    * Each id posts its own delete, and each one is expected to produce its own "delete_complete"
    * that ConversationDeletedActions counts.
    */
   private void deleteConversationsWithIds(String... ids) {
      for (String id : ids) {
         ConversationController.getInstance().postDeleteMessages(id, true);
      }
   }

   /**
    * Indeterminate and not cancelable, so the user waits until a completion handler dismisses it.
    */
   private void showSpinnerConversationDialog(@StringRes int resString) {
      spinnerConversationDialog = new ProgressDialog(getActivity());
      spinnerConversationDialog.setMessage(getResources().getString(resString));
      spinnerConversationDialog.setIndeterminate(true);
      spinnerConversationDialog.setCancelable(false);
      spinnerConversationDialog.show();
   }

   /**
    * Called from onCreateView, by BannerController as listener and from onLoadFinished;
    * requireActivity throws when the fragment is detached, and that case is reported instead of
    * crashing.
    */
   @Override
   public void updateBanner() {
      try {
         BannerController.getInstance().generateBannerView(requireActivity());
      }catch (IllegalStateException exception){
         ErrorReporter.report(exception);
      }
   }

   /* -------------------------------------------------------------------------------------------
      method of updateBanner listener
   ------------------------------------------------------------------------------------------- */
   @Override
   public void handleIntent(Intent intent) {
      String action = intent.getAction();
      String bannerId = intent.getStringExtra("banner_id");
      if (action.equals("click_through")) {
         Bundle bundle = new Bundle();
         bundle.putString(mBannerNameKey, bannerId);
         trackMixpanel(bundle);
         switch (bannerId) {
            case "invite_banner":
               // The result comes back to onActivityResult under INVITE_MEMBERS_ACTION.
               startActivityForResult(new Intent(getActivity(), InviteMembers.class), INVITE_MEMBERS_ACTION);
               break;
            case "vpro_banner":
               Intent proIntent = new Intent(getActivity(), PurchaseProAiActivity.class);
               proIntent.putExtra("from", "chat_list");
               proIntent.putExtra("feature", "general");
               startActivity(proIntent);
               break;
            case "t2f_banner":
               startActivity(new Intent(getActivity(), FriendsAndContactsList.class));
               break;
            case "device_code_banner":
               LanvodexEncryptionCode encCode = LanvodexEncryptionCode.getInstance();
               // Clearing the safety-number flag for the user's own id before opening
               // LinkedDevices keeps the next loader run from choosing this banner again.
               encCode.setSafetyNumberFlagForChat(SessionManager.getInstance().getUserId(), false);
               startActivity(new Intent(getActivity(), LinkedDevices.class));
               break;
         }
      } else if (action.equals("dismiss")) {
         // restartLoader discards the current loader and builds a new SetupBannerLoader with the
         // dismiss bundle, even when one is already running.
         getLoaderManager().restartLoader(SETUP_BANNER_LOADER_ID,
                                          getDismissLoaderBundle(bannerId),
                                          setupBannerLoaderCallback);
      }
   }


   /**
    * A JSONException from put is reported, and the event is still sent with whatever the object
    * holds.
    */
   private void trackMixpanel(Bundle bundle) {
      JSONObject obj = new JSONObject();
      try {
         obj.put("from", bundle.getString(mBannerNameKey));
      } catch (JSONException e) {
         ErrorReporter.report(e);
      }
      LanvodexApplication.getInstance().trackMixPanelEvent("/chatlist_banner",obj);
   }
   /* end - updateBanner Listener methods */

   // Implement the OnClickListener callback
   private final static class ComposeClickListener implements View.OnClickListener {
      @Override
      public void onClick(View v) {
          Context context = v.getContext();
          context.startActivity(new Intent(context, ComposeActivity.class));
          // The compose event is sent with the user type added to its properties.
          LanvodexApplication.getInstance().trackMixPanelEvent("/startchat/compose", Utils.addUserTypeToFirebaseEvents(new JSONObject()));
      }
   }

   /**
    * Runs on the UI thread for each "delete_complete" and decides whether the delete spinner can
    * close.
    */
   private final class ConversationDeletedActions implements Runnable {
      private final Object message;

      public ConversationDeletedActions(Object messageObj) {
         message = messageObj;
      }

      @Override
      public void run() {
         // Only a Bundle payload carries the deleted thread id; any other payload skips the
         // selection update but still counts as a completion.
         if (message instanceof Bundle) {
            Bundle bundle = (Bundle) message;
            String threadId = bundle.getString("threadid");
            if (threadId != null) {
               conversationListViewModel.removeFromSelection(threadId);
            }
         }

         // The guard keeps the counter from going below 0 on context-menu deletes; for an
         // action-mode delete of 3 chats it goes 3, 2, 1, 0, and the spinner closes on the third
         // completion.
         if (pendingDeleteCount > 0) {
            pendingDeleteCount--;
         }
         // The spinner closes only when no ids remain selected and no action-mode delete is still
         // pending. For a context-menu delete, action mode is not active and the selection is
         // empty, so the first delete_complete closes it.
         if (pendingDeleteCount == 0 && conversationListViewModel.getSelectedIds().isEmpty() && spinnerConversationDialog != null) {
            spinnerConversationDialog.dismiss();
            spinnerConversationDialog = null;
         }
      }
   }

   /**
    * Callback for PrivateChatActivationDialog that opens the remembered thread once the device has
    * been activated.
    */
   private class LaunchChatAction implements ActivateDevice {
      private final String threadId;

      private LaunchChatAction(String threadId) {
         this.threadId = threadId;
      }

      @Override
      public void activatePrivateChatIcon() {
         startChat(getActivity(), threadId);
      }
   }

   /**
    * Drives the multi-select mode started from the "select" option; row taps add to or remove from
    * the view model's selection while it is active.
    */
   private final class ActionBarCallBack implements ActionMode.Callback {

      @SuppressLint("NonConstantResourceId")
      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
         // don't care about the possibility of duplicates
         String[] idArray = conversationListViewModel.getSelectedIds().toArray(new String[0]);

         switch (item.getItemId()) {
            case R.id.menu_read_all:
               markMessagesAsReadByThreadIds(idArray);
               break;
            case R.id.menu_delete:
               if (idArray.length > 0) {
                  showSpinnerConversationDialog(R.string.deleting);
                  // The count is set before the deletes are posted, so any completion that arrives
                  // counts against it.
                  pendingDeleteCount = idArray.length;
                  deleteConversationsWithIds(idArray);
               } else {
                  Toast.makeText(getActivity(), R.string.delete_no_chat_selected, Toast.LENGTH_SHORT).show();
               }
         }
         // The mode ends after any item, including unrecognized ones.
         mode.finish();
         return true;
      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
         mode.getMenuInflater().inflate(R.menu.conversation_list_contextual_menu, menu);
         return true;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
         // Clearing actionMode makes row taps open chats again and makes updateActionModeTitle a
         // no-op.
         actionMode = null;
         composeButton.setVisibility(View.VISIBLE);
         conversationListViewModel.clearSelection();
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
         // Returning false tells the framework the menu was not changed.
         return false;
      }
   }

   // Loader Callback methods and other supporting methods
   private final class SetupBannerLoaderCallback implements LoaderManager.LoaderCallbacks<String> {

      @NonNull
      @Override
      public Loader<String> onCreateLoader(int id, Bundle args) {
         return new SetupBannerLoader(requireActivity(), args);
      }

      @Override
      public void onLoadFinished(@NonNull Loader<String> loader, String data) {
         updateBanner();
      }

      @Override
      public void onLoaderReset(@NonNull Loader<String> loader) {

      }
   }

   /**
    * A single static mBundle is shared by every instance; the constructor, loadInBackground and
    * handleMessage all write it, and it tells the next load whether to dismiss first or only show.
    */
   private static class SetupBannerLoader extends BaseLoader<String> implements NativeMessageObserver {
      static volatile Bundle mBundle = null;

      public SetupBannerLoader(@NonNull Context context, Bundle bundle) {
         super(context);
         mBundle = bundle;
      }

      @Nullable
      @Override
      public String loadInBackground() {
         // The action comes from the shared bundle, not from a per-load argument.
         int action = mBundle.getInt(LOADER_ACTION);
         switch (action) {
            case LOADER_ACTION_DISMISS_BANNER:
               String dismissId = mBundle.getString(DISMISS_BANNER_BUNDLE_ID);
               // The shared bundle is replaced before the dismiss is handled, so a reload from
               // onStartLoading or handleMessage shows a banner instead of repeating the dismiss.
               mBundle = getStartBannerLoaderBundle();
               // A recognized id is recorded and then the next banner is computed; an unrecognized
               // id falls through to "" with no banner change.
               if (handleBannerDismiss(dismissId)) {
                  return handleBannerCreation();
               }
            break;
            case LOADER_ACTION_SHOW_BANNER:
               // no dismiss banner, so fetch the multiple states
               return handleBannerCreation();
         }
         // Returned for an unrecognized action or an unrecognized dismiss id.
         return "";
      }

      @Override
      protected void onStartLoading() {
         super.onStartLoading();
         // set up the listeners
         MessageBroker.registerObserverForNativeMessage(this, "upgrade_pro", true);
         MessageBroker.registerObserverForNativeMessage(this, "self_safety_number_changed", true);
         forceLoad();
      }

      @Override
      protected void onStopLoading() {
         // Removes the observers added in onStartLoading, so no reload is requested while stopped.
         MessageBroker.registerObserverForNativeMessage(this, "upgrade_pro", false, false);
         MessageBroker.registerObserverForNativeMessage(this, "self_safety_number_changed", false, false);
      }

      @WorkerThread
      private String handleBannerCreation() {
         LanvodexApplication app = LanvodexApplication.getInstance();
         PreferencesCache p = app.getPreferences();
         if (app.isBusinessUser()) {
            // we never do banner creation for business users at this time
            BannerController.getInstance().setBannerType(BannerController.BANNER_TYPE.NONE, null);
            return "";
         } else {
            // banner_content defaults to 0, so a fresh install falls into the invite branch unless
            // the safety number changed.
            int bannerContent = p.readInt("banner_content", 0);
            boolean dismissedInvite = p.readBoolean("user_dismissed_invite_banner", false);
            LanvodexEncryptionCode enc = LanvodexEncryptionCode.getInstance();
            String self = SessionManager.getInstance().getUserId();
            // Supersede the existing banner whenever there's a safety-number change.
            if (enc.getSafetyNumberChanged(self)) {
               BannerController.createDeviceCodeChangeBanner(getContext(), true);
               return "device_code_banner";
            }
            else if (!dismissedInvite &&
                           (bannerContent == 0 ||
                                        2 == bannerContent)) {
               if (2 == bannerContent) {
                  BannerController.createTalk2FriendsBanner(getContext(), true);
                  return "t2f_banner";
               } else {
                  BannerController.createInviteBanner(getContext(), true);
                  return "invite_banner";
               }
            } else {
               // first check if we can show our Pro plus banner
               boolean userDismissedProBanner = p.readBoolean("user_dismissed_vpro_banner", false);
               if (!app.isBusinessUser() && !app.isLanvodexPro() &&
                           bannerContent == 1 && !userDismissedProBanner) {
                  BannerController.createProPlusAiBanner(getContext(), true);
                  return "vpro_banner";
               } else {
                  BannerController.getInstance().setBannerType(BannerController.BANNER_TYPE.NONE, null);
                  return "";
               }
            }
         }
      }

      /**
       * Writes use the sync variants because handleBannerCreation reads the same preferences right
       * after this returns. Example: dismissing the invite sets the dismissed flag and content 1,
       * so the next pick is the pro banner for a non-pro user.
       */
      @WorkerThread
      private boolean handleBannerDismiss(String id) {
         int bannerContent;
         switch (id) {
            case "invite_banner":
               LanvodexApplication.getInstance().getPreferences().writeBooleanSync("user_dismissed_invite_banner", true);
               LanvodexApplication.getInstance().getPreferences().writeIntSync("banner_content", 1);
               return true;
            case "vpro_banner":
               LanvodexApplication.getInstance().getPreferences().writeBooleanSync("user_dismissed_vpro_banner", true);
               return true;
            case "t2f_banner":
               // A talk-to-friends dismissal resets content to 0 unless it is already 1; with the
               // invite not dismissed, the next pick is the invite banner.
               bannerContent = LanvodexApplication.getInstance().getPreferences().readInt("banner_content", 0);
               if (bannerContent != 1) {
                  LanvodexApplication.getInstance().getPreferences().writeIntSync("banner_content", 0);
               }
               return true;
            case "device_code_banner":
               // Clearing the flag means getSafetyNumberChanged no longer puts the device-code
               // banner first.
               LanvodexEncryptionCode.getInstance().setSafetyNumberFlagForChat(SessionManager.getInstance().getUserId(), false);
               return true;
         }
         return false;
      }

      /**
       * Both messages turn the next load into a plain show request; forceLoad is posted to
       * mainHandler and runs only if the loader is still started.
       */
      @Override
      public void handleMessage(String type, Object message) {
         switch (type) {
            case "upgrade_pro":
            case "self_safety_number_changed": {
               // reload as a show-banner request
               mBundle = getStartBannerLoaderBundle();
               mainHandler.post(() -> {
                  if (isStarted()) {
                     forceLoad();
                  }
               });
            }
            break;
         }
      }
   }
}
