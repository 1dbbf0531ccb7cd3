/*
 * Lists one conversation's members in a grid and turns a tap on a member into their profile
 * screen. onCreate looks up the conversation from the "thread_id" argument, and onCreateView
 * passes its participant ids to the inner ImageAdapter. The adapter fills each cell's name and
 * picture and stores the member id in a ViewHolderMember tag on the cell. The click listener reads
 * that tag back, creates a hotline with the member, starts PublicProfile with the hotline's thread
 * id and finishes the host activity.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Profile.PublicProfile;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.LanvodexActivity;

import java.util.List;

/**
 * Shows the participants of conv, the conversation whose id is the "thread_id" argument, as a
 * grid. Tapping one opens that user's profile through a hotline thread and closes the host
 * activity.
 */
public class ParticipantsFragment extends Fragment
{
    protected static final int CREATE_CHAT_REQUEST  = 10;
    static RVLog logger = new RVLog("ParticipantsFragment");
    private Conversation conv = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, which reads conv's participants, so the arguments must already
        // hold a "thread_id" string at creation time.
        conv = ConversationController.getInstance().getConversationWithThreadId(getArguments().getString("thread_id"));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.participants_view, container, false);
        
        GridView gridview = v.findViewById(R.id.pv_participantsGridView);
        // Grid position n shows the member at index n of the participant list.
        gridview.setAdapter(new ImageAdapter(LanvodexApplication.getContext(), conv.getParticipants()));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The tag is the ViewHolderMember that getView stored on the cell, holding the id
                // the cell was last bound to, so the listener never needs the adapter's getItem or
                // getItemId.
                ImageAdapter.ViewHolderMember vh = (ImageAdapter.ViewHolderMember)v.getTag();
                
                if(vh != null)
                {
                    try
                    {
                        LanvodexActivity activity = ((LanvodexActivity)getActivity());
                        // getActivity returns null once the fragment is detached, so the cast
                        // result is checked before the hotline is created.
                        if(null != activity)
                        {
                            // With a known profile the hotline is named by the profile's
                            // first-last name; otherwise the text shown in the cell is used, which
                            // getView sets to the raw user id when no profile exists.
                            Profile p = ProfilesController.getInstance().getProfileForUserId(vh.userId, false);
                            String threadId;
                            if(p != null)
                            {
                                Conversation conv = ConversationController.getInstance().createHotline(vh.userId, p.getFirstLast());
                                threadId = conv.getThreadId();
                            }
                            else //just use what's in the UI
                            {
                                String displayName  = vh.name.getText().toString();
                                Conversation conv = ConversationController.getInstance().createHotline(vh.userId, displayName);
                                threadId = conv.getThreadId();
                            }
                            
                            // The new screen gets the hotline's thread id under the same
                            // "thread_id" key this fragment reads, and finishing the host activity
                            // drops it from the back stack.
                            Intent nextView = new Intent(getActivity(), PublicProfile.class);   
                            nextView.putExtra("thread_id", threadId);
                            startActivity(nextView);
                            getActivity().finish();
                        }
                    }
                    catch(Exception oops)
                    {
                        logger.e(oops);
                    }
                    // Runs even when the hotline or navigation step threw, because any exception
                    // above is caught and logged.
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });

        return v;
    }
    
    
    /**
     * Binds the list of member id strings to grid cells; getItem and getItemId return fixed
     * values, so what a cell shows comes only from getView.
     */
    class ImageAdapter extends BaseAdapter 
    {
        private LayoutInflater inflater;
        private List<String> members; //array of usernames

    
        public ImageAdapter(Context context, List<String> parts)
        {
            inflater = LayoutInflater.from(context);
            members = parts;
        }
  
        public int getCount()
        {
            return members.size();
        }
  
        public Object getItem(int position)
        {
            return ImageCache.stubProfileBitmap;
        }
  
        public long getItemId(int position)
        {
            return 0;
        }

       //create or reuse a view for each member referenced by the Adapter
       public View getView(int position, View view, ViewGroup parent) {
       
       // Looked up on every bind; a null profile makes the cell fall back to the raw id and the
       // stub bitmap.
       Profile profile = ProfilesController.getInstance().getProfileForUserId(members.get(position), true); 
       View v = null;
       ViewHolderMember vh = null;
       
       if(view != null)
       {
           v = view;
           // A recycled view already carries the ViewHolderMember that was set on it when it was
           // first inflated.
           vh = (ViewHolderMember)view.getTag();
       }
       else
       {
           v = inflater.inflate(R.layout.participants_item, parent, false);
           vh = new ViewHolderMember();
              
           vh.name = v.findViewById(R.id.pi_name);
           vh.profilePicture = v.findViewById(R.id.pi_profilePicture);
           v.setTag(vh);
       }
              
       // Assigned on every call, recycled cells included, so a tapped cell never reports the
       // member it showed before.
       vh.userId = members.get(position);
       
       //set up the members name and profile picture
       if(profile != null)
           vh.name.setText(profile.getFirstLast());
       else
           vh.name.setText(vh.userId);
            
       //fall back to the stub picture when there is no image url
       if(profile != null && profile.getImageUrl() != null && profile.getImageUrl().length() > 0)
           ImageCache.getInstance().getImage(profile.getImageUrl(), vh.profilePicture, ImageCache.stubProfileBitmap);
       else
           vh.profilePicture.setImageBitmap(ImageCache.stubProfileBitmap);
           
       return v;
    }
  
    /**
     * Per-cell holder kept as the view's tag: the member id for clicks plus the two child views,
     * so findViewById runs only when a cell is first inflated.
     */
    class ViewHolderMember
    {
        String userId;
        TextView name;
        ImageView profilePicture;
    }
  }
}
