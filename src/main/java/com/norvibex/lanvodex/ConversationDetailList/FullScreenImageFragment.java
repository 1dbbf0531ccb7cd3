package com.norvibex.lanvodex.ConversationDetailList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.ImageControl.ImageFileHelper;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.databinding.FragmentFullScreenGifBinding;
import com.norvibex.lanvodex.databinding.FragmentFullScreenImageBinding;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

/**
 * One page of the image flipper: the picture of one image message, or its animation for a GIF,
 * filling the screen. A tap on it is reported to the hosting activity.
 */
public class FullScreenImageFragment extends LanvodexFragment {

    public interface Listener {
        void onImageTap(String messageId);
    }

    private static final String ARG_MESSAGE_ID = "message_id";
    private static final String ARG_CONTENT_JSON = "content_json";

    /**
     * sentFrom is not shown on the page.
     */
    public static FullScreenImageFragment newInstance(String messageId, String sentFrom, String contentJson) {
        FullScreenImageFragment fragment = new FullScreenImageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE_ID, messageId);
        args.putString(ARG_CONTENT_JSON, contentJson);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final String messageId = args.getString(ARG_MESSAGE_ID);
        boolean isGif = ImageFileHelper.isGif(MessageHeader.getContentJsonFromString(args.getString(ARG_CONTENT_JSON)));

        View root;
        ImageView imageView;
        if (isGif) {
            FragmentFullScreenGifBinding binding = FragmentFullScreenGifBinding.inflate(inflater, container, false);
            root = binding.getRoot();
            imageView = binding.pvImageView;
            ImageCache.getInstance().fetchAnimatedImage(messageId, imageView, ImageCache.stubMsgInDrawable);
        } else {
            FragmentFullScreenImageBinding binding = FragmentFullScreenImageBinding.inflate(inflater, container, false);
            root = binding.getRoot();
            imageView = binding.pvImageView;
            ImageCache.getInstance().getImage(messageId, imageView, ImageCache.stubMsgInBitmap);
        }
        imageView.setOnClickListener(v -> {
            if (getActivity() instanceof Listener) {
                ((Listener) getActivity()).onImageTap(messageId);
            }
        });
        return root;
    }
}
