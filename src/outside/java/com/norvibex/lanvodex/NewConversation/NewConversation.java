/*
 * Runs a screen for picking conversation participants from the contacts list. onCreate binds the
 * views, wires the chat button and the text watcher, and sets an entrance animation for list rows;
 * onStart loads the contacts query and builds the cursor adapter and row click listener. The
 * adapter's selectedContacts set is the shared state: refreshParticipantViews rebuilds the
 * horizontal strip of participant chips from it, and refreshParticipantNames joins their names and
 * shows the subject field for groups. Both refresh methods need onCreate and a successful onStart
 * to have run first. hide and show slide and fade a view, handing it to an animation listener.
 */
package com.norvibex.lanvodex.NewConversation;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvibex.lanvodex.Contacts.ContactInfo;
import com.norvibex.lanvodex.Contacts.ContactRegistry;
import com.norvibex.lanvodex.Contacts.ContactCursorAdapter;
import com.norvibex.lanvodex.Contacts.ContactsQuery;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.LanvodexListActivity;
import com.norvibex.lanvodex.images.ImageLoader;
import com.norvibex.lanvodex.util.Logger;
import com.norvibex.lanvodex.util.DeviceInfo;

import java.util.HashSet;
import java.util.Iterator;

public class NewConversation extends LanvodexListActivity
{
	EditText              subjectEdit;
	EditText              toListEdit;
	Button                chatButton;
	LinearLayout          participantsLayout;
	HorizontalScrollView  participantsScroll;
	ContactCursorAdapter  participantAdapter;
	/**
	 * Stays null until onStart loads the contacts query; it is the cursor behind
	 * participantAdapter.
	 */
	Cursor                contactsCursor                         = null; // contacts cursor
	static Logger         log                                    = new Logger("NewConversation");
	/**
	 * Static and set in every onCreate from the application context, so all instances share the
	 * inflater that the refresh methods use.
	 */
	static LayoutInflater inflater;
	View                  placeholderView                        = null;
	ListView              listView;
	/**
	 * Holds the comma-separated display names built by refreshParticipantNames, or an empty string
	 * when nobody is selected.
	 */
	String                participantNames;

	// rebuilds the row of selected participants, hiding it when nobody is selected
	static void refreshParticipantViews(NewConversation conversation)
	{
		Iterator iterator = conversation.participantAdapter.selectedContacts.iterator();
		// hide is called only while the strip is visible, so repeated refreshes with an empty set
		// don't start the fade-out again.
		if (conversation.participantAdapter.selectedContacts.size() <= 0)
		{
			if (conversation.participantsScroll.getVisibility() == View.VISIBLE)
			{
				conversation.hide(conversation.participantsScroll);
			}
		}
		else
		{
			if (conversation.participantsScroll.getVisibility() != View.VISIBLE)
			{
				conversation.show(conversation.participantsScroll);
			}
			// Clearing first makes the strip mirror the set exactly instead of adding chips again
			// on every refresh.
			conversation.participantsLayout.removeAllViews();
			while (iterator.hasNext())
			{
				String contactId = (String) iterator.next();
				// The result is dereferenced below without a check, so every selected id must be
				// known to the registry.
				ContactInfo contact = ContactRegistry.getInstance().getContact(contactId);
				View item = inflater.inflate(R.layout.participant_item, conversation.participantsLayout, false);
				Button deleteButton = (Button) item.findViewById(R.id.pa_deleteButton);
				deleteButton.setOnClickListener(new RemoveParticipantClickListener(conversation));
				// Each chip's delete button carries its contact id as the tag, so the button
				// identifies which participant it belongs to.
				deleteButton.setTag(contactId);
				((TextView) item.findViewById(R.id.pa_name)).setText(contact.getDisplayName());
				String imageUrl = contact.getProfileImageUrl();
				// A null or empty URL falls back to the shared default avatar instead of starting
				// a load.
				if (imageUrl != null && imageUrl.length() > 0)
				{
					ImageLoader.getInstance().load(imageUrl, (ImageView) item.findViewById(R.id.pa_profilePicture));
				}
				else
				{
					((ImageView) item.findViewById(R.id.pa_profilePicture)).setImageBitmap(ImageLoader.defaultAvatar);
				}
				// Chips appear in the set's iteration order, not in the order contacts were
				// selected.
				conversation.participantsLayout.addView(item);
			}
		}
	}

	// joins the selected participants' names and shows the subject field for groups
	static void refreshParticipantNames(NewConversation conversation)
	{
		StringBuffer names = new StringBuffer();
		for (String contactId : (HashSet<String>) conversation.participantAdapter.selectedContacts)
		{
			// Each name is followed by ", ", so the loop always leaves one trailing separator.
			names.append(ContactRegistry.getInstance().getContact(contactId).getDisplayName() + ", ");
		}
		// Trims that trailing separator: "Ann, Bo, " becomes "Ann, Bo"; an empty set gives length
		// 0 and is left as "".
		if (names.length() >= 2)
		{
			names.delete(names.length() - 2, names.length());
		}
		conversation.participantNames = names.toString();
		// The subject field appears only for two or more participants, so one-to-one chats have no
		// subject.
		if (conversation.participantAdapter.selectedContacts.size() <= 1)
		{
			if (conversation.subjectEdit.getVisibility() == View.VISIBLE)
			{
				conversation.hide(conversation.subjectEdit);
			}
		}
		else if (conversation.subjectEdit.getVisibility() != View.VISIBLE)
		{
			conversation.show(conversation.subjectEdit);
		}
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		Window window = getWindow();
		// Requests a 32-bit RGBA surface for this window once it is attached.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(LanvodexApplication.getContext());
		setContentView(R.layout.new_chat);
		// text edit and set listener
		listView = this.getListView();
		toListEdit = (EditText) findViewById(R.id.nc_toList);
		subjectEdit = (EditText) findViewById(R.id.nc_subject);
		chatButton = (Button) findViewById(R.id.nc_chatButton);
		chatButton.setEnabled(true);
		chatButton.setOnClickListener(new ChatButtonClickListener(this));
		participantsLayout = (LinearLayout) findViewById(R.id.nc_participantsLinearLayout);
		participantsScroll = (HorizontalScrollView) findViewById(R.id.nc_horizontalScrollView);
		listView.setBackgroundColor(Color.GRAY);
		listView.setCacheColorHint(Color.GRAY);
		// Lets the list filter its rows by typed text.
		listView.setTextFilterEnabled(true);
		// textWatcher is a field initializer, which runs before onCreate, so it is already set
		// here and is removed again in onDestroy.
		toListEdit.addTextChangedListener(textWatcher);
		// setup animation
		AnimationSet set = new AnimationSet(true);
		// Row entrance: a 50 ms fade-in plus a 100 ms slide down from one row height above.
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f,
				Animation.RELATIVE_TO_SELF,
				0.0f,
				Animation.RELATIVE_TO_SELF,
				-1.0f,
				Animation.RELATIVE_TO_SELF,
				0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		// The delay of 0.5 is a fraction of the set's longest child, 100 ms, so each row starts
		// about 50 ms after the one before.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		listView.setLayoutAnimation(controller);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		try
		{
			// load must run before getCursor; if either throws, the error is only logged and
			// participantAdapter stays null.
			ContactsQuery.load();
			contactsCursor = ContactsQuery.getCursor();
			participantAdapter = new ContactCursorAdapter(contactsCursor);
			setListAdapter(participantAdapter);
			listView.setOnItemClickListener(new ParticipantItemClickListener(this));
		}
		catch (Exception e)
		{
			log.e("WTf? :" + DeviceInfo.getStackTraceString(e));
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		toListEdit.removeTextChangedListener(textWatcher);
	}

	/**
	 * Fades the view out and slides it up by its own height over 300 ms; visibility is left to the
	 * attached listener.
	 */
	public void hide(View v)
	{
		// setup animation
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(300);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f,
				Animation.RELATIVE_TO_SELF,
				0.0f,
				Animation.RELATIVE_TO_SELF,
				0.0f,
				Animation.RELATIVE_TO_SELF,
				-1.0f);
		animation.setDuration(300);
		set.addAnimation(animation);
		set.setAnimationListener(new HideAnimationListener(this, v));
		v.startAnimation(set);
	}

	/**
	 * The reverse of hide: fades in and slides down from one height above over 300 ms.
	 */
	public void show(View v)
	{
		// setup animation
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(300);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f,
				Animation.RELATIVE_TO_SELF,
				0.0f,
				Animation.RELATIVE_TO_SELF,
				-1.0f,
				Animation.RELATIVE_TO_SELF,
				0.0f);
		animation.setDuration(300);
		set.addAnimation(animation);
		set.setAnimationListener(new ShowAnimationListener(this, v));
		v.startAnimation(set);
	}

	private TextWatcher textWatcher = new ParticipantNameWatcher(this);
}
