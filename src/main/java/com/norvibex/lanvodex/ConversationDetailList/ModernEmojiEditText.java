package com.norvibex.lanvodex.ConversationDetailList;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.emoji2.widget.EmojiEditText;

/**
 * Editable text field based on androidx.emoji2.widget.EmojiEditText,
 * with optional support for receiving images as rich content.
 */
public class ModernEmojiEditText extends EmojiEditText {

    /**
     * This wildcard is used both for the receive-content listener and for the types offered to
     * keyboards. Any image subtype is accepted.
     */
    private static final String[] IMAGE_MIME_TYPES = {"image/*"};

    public ModernEmojiEditText(Context context) {
        super(context);
        init();
    }

    public ModernEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ModernEmojiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor, after the field initializers, so richContentEnabled already
     * holds its default here.
     */
    private void init() {
        configureEmojiRendering();

        // Set up rich content receiver
        ViewCompat.setOnReceiveContentListener(this, IMAGE_MIME_TYPES,
                (view, payload) -> {
                    // Returning the payload unchanged hands all of it to the platform's default
                    // handling.
                    if (!richContentEnabled || imageReceivedListener == null) {
                        // Feature disabled or no listener - don't handle the content
                        return payload;
                    }

                    // first holds the items that have a URI, second holds the rest. Returning
                    // second leaves the non-URI items, such as text, to default handling.
                    Pair<ContentInfoCompat, ContentInfoCompat> splitResult = payload.partition(
                            item -> item.getUri() != null);

                    if (splitResult.first != null) {
                        ClipData clip = splitResult.first.getClip();
                        if (clip.getItemCount() > 0) {
                            // Only the first item's URI is reported. Any further URI items are
                            // consumed without notice.
                            Uri imageUri = clip.getItemAt(0).getUri();
                            if (imageUri != null) {
                                // Extract MIME type from ClipData
                                String mimeType = null;
                                if(clip.getDescription() != null
                                        && clip.getDescription().getMimeTypeCount() > 0) {
                                    // The MIME type is taken from the first description entry and
                                    // may stay null.
                                    mimeType = clip.getDescription().getMimeType(0);
                                }

                                // Notify listener
                                imageReceivedListener.onImageReceived(imageUri, mimeType);
                            }
                        }
                    }

                    return splitResult.second;
                });
    }

    /**
     * Off by default. The listener reads this on each call, but keyboards only see the change on
     * the next onCreateInputConnection.
     */
    private boolean richContentEnabled = false; // Feature flag for rich content
    @Nullable private OnImageReceivedListener imageReceivedListener;

    /**
     * Interface for handling received images
     */
    public interface OnImageReceivedListener {
        void onImageReceived(@NonNull Uri imageUri, @Nullable String mimeType);
    }

    /**
     * Enable or disable rich content (image) handling
     * When disabled, the view behaves like a normal EditText without image support
     * @param enabled true to enable image handling, false to disable
     */
    public void setRichContentEnabled(boolean enabled) {
        this.richContentEnabled = enabled;
    }

    /**
     * Set listener for received images
     * @param listener The listener to be notified when images are received
     */
    public void setOnImageReceivedListener(@Nullable OnImageReceivedListener listener) {
        this.imageReceivedListener = listener;
    }

    /**
     * The wrapper routes a keyboard's committed content into the receive-content listener set in
     * init. Without it, image insertion from the keyboard is not delivered.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Get the default input connection from the superclass
        InputConnection ic = super.onCreateInputConnection(outAttrs);

        // Only enable rich content if feature is enabled and we have a valid InputConnection
        if (richContentEnabled && ic != null) {
            // Set the content MIME types for rich content (only when enabled)
            EditorInfoCompat.setContentMimeTypes(outAttrs, IMAGE_MIME_TYPES);

            // Wrap the InputConnection for rich content support
            ic = InputConnectionCompat.createWrapper(this, ic, outAttrs);
        }

        return ic;
    }

    /**
     * Re-applying the current text size in pixels keeps the size unchanged while pushing it
     * through setTextSize again.
     */
    private void configureEmojiRendering() {
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        Paint paint = getPaint();
        if (paint != null) {
            paint.setSubpixelText(true);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            paint.setTextSize(getTextSize());
        }

        // No extra spacing and a multiplier of 1, so line height is the font's own.
        setLineSpacing(0, 1);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The paint flags are set again on every draw, so changes made elsewhere between draws do
        // not persist into rendering.
        Paint paint = getPaint();
        if (paint != null) {
            paint.setSubpixelText(true);
            paint.setAntiAlias(true);
        }
        super.onDraw(canvas);
    }

    /**
     * Kept so existing callers compile; the value is ignored.
     */
    public void setUseSystemDefault(boolean value) {
        // No-op
    }
}
