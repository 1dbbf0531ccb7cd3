/*
 * Shows the device's photos and videos in a grid grouped by folder, lets the user pick up to
 * MAX_MEDIA_LIMIT of them, and sends the picks to a conversation thread. onCreate works out the
 * column count and calls loadMedia. loadMedia checks storage permission and then starts a
 * background loader that returns media keyed by id. onLoadFinished groups that media by folder and
 * caps each folder at two grid rows. It then flattens the result into an id map, a per-folder
 * position map and header offsets for the sectioned adapter. The untrimmed grouping stays in
 * mediaFilesByFolder, which the inner adapter reads for "show more" tiles. Selection and
 * isSelectMode control the action bar, the back handling and what the done action sends.
 */
package com.norvibex.lanvodex.ImageControl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.ConversationDetailList.HeadersGridRecyclerAdapter;
import com.norvibex.lanvodex.ConversationDetailList.MediaFullScreenActivity;
import com.norvibex.lanvodex.ConversationDetailList.PicturePreview;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.PredictiveBackController;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.Utils.replyTo.ReplyUiUtil;
import com.norvibex.lanvodex.LanvodexActivity;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loader callbacks deliver a map from media id to MediaFile, and every grid refresh starts
 * from a map of that shape.
 */
public class LegacyImagePicker extends LanvodexActivity implements LoaderManager.LoaderCallbacks<Map<Integer, MediaFile>> {
    /**
     * Both initLoader calls use this id, so the LoaderManager keeps a single loader for the
     * screen.
     */
    public static final int MEDIA_STORE_LOADER_ID = 101;
    private static final int MIN_GRID_COLUMN_COUNT = 3;
    /**
     * Each folder section shows at most mGridColumnCount times this many tiles; for example, 4
     * columns give 8 tiles per folder before a "show more" tile takes the last slot.
     */
    private static final int GRID_SECTION_ROW_COUNT = 2;
    /**
     * selectItem enforces this cap: once the selection holds this many files, further taps show a
     * toast instead of adding.
     */
    private static final int MAX_MEDIA_LIMIT = 6;

    private static final RVLog logger = new RVLog("LegacyImagePicker");

    /**
     * Holds only the "from" value from the launching intent. It is created only when the intent
     * has extras, and reportSentMessage reads it inside its try block.
     */
    private JSONObject prop;
    /**
     * Set in onCreateOptionsMenu; toggleActionBar shows it only while at least one file is
     * selected.
     */
    private MenuItem actionDone;
    /**
     * When present, the done action sends through the reply path and returns the CANCEL_REPLY_TO
     * result extra instead of a plain OK result.
     */
    private Bundle replyToBundle = null;
    /**
     * Resolved in onCreate: saved state first, then the intent's "thread_id" extra, then the
     * controller's active thread if both left it empty.
     */
    private String threadId;

    private static final String SAVE_INSTANCE_KEY_THREADID = "thread_id";
    private RecyclerView mRecyclerView;
    private HeadersGridRecyclerAdapter mSectionedAdapter;
    private BucketGridAdapter mBucketAdapter;
    private int mGridColumnCount;
    private static final String RECYCLER_STATE = "recycler_state";
    private AlertDialog sizeDialog;
    /**
     * Changed only through setSelectMode, so predictive back interception always matches this
     * flag.
     */
    private boolean isSelectMode = false;
    private PredictiveBackController predictiveBack;

    /**
     * Untrimmed folder-to-files grouping from the most recent refresh. After the user expands a
     * folder it holds only that folder, because refreshAdapterWithFolders replaces it with
     * whatever grouping it is given.
     */
    Map<String, List<MediaFile>> mediaFilesByFolder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_picker_layout);
        setupPredictiveBackHandling();
        // Saved state is read first, so an intent "thread_id" extra, checked next, overrides it.
        if (savedInstanceState != null) {
            threadId = savedInstanceState.getString(SAVE_INSTANCE_KEY_THREADID);
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String from = bundle.getString("fired_from");
            if (bundle.containsKey("thread_id")) {
                threadId = bundle.getString("thread_id");
            }
            if (bundle.containsKey("reply_to_bundle")) {
                replyToBundle = bundle.getBundle("reply_to_bundle");
            }

            // putOpt skips a null value, so a missing "fired_from" leaves prop empty, and later
            // optString("from") yields an empty string.
            prop = new JSONObject();
            try {
                prop.putOpt("from", from);
            } catch (JSONException ignored) {
            }
        }
        // Falls back to the controller's active thread when neither saved state nor the intent
        // supplied an id.
        if (TextUtils.isEmpty(threadId)) {
            threadId = ConversationController.getInstance().getActiveThreadId();
        }
        // Fits as many minimum-width columns as the screen allows. With columnWidth 300 and width
        // 1150: 1150/300 = 3, remainder 250, which exceeds 0.75*300 = 225, so a fourth column is
        // added. With width 1080 the remainder is 180, so it stays at 3.
        int columnWidth = getResources().getDimensionPixelSize(R.dimen.image_min_height);
        int divWidth = getResources().getDisplayMetrics().widthPixels;
        int gridColumnCount = divWidth / columnWidth;
        int mod = divWidth % columnWidth;
        // add a column when the leftover width is close to a full column
        if (mod > (0.75 * columnWidth)) {
            gridColumnCount++;
        }

        // A narrow screen never drops below three columns; a width of 600 with columnWidth 300
        // gives 2 columns, which is raised to 3.
        mGridColumnCount = Math.max(gridColumnCount, MIN_GRID_COLUMN_COUNT);
        mRecyclerView = findViewById(R.id.grid_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, mGridColumnCount));
        setupActionBar(R.string.image_picker_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setHomeButtonEnabled(true);
        // Runs last because the loader result is written into mRecyclerView, which must already
        // have its layout manager.
        loadMedia();
    }

    private void loadMedia() {
        // On this branch the picker only shows an error toast and returns. No loader starts, so
        // the grid stays empty.
        if (BuildConfigUtil.Companion.isTiramasuOrGreater()) {
            Toast.makeText(this, R.string.unexpected_error_desc, Toast.LENGTH_SHORT).show();
            return;
        }
        // Both read and write access are required. If either is missing the request is issued, and
        // loading resumes from onRequestPermissionsResult.
        if (!PermUtils.isReadExternalStorageAvailable(this) || !PermUtils.isWriteExternalStorageAvailable(this)) {
            PermUtils.requestForReadNWrite(this);
            return;
        }
        // AsyncTaskLoader does nothing on start unless onStartLoading is overridden, which
        // MediaStoreLoader does not do, so forceLoad is what actually runs loadInBackground.
        getSupportLoaderManager().initLoader(MEDIA_STORE_LOADER_ID, null, this).forceLoad();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request code other than the two storage codes is reported as an error, and the
        // picker closes with the permission toast.
        if (requestCode != PermUtils.LANVODEX_PERMISSIONS_STORAGE_PRE_TIRAMASU && requestCode != PermUtils.LANVODEX_PERMISSIONS_STORAGE) {
            String message = "Unexpected return value" + requestCode;
            ErrorReporter.report(new Exception(message));
            Toast.makeText(LanvodexApplication.getInstance().getApplicationContext(), getString(R.string.storage_perm_required), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Loading starts only when the first two results are both granted. Any denial shows the
        // toast and closes the picker.
        if (ArrayUtils.isNotEmpty(grantResults)
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            getSupportLoaderManager().initLoader(MEDIA_STORE_LOADER_ID, null, this).forceLoad();

        } else {
            Toast.makeText(LanvodexApplication.getInstance().getApplicationContext(), getString(R.string.storage_perm_required), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
    }

    @NonNull
    @Override
    public Loader<Map<Integer, MediaFile>> onCreateLoader(int id, @Nullable Bundle args) {
        // The id and args are ignored because this activity uses only one loader.
        return new MediaStoreLoader(this);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Map<Integer, MediaFile>> loader, @NonNull Map<Integer, MediaFile> data) {
        // The per-folder cap is two rows of tiles; with 3 columns each folder shows at most 6
        // tiles.
        refreshAdapter(data, mGridColumnCount * GRID_SECTION_ROW_COUNT);
    }

    private void refreshAdapter(Map<Integer, MediaFile> media, int maxItems) {
        refreshAdapterWithFolders(mediaFilesByFolder(media), maxItems);
    }

    /**
     * Being static, the loader holds no reference to the activity and uses only the loader's own
     * context.
     */
    private static class MediaStoreLoader extends AsyncTaskLoader<Map<Integer, MediaFile>> {

        public MediaStoreLoader(Context context) {
            super(context);
        }

        /**
         * Runs off the main thread. Its map arrives in onLoadFinished, where the grid is rebuilt
         * from it.
         */
        @Override
        public Map<Integer, MediaFile> loadInBackground() {
            //Just a proxy to MediaStoreHelper
            return MediaStoreHelper.getInstance().loadMediaFiles(getContext());
        }
    }

    public static int getMaxMediaLimit() {
        return MAX_MEDIA_LIMIT;
    }

    /**
     * Nothing is released here, so the adapter keeps showing the last delivered data.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Map<Integer, MediaFile>> loader) {
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshAdapterWithFolders(Map<String, List<MediaFile>> data, int maxItems) {
        mediaFilesByFolder = data;
        Map<String, List<MediaFile>> trimmedData = trimmedMediaFiles(data, maxItems);
        Map<Integer, MediaFile> mediaFiles = mediaFilesById(trimmedData);
        Map<Integer, Integer> positionMap = positionInFolderMap(trimmedData);
        final HeadersGridRecyclerAdapter.Header[] folderHeaders = getSortedFolderNames(trimmedData);
        // The adapters are created once, on the first refresh; later refreshes only swap headers
        // and data, and the selection set in mBucketAdapter survives.
        if (mBucketAdapter == null) {
            mBucketAdapter = new BucketGridAdapter(this);
            mSectionedAdapter = new HeadersGridRecyclerAdapter(this, mRecyclerView, mBucketAdapter);
            mRecyclerView.setAdapter(mSectionedAdapter);
            mRecyclerView.setLayoutAnimation(new LayoutAnimationController(AnimationUtils.loadAnimation(this, R.anim.scale_in_fade_in)));
        }
        // Headers are set before the data so the sectioned adapter has the new section offsets
        // when notifyDataSetChanged rebinds.
        mSectionedAdapter.setHeaders(folderHeaders);
        mBucketAdapter.setUnderLyingDataSet(mediaFiles, positionMap, maxItems);
        mBucketAdapter.notifyDataSetChanged();
        mRecyclerView.startLayoutAnimation();
    }

    /**
     * Builds folder groups in the loader's iteration order. A folder's position is the order in
     * which its first file appears, and files keep their relative order inside each folder. A null
     * folder name becomes its own key.
     */
    private static Map<String, List<MediaFile>> mediaFilesByFolder(Map<Integer, MediaFile> mediaFiles) {
        Map<String, List<MediaFile>> data = new LinkedHashMap<>();
        for (MediaFile entry : mediaFiles.values()) {
            String folder = entry.getParentFolderName();
            List<MediaFile> siblings = data.get(folder);
            if (siblings == null) {
                siblings = new LinkedList<>();
                data.put(folder, siblings);
            }
            siblings.add(entry);
        }
        return data;
    }

    /**
     * Each folder's list is passed to Utils.trimmedList with the per-section cap, and folder order
     * is kept by the LinkedHashMap.
     */
    private static Map<String, List<MediaFile>> trimmedMediaFiles(Map<String, List<MediaFile>> orig, int maxLength) {
        Map<String, List<MediaFile>> data = new LinkedHashMap<>(orig.size());
        for (Map.Entry<String, List<MediaFile>> entry : orig.entrySet()) {
            data.put(entry.getKey(), Utils.trimmedList(entry.getValue(), maxLength));
        }
        return data;
    }

    /**
     * Flattens the folders back into one id-keyed map in folder order. If an id appears twice, the
     * later entry replaces the value but keeps the first entry's place in iteration order.
     */
    private static Map<Integer, MediaFile> mediaFilesById(Map<String, List<MediaFile>> mediaFilesByBucket) {
        Map<Integer, MediaFile> mediaFiles = new LinkedHashMap<>();
        for (List<MediaFile> mediaFileListInBucket : mediaFilesByBucket.values()) {
            for (MediaFile entry : mediaFileListInBucket) {
                mediaFiles.put(entry.getId(), entry);
            }
        }
        return mediaFiles;
    }

    /**
     * Records each file's index inside its own folder. For folders A=[x,y] and B=[z] this gives
     * x->0, y->1, z->0, which isShowMore compares with the last slot of a section.
     */
    private static Map<Integer, Integer> positionInFolderMap(Map<String, List<MediaFile>> mediaFilesByFolder) {
        Map<Integer, Integer> positionMap = new LinkedHashMap<>();
        for (List<MediaFile> mediaFileListInBucket : mediaFilesByFolder.values()) {
            for (int i = 0; i < mediaFileListInBucket.size(); i++) {
                MediaFile entry = mediaFileListInBucket.get(i);
                positionMap.put(entry.getId(), i);
            }
        }
        return positionMap;
    }

    /**
     * Each header starts at the running total of the preceding folders' sizes. For sizes 6, 2 and
     * 5 the starts are 0, 6 and 8. Headers follow map iteration order, and no sorting happens
     * here.
     */
    private static HeadersGridRecyclerAdapter.Header[] getSortedFolderNames(Map<String, List<MediaFile>> mediaFilesByFolder) {
        int start = 0;
        HeadersGridRecyclerAdapter.Header[] headers = new HeadersGridRecyclerAdapter.Header[mediaFilesByFolder.size()];
        int index =0;
        for (Map.Entry<String, List<MediaFile>> item : mediaFilesByFolder.entrySet()) {
            headers[index] = new HeadersGridRecyclerAdapter.Header(start, item.getKey());
            index++;
            start += item.getValue().size();
        }
        return headers;
    }

    /**
     * Used with CollectionUtils.countMatches to count selected images and videos separately. Null
     * entries never match.
     */
    private static class MediaFileTypePredicate implements Predicate<MediaFile> {

        private final int messageType;

        MediaFileTypePredicate(int messageType) {
            this.messageType = messageType;
        }

        @Override
        public boolean evaluate(MediaFile object) {
            return object != null && object.getType() == messageType;
        }
    }

    /**
     * The title becomes the selection count, such as "3", while anything is selected. This needs
     * actionDone, which exists only after onCreateOptionsMenu has run.
     */
    private void toggleActionBar(Set<MediaFile> imagesSelected) {
        if (imagesSelected != null && imagesSelected.size() > 0) {
            setupActionBar(String.valueOf(imagesSelected.size()));
            actionDone.setVisible(true);
        } else {
            setupActionBar(R.string.image_picker_title);
            actionDone.setVisible(false);
        }
    }

    /**
     * An inner class, so it can read the activity's mediaFilesByFolder, mRecyclerView and
     * select-mode helpers. Adapter positions index the flattened imageIds array, and the ids are
     * then looked up in mBucketEntryList.
     */
    private class BucketGridAdapter extends RecyclerView.Adapter<BucketGridAdapter.ViewHolder> {
        private int mWidth;
        private final ImageCache imageCacheInstance;
        /**
         * Rebuilt only when a non-empty map arrives; its order matches the key order of
         * mBucketEntryList.
         */
        private Integer[] imageIds;
        private Map<Integer, MediaFile> mBucketEntryList = new LinkedHashMap<>();
        /**
         * The per-section cap from the latest refresh. It is Integer.MAX_VALUE after a folder is
         * expanded, so no slot can then be the "show more" slot.
         */
        private int maxItemsInSection;
        private Map<Integer, Integer> positionInFolderMap = new LinkedHashMap<>();

        private final LayoutInflater viewInflater;
        private final Animation shrinkAnim;
        private final Animation growAnim;
        private final ColorMatrixColorFilter monochromeFilter;
        /**
         * Insertion order is kept, so files are handed to the sender in the order they were
         * picked. The set is not cleared by refreshes, only by clearSet or pruning in
         * showAllSiblingMediaFiles.
         */
        private final Set<MediaFile> selectedSet = new LinkedHashSet<>();
        public static final int ITEM_TYPE_IMAGE = 0;
        public static final int ITEM_TYPE_VIDEO = 1;
        public static final int ITEM_TYPE_SHOW_MORE = 2;
        public static final int ITEM_TYPE_UNKNOWN = 3;

        public BucketGridAdapter(Context context) {
            viewInflater = LayoutInflater.from(context);
            imageCacheInstance = ImageCache.getInstance();
            shrinkAnim = AnimationUtils.loadAnimation(context, R.anim.animation_shrink);
            growAnim = AnimationUtils.loadAnimation(context, R.anim.animation_grow);
            // A saturation of 0 turns the filter into greyscale, which marks oversized videos in
            // onBindViewHolder.
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            monochromeFilter = new ColorMatrixColorFilter(colorMatrix);
        }

        public Set<MediaFile> getSelectedFiles() {
            return selectedSet;
        }

        /**
         * Replaces the maps wholesale; the caller must call notifyDataSetChanged afterwards.
         */
        public void setUnderLyingDataSet(Map<Integer, MediaFile> bucketEntries, Map<Integer, Integer> positionKeys, int maxItems) {
            positionInFolderMap = positionKeys;
            maxItemsInSection = maxItems;
            mBucketEntryList = bucketEntries;

            if (mBucketEntryList != null && mBucketEntryList.size() > 0) {
                Set<Integer> imageIdsSet = mBucketEntryList.keySet();
                imageIds = new Integer[imageIdsSet.size()];
                imageIdsSet.toArray(imageIds);
            }
        }

        public void clearSet() {
            selectedSet.clear();
            toggleActionBar(null);
        }

        public MediaFile getItem(int position) {
            Integer imageId = imageIds[position];
            return mBucketEntryList.get(imageId);
        }

        /**
         * Returns the position itself, so ids are not stable across refreshes.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A "show more" slot wins over the media type. Any type other than image or video, or a
         * missing entry, maps to ITEM_TYPE_UNKNOWN.
         */
        @Override
        public int getItemViewType(int position) {
            if (mBucketEntryList == null) return ITEM_TYPE_UNKNOWN;
            MediaFile entry = getItem(position);
            if (entry != null) {
                if (isShowMore(entry)) return ITEM_TYPE_SHOW_MORE;
                final int messageType = entry.getType();
                if (messageType == MediaFile.TYPE_IMAGE) return ITEM_TYPE_IMAGE;
                else if (messageType == MediaFile.TYPE_VIDEO) return ITEM_TYPE_VIDEO;
            }
            return ITEM_TYPE_UNKNOWN;
        }

        @Override
        public int getItemCount() {
            return mBucketEntryList.size();
        }

        /**
         * All view types inflate the same layout; onBindViewHolder switches the overlays per item.
         */
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View gridItem;
            gridItem = viewInflater.inflate(R.layout.image_picker_item, parent, false);
            return new ViewHolder(gridItem);
        }

        @SuppressLint("RecyclerView")
        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
            try {
                // Stored on the holder because the click listeners read it later through the view
                // tag.
                holder.position = position;
                Integer imageId = imageIds[position];
                MediaFile entry = mBucketEntryList.get(imageId);
                if (entry != null) {

                    mWidth = 400;
                    // Recycled holders still carry the previous item's selection and filter, so
                    // both are reset before binding.
                    holder.selectedView.setSelected(false);
                    holder.imageView.clearColorFilter();
                    // Videos load their thumbnail path when there is one and otherwise the content
                    // uri; images prefer the file path, with the same uri fallback.
                    if (entry.getType() == MediaFile.TYPE_VIDEO) {
                        if (entry.getThumbnailPath() != null) {
                            imageCacheInstance.fetchPictureForGallery(entry.getThumbnailPath(), holder.imageView);
                        } else {
                            imageCacheInstance.fetchPictureForGallery(entry.getUri(), holder.imageView);
                        }
                        holder.videoView.setVisibility(View.VISIBLE);
                        // Videos above this byte threshold are greyed out with a warning icon.
                        // selectItem uses the same threshold to refuse them with a dialog.
                        if (entry.getSize() > 31457280L) {
                            holder.imageView.setColorFilter(monochromeFilter);
                            holder.warningView.setVisibility(View.VISIBLE);
                        } else {
                            holder.warningView.setVisibility(View.GONE);
                        }
                        holder.imageView.setContentDescription("video");
                    } else {
                        if (entry.getPath() != null) {
                            imageCacheInstance.fetchPictureForGallery(entry.getPath(), holder.imageView);
                        } else {
                            imageCacheInstance.fetchPictureForGallery(entry.getUri(), holder.imageView);
                        }

                        holder.videoView.setVisibility(View.GONE);
                        holder.warningView.setVisibility(View.GONE);
                        holder.itemView.setContentDescription("photo");
                    }

                    // A selected file is drawn shrunk, matching the animation selectItem plays on
                    // selection.
                    if (selectedSet != null && selectedSet.contains(entry)) {
                        holder.selectedView.setSelected(true);
                        holder.imageView.startAnimation(shrinkAnim);
                    } else {
                        holder.selectedView.setSelected(false);
                        holder.imageView.clearAnimation();
                    }

                    // can't be on both places
                    if (isShowMore(entry)) {
                        holder.showMore.setVisibility(View.VISIBLE);
                        holder.controls.setVisibility(View.GONE);
                        String folderName = entry.getParentFolderName();
                        if (folderName != null) holder.totalInFolder.setText(String.valueOf(mediaFilesByFolder.get(folderName).size() - maxItemsInSection + 1));
                        else holder.totalInFolder.setText(String.valueOf(mediaFilesByFolder.get(folderName).size() - maxItemsInSection + 1));
                    } else {
                        holder.showMore.setVisibility(View.GONE);
                        holder.controls.setVisibility(View.VISIBLE);
                    }

                }
                // Listeners are attached on every bind and find their item through the holder
                // stored as the tag, not through a captured position.
                holder.itemView.setTag(holder);
                holder.itemView.setOnClickListener(selectClickListener);
                holder.itemView.setOnLongClickListener(fullScreenClickListener);
                holder.selectedView.setTag(holder);
                holder.selectedView.setOnClickListener(selectClickListener);
                holder.showMore.setTag(holder);
                holder.showMore.setOnClickListener(showMoreClickListener);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }

        /**
         * Shared by the whole tile and the check icon, so tapping either toggles selection.
         */
        private final View.OnClickListener selectClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                selectItem(holder);
            }
        };

        private final View.OnClickListener showMoreClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                showAllSiblingMediaFiles(holder);
            }
        };

        /**
         * A long press opens the file full screen, passing its media id as "data_integer".
         */
        private final View.OnLongClickListener fullScreenClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                Intent mediaFullScreenIntent = new Intent(LegacyImagePicker.this, MediaFullScreenActivity.class);
                mediaFullScreenIntent.putExtra("data_integer", imageIds[holder.position]);
                startActivity(mediaFullScreenIntent);
                return true;
            }
        };

        /**
         * Expands one folder to its full untrimmed list. Selected files from other folders are
         * dropped first, because they will no longer be in the grid. Passing Integer.MAX_VALUE as
         * the cap removes every "show more" tile, and the view scrolls back to the top.
         */
        private void showAllSiblingMediaFiles(ViewHolder holder) {
            int position = holder.position;
            Integer imageId = imageIds[position];
            MediaFile entry = mBucketEntryList.get(imageId);
            String folder = entry.getParentFolderName();
            List<MediaFile> siblings = mediaFilesByFolder.get(folder);
            if (siblings != null) {
                Map<String, List<MediaFile>> singleFolderMap = Collections.singletonMap(folder, siblings);
                Map<Integer, MediaFile> mediaFiles = mediaFilesById(singleFolderMap);
                Iterator<MediaFile> selectedIterator = selectedSet.iterator();
                while (selectedIterator.hasNext()) {
                    MediaFile file = selectedIterator.next();
                    if (!mediaFiles.containsKey(file.getId())) selectedIterator.remove();
                }
                toggleActionBar(selectedSet);
                if (selectedSet.isEmpty()) setSelectMode(false);
                refreshAdapter(mediaFiles, Integer.MAX_VALUE);
                mRecyclerView.scrollToPosition(0);
            }
        }

        /**
         * Select mode is switched on first and off again at the end if nothing ends up selected.
         * So a tap on an oversized video with an empty selection leaves select mode off. The size
         * check comes before the toggle, so oversized files can never enter the set.
         */
        private void selectItem(ViewHolder holder) {
            try {
                setSelectMode(true);
                int position = holder.position;
                Integer imageId = imageIds[position];
                MediaFile entry = mBucketEntryList.get(imageId);
                if (entry.getSize() > 31457280L) {
                    showSizeDialog();
                } else if (selectedSet.contains(entry)) {
                    holder.selectedView.setSelected(false);
                    selectedSet.remove(entry);
                    holder.imageView.startAnimation(growAnim);
                } else if (selectedSet.size() < MAX_MEDIA_LIMIT) {
                    holder.selectedView.setSelected(true);
                    selectedSet.add(entry);
                    holder.imageView.startAnimation(shrinkAnim);
                } else {
                    Toast.makeText(
                            LegacyImagePicker.this,
                            getString(R.string.image_picker_limit),
                            Toast.LENGTH_LONG).show();
                }
                toggleActionBar(selectedSet);
                if (selectedSet.isEmpty()) setSelectMode(false);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }

        /**
         * True only for the item at the last capped slot of a folder whose full list is longer
         * than the cap. With a cap of 6, the item at index 5 of a 9-file folder qualifies, but not
         * one in a folder of exactly 6.
         */
        private boolean isShowMore(MediaFile entry) {
            if (entry != null) {
                Integer position = positionInFolderMap.get(entry.getId());
                if (position != null && position == (maxItemsInSection - 1)) {
                    List<MediaFile> siblings = mediaFilesByFolder.get(entry.getParentFolderName());
                    return siblings.size() > maxItemsInSection;
                }
            }
            return false;
        }

        /**
         * Clears the flag, the selection and the title, then rebinds so every tile drops its
         * selected look.
         */
        public void exitSelectMode() {
            setSelectMode(false);
            clearSet();
            notifyDataSetChanged();
        }

        /**
         * position is written by onBindViewHolder and read by the click listeners; it is not the
         * adapter's own position tracking.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            int position;
            View itemView;
            ImageView imageView;
            ImageView selectedView;
            ImageView videoView;
            ImageView warningView;
            View showMore;
            TextView totalInFolder;
            View controls;

            public ViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                controls = itemView.findViewById(R.id.image_controls);
                showMore = itemView.findViewById(R.id.show_more);
                totalInFolder = showMore.findViewById(R.id.total);
                selectedView = itemView.findViewById(R.id.select_imageView);
                imageView = itemView.findViewById(R.id.target_imageView);
                videoView = itemView.findViewById(R.id.video_imageView);
                warningView = itemView.findViewById(R.id.size_warning_imageView);
            }
        }
    }

    /**
     * The dialog is built once on first use and reused for later oversized taps.
     */
    private void showSizeDialog() {
        if (sizeDialog == null) {
            sizeDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.video_size_warning_title).toUpperCase())
                    .setMessage(getString(R.string.video_size_warning_desc))
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                    .create();
        }
        sizeDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_picker_menu, menu);
        actionDone = menu.findItem(R.id.action_done);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Home first leaves select mode when it is on; only outside select mode does it close the
        // picker.
        if (id == android.R.id.home) {
            if (isSelectMode) {
                if (mBucketAdapter != null) {
                    mBucketAdapter.exitSelectMode();
                }
            } else {
                finish();
            }
            return true;

        } else if (id == R.id.action_done) {
            if (mBucketAdapter != null) {
                Set<MediaFile> selected = mBucketAdapter.getSelectedFiles();
                // Counted before sending so the analytics events report separate photo and video
                // totals.
                int photoCount = CollectionUtils.countMatches(selected, new MediaFileTypePredicate(MediaFile.TYPE_IMAGE));
                int videoCount = CollectionUtils.countMatches(selected, new MediaFileTypePredicate(MediaFile.TYPE_VIDEO));
                BasicMessagingDefaultImpl messaging = BasicMessagingDefaultImpl.getInstance();
                boolean shouldSendAsReply = false;
                // A reply bundle routes the whole batch through the reply-aware sender and marks
                // the events as replies.
                if(this.replyToBundle != null){
                    shouldSendAsReply = true;
                    messaging.sendBulkMediaMessagesWithReplyToBundle(selected, threadId, replyToBundle);
                }
                else {
                    messaging.sendBulkMediaMessages(selected, threadId);
                }
                if (photoCount > 0)
                    reportSentMessage("photo", photoCount, shouldSendAsReply);
                if (videoCount > 0)
                    reportSentMessage("video", videoCount, shouldSendAsReply);
            }

            // The picker closes after done even when mBucketAdapter is null. Reply sends return
            // the CANCEL_REPLY_TO extra, and others return an empty OK result.
            if(replyToBundle != null){
                finishWithCancelReply();
            }
            else {
                finishWithSuccess();
            }
        }

        // After the done handling the item still goes to super, and finish has already been
        // requested by then.
        return super.onOptionsItemSelected(item);
    }



    private void finishWithSuccess(){
        Intent data = new Intent();
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void finishWithCancelReply(){
        // Create a new Intent and put the boolean flag indicating cancellation
        Intent data = new Intent();
        data.putExtra("CANCEL_REPLY_TO", true);
        // Set the result to RESULT_OK
        setResult(Activity.RESULT_OK, data);
        // Finish the activity
        finish();
    }

    /**
     * Builds one sent-message event per media type with the thread's private-chat and participant
     * details. Any exception is swallowed, so reporting never blocks the send flow.
     */
    private void reportSentMessage(String mediaType, int mediaCount, boolean shouldSendAsReply) {
        try {
            Bundle eventBundle = new Bundle();
            eventBundle.putString("from", prop.optString("from"));
            eventBundle.putString("media_type", mediaType);
            eventBundle.putString("attach_src", "photo_library");
            // The count goes in as a string, not an int.
            eventBundle.putString("attach_count", mediaCount+"");
            BasicMessagingDefaultImpl.addPrivateChatProp(eventBundle, threadId);
            Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(threadId);
            if (conversation != null) {
                eventBundle.putInt("participant_count", conversation.getParticipantsCount());
            }
            ReplyUiUtil.addReplyToPropToFireBaseEvent(shouldSendAsReply, eventBundle);
            BasicMessagingDefaultImpl.reportSentMessage("/message_sent", eventBundle);
        } catch (Exception e) {
        }
    }

    /**
     * Restores the thread id and the grid's layout manager state. Both are written by
     * onSaveInstanceState under the same keys.
     */
    @Override
    protected void onRestoreInstanceState(@Nullable Bundle state) {
        if (state != null) {
            super.onRestoreInstanceState(state);
            if (state.containsKey(SAVE_INSTANCE_KEY_THREADID)) {
                threadId = state.getString(SAVE_INSTANCE_KEY_THREADID);
            }
            Parcelable recyclerState = state.getParcelable(RECYCLER_STATE);
            if (recyclerState != null) {
                RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
                if (layoutManager != null) {
                    layoutManager.onRestoreInstanceState(recyclerState);
                }
            }
        }
    }

    /**
     * A fixed source tag for this screen, returned to LanvodexActivity.
     */
    @Override
    @NonNull
    protected String getMixpanelFromProp() {
        return "legacy_image_picker";
    }

    /**
     * For request code 11 with RESULT_OK, the returned intent is copied into a PicturePreview
     * launch with a new message id, the thread id and "chatScreen" as origin. The finally block
     * closes the picker whether that launch succeeds or throws.
     */
    @Override
    public void onActivityResult(final int requestcode, final int resultcode, Intent data) {
        super.onActivityResult(requestcode, resultcode, data);

        switch (requestcode) {
            case 11:
                if (Activity.RESULT_OK != resultcode)
                    return;
                try {
                    Intent imageIntent = new Intent(data);
                    imageIntent.setClass(LegacyImagePicker.this, PicturePreview.class);
                    imageIntent.putExtra("message_id",  Utils.generateMessagingId());
                    imageIntent.putExtra("thread_id", threadId);
                    imageIntent.putExtra("fired_from", "chatScreen");
                    startActivity(imageIntent);
                } catch (Exception e) {
                    Toast.makeText(LanvodexApplication.getContext(), "Failed to load/send image. " + e.getMessage(), Toast.LENGTH_SHORT).show();
                } finally {
                    finish();
                }
                break;
            case 10:
                // Request code 10 only shows the generic error toast, posted through the
                // application's runOnUiThread.
                LanvodexApplication.getInstance().runOnUiThread(() -> {
                    Toast.makeText(LegacyImagePicker.this, R.string.unexpected_error_desc, Toast.LENGTH_SHORT).show();
                });
                break;
            default:
                break;

        }
    }

    /**
     * Saves the thread id and the grid's scroll state so onRestoreInstanceState can put them back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_INSTANCE_KEY_THREADID, threadId);
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
            outState.putParcelable(RECYCLER_STATE, mRecyclerView.getLayoutManager().onSaveInstanceState());
        }
    }

    /**
     * Runs before any adapter exists, so the back callback checks mBucketAdapter for null.
     * Interception starts off because isSelectMode is false at that point.
     */
    private void setupPredictiveBackHandling() {
        predictiveBack = PredictiveBackController.attach(this, getOnBackPressedDispatcher(), this::exitSelectModeOnBack);
        syncPredictiveBackState();
    }

    private void exitSelectModeOnBack() {
        if (mBucketAdapter != null) {
            mBucketAdapter.exitSelectMode();
        }
    }

    private void syncPredictiveBackState() {
        if (predictiveBack != null) {
            predictiveBack.setIntercepting(isSelectMode);
        }
    }

    /**
     * The only writer of isSelectMode, so predictive back intercepts exactly while select mode is
     * on.
     */
    private void setSelectMode(boolean enabled) {
        isSelectMode = enabled;
        syncPredictiveBackState();
    }

    /**
     * Drops the adapter reference before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (mBucketAdapter != null) mBucketAdapter = null;
        super.onDestroy();
    }
}
