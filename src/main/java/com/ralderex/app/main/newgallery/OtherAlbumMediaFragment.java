/*
 * Shows albums supplied by GalleryMain2Activity as a three-column grid and, once one is opened,
 * that album's media as a four-column grid; the two grids share one layout and only their
 * visibility is swapped. Opening an album runs AlbumMediaLoader, whose cursor returns through
 * onAlbumMediaLoad, is turned into Item objects and is handed to AlbumMediaAdapter. A long press
 * can start a multi-select mode in which checkedItems and each Item's checked flag are kept in
 * step, and the toolbar shows the count. The activity then acts on the selection through
 * deleteCheckedPhotos, encodeImages, shareOneImage and editOneImage. Delete and encode progress
 * run as message chains on uiHandler, and originals are deleted after VaultDataManager reports the
 * encoded files through encodeFinished.
 */
package com.ralderex.app.main.newgallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lionmobi.cfilter.utils.ScreenUtils;
import com.ralderex.app.R;
import com.ralderex.app.album.fragment.AlbumBaseFragment;
import com.ralderex.app.album.ui.adapter.AlbumListAdapter;
import com.ralderex.app.album.ui.adapter.AlbumMediaAdapter;
import com.ralderex.app.album.vault.VaultDataManager;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.common.views.ProgressDialogView;
import com.ralderex.app.main.activity.EditResultActivity;
import com.ralderex.app.main.utils.BitmapLoader;
import com.ralderex.app.matisse.internal.entity.Album;
import com.ralderex.app.matisse.internal.entity.Item;
import com.ralderex.app.matisse.internal.loader.AlbumMediaLoader;
import com.ralderex.app.matisse.internal.utils.PathResolver;
import com.ralderex.app.matisse.internal.utils.SelectionChecker;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.utils.MediaFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The hosting activity must be a GalleryMain2Activity that also implements ToolbarMenuListener,
 * because both casts are made without a check and would throw otherwise.
 */
public class OtherAlbumMediaFragment extends AlbumBaseFragment implements View.OnClickListener, AlbumListAdapter.OnMediaClickListener, AlbumMediaAdapter.MediaItemListener, VaultDataManager.EncodeListener, AlbumMediaLoader.AlbumMediaCallbacks {
    private View rootView;
    private RelativeLayout noPictureLayout;

    private RecyclerView albumRecyclerView;
    private AlbumListAdapter albumAdapter;
    private RecyclerView mediaRecyclerView;
    private AlbumMediaAdapter mediaAdapter;
    private AlertDialog deleteDialog;

    /**
     * Message codes for uiHandler: the four delete codes form a self-scheduling chain, and the two
     * encode codes carry timer-driven progress and completion.
     */
    private final int MSG_START_DELETE = 0x10;
    private final int MSG_DELETE_PROGRESS = 0x11;
    private final int MSG_DELETE_NEXT = 0x12;
    private final int MSG_DELETE_DONE = 0x13;
    private final int MSG_ENCODE_PROGRESS = 0x14;
    private final int MSG_ENCODE_DONE = 0x15;
    /**
     * Column count of the album grid; the media grid uses a fixed 4 columns instead.
     */
    private final int spanCountAlbum = 3;
    /**
     * Created on the first album click and reused for every later album and reload.
     */
    private AlbumMediaLoader albumMediaLoader = null;
    /**
     * True while the media grid is in multi-select mode; entered only by a long press, and left
     * through resetMultipleMode.
     */
    private boolean multipleMode;
    /**
     * Null until the first load result arrives; after that the same list object is cleared and
     * refilled, and positions from the adapter index into it.
     */
    private List<Item> mediaItems;
    /**
     * Holds the same Item objects as mediaItems; an item is in here exactly when its checked flag
     * is true, and callers check contains before adding so that no item is added twice.
     */
    private List<Item> checkedItems = new ArrayList<>();
    /**
     * Set by onAlbumClick and reused by setData and resetMultipleMode to reload the open album and
     * to title the toolbar.
     */
    private Album currentAlbum = null;
    private int pageIndex = 0;
    /**
     * Built lazily by showEncodeProgress and reused for later encodes.
     */
    private ProgressDialogView encodeProgressDialog;

    /**
     * The pageIndex argument is stored in the inherited tabIndex field. The values are set on
     * fields directly rather than through an arguments Bundle.
     */
    public static OtherAlbumMediaFragment newInstance(int pageNum, int pageIndex) {
        OtherAlbumMediaFragment fragment = new OtherAlbumMediaFragment();
        fragment.pageNum = pageNum;
        fragment.tabIndex = pageIndex;
        return fragment;
    }
    /**
     * A public no-argument constructor is needed so that the framework can recreate the fragment.
     */
    public OtherAlbumMediaFragment() {

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_other_album_media, group, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so that switchRecyclerView can rebuild either grid later if its reference is null.
        rootView=view;
        initViews(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mediaAdapter is created in initViews, so this call relies on onViewCreated having run.
        mediaAdapter.releaseAdRes();
    }

    /**
     * Builds the list the media grid shows. Date and capture entries are kept as they are; other
     * entries are kept only when they have both a MIME type and a content URI.
     */
    private List<Item> convertCursorToItems(Cursor cursor) {
        List<Item> items = new ArrayList<>();
        // The loader cursor is regrouped by AnalyticsUtils before reading; the false flag is
        // passed through unchanged.
        MatrixCursor matrixCursor = AnalyticsUtils.groupItems(cursor, false);
        // A null or already closed grouped cursor yields an empty list, which onAlbumMediaLoad
        // treats as an album with nothing to show.
        if (matrixCursor == null || matrixCursor.isClosed()) return items;
        while (matrixCursor.moveToNext()) {
            Item mediaItem = Item.valueOf(matrixCursor);
            // These entries carry no file, so they skip the MIME-type and URI checks that media
            // items must pass.
            if (mediaItem.isDate() || mediaItem.isCapture()) {
                items.add(mediaItem);
            } else if (mediaItem.mimeType != null && mediaItem.getContentUri() != null) {
                items.add(mediaItem);
            }
        }
        return items;
    }

    /**
     * Sets up both grids in one pass. initAlbumViews and initMediaViews repeat the same two halves
     * for use by switchRecyclerView.
     */
    private void initViews(View rootView) {
        //无照片
        noPictureLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_picture);
        noPictureLayout.setOnClickListener(this);

        // Each cell gets a 2dp offset on every side, and the grid gets 2dp of padding. With this,
        // cells are 2+2 = 4dp apart and also 2+2 = 4dp from the edge, so the spacing is even.
        final int margin = ScreenUtils.dpToPx(getActivity(), 2);

        albumRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_albums);
        albumRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCountAlbum));
        albumRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(margin, margin, margin, margin);
            }
        });
        albumRecyclerView.setPadding(margin, margin, margin, margin);
        albumAdapter = new AlbumListAdapter(getActivity(), albumRecyclerView);
        albumAdapter.registerOnMediaClickListener(this);
        albumRecyclerView.setAdapter(albumAdapter);

        final int mediaMargin = ScreenUtils.dpToPx(getActivity(), 2);
        mediaRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_media);
        mediaAdapter = new AlbumMediaAdapter(getContext(), mediaRecyclerView);
        mediaAdapter.registerItemClickListener(this);
        // Four columns. Entries that take a full row are set by the span lookup below.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Adapter view types 3 and 4 span all 4 columns, so they take a full row; every
                // other type fills one cell.
                return mediaAdapter.getItemViewType(position) == 3 || mediaAdapter.getItemViewType(position) == 4 ? 4 : 1;
            }
        });
        mediaRecyclerView.setLayoutManager(layoutManager);
        mediaRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(mediaMargin, mediaMargin, mediaMargin, mediaMargin);
            }
        });
        mediaRecyclerView.setPadding(mediaMargin, mediaMargin, mediaMargin, mediaMargin);
        mediaRecyclerView.setAdapter(mediaAdapter);
        // Shows whatever albums the activity has already loaded. Later updates arrive through
        // setData.
        List<Album> albums = ((GalleryMain2Activity) getActivity()).getAlbums();
        if (albums != null) {
            albumAdapter.setData(albums);
        }
    }

    /**
     * Rebuilds only the album grid, using the same 2dp spacing and 3 columns as initViews.
     */
    private void initAlbumViews(View rootView) {
        final int margin = ScreenUtils.dpToPx(getActivity(), 2);

        albumRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_albums);
        albumRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCountAlbum));
        albumRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(margin, margin, margin, margin);
            }
        });
        albumRecyclerView.setPadding(margin, margin, margin, margin);
        albumAdapter = new AlbumListAdapter(getActivity(), albumRecyclerView);
        albumAdapter.registerOnMediaClickListener(this);
        albumRecyclerView.setAdapter(albumAdapter);
        List<Album> albums = ((GalleryMain2Activity) getActivity()).getAlbums();
        if (albums != null) {
            albumAdapter.setData(albums);
        }
    }

    /**
     * Rebuilds only the media grid with a new adapter, the 4-column span rule and the 2dp spacing.
     */
    private void initMediaViews(View rootView) {
        final int margin = ScreenUtils.dpToPx(getActivity(), 2);
        mediaRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_media);
        mediaAdapter = new AlbumMediaAdapter(getContext(), mediaRecyclerView);
        mediaAdapter.registerItemClickListener(this);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mediaAdapter.getItemViewType(position) == 3 || mediaAdapter.getItemViewType(position) == 4 ? 4 : 1;
            }
        });
        mediaRecyclerView.setLayoutManager(layoutManager);
        mediaRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(margin, margin, margin, margin);
            }
        });
        mediaRecyclerView.setPadding(margin, margin, margin, margin);
        mediaRecyclerView.setAdapter(mediaAdapter);
    }

    /**
     * Implemented by the hosting activity. Both refreshToolbar and resetMultipleMode call it with
     * page index 2.
     */
    public interface ToolbarMenuListener {
        void updateMenu(int pageIndex);
    }

    /**
     * Requires mediaItems to be non-null. This holds because it is reached only through selection
     * changes, which need loaded items.
     */
    private void refreshToolbar() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            int totalCount = mediaItems.size();
            // Selected count over real media count; for example, 2 checked out of 10 photos gives
            // "2/10", whatever date, capture or ad entries the grid also holds.
            String countText = checkedItems.size() + "/" + (countMediaItems());
            if (getMultipleMode()) {

            } else {

            }
            ((GalleryMain2Activity) activity).updateToolbarTitle(countText);
            ((ToolbarMenuListener) activity).updateMenu(2);
        }
    }

    /**
     * Counts only entries that are not ads, captures or date headers, so the toolbar total matches
     * what can actually be selected.
     */
    private int countMediaItems() {
        int count = 0;
        if (mediaItems.size() == 0) {
            return count;
        }
        for (Item item : mediaItems) {
            if (!item.isAD() && !item.isCapture() && !item.isDate()) {
                count++;
            }
        }
        return count;
    }

    /**
     * A missing path or file only shows a toast. Otherwise a single-select click goes to the
     * activity, and in multi-select mode the click toggles the item's selection.
     */
    @Override
    public void onItemClick(View view, Item item, int position) {
        if (item.path == null) {
            Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
        } else if (!new File(item.path).exists()) {
            Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
        } else if (!multipleMode) {
            ((GalleryMain2Activity) getActivity()).onItemClick(view, item, position);
        } else {
            // Membership is checked with the item at the adapter position in mediaItems, not with
            // the clicked item, so adapter positions must match mediaItems indexes.
            if (checkedItems.contains(mediaItems.get(position))) {
                cancelPhotoSelect(view, position);
            } else {
                checkOneImage(view, position);
            }
        }
    }

    /**
     * Enters multi-select mode and checks the pressed item. Invalid files only show a toast.
     */
    @Override
    public void onItemLongClick(View view, Item item, int position) {
        if (item.path == null) {
            Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
        } else if (!new File(item.path).exists()) {
            Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
        } else if (GalleryConfig.getInstance().isShieldLongClick()) {
            multipleMode = true;
            // An item that is already checked is left as is, so a second long press neither adds a
            // duplicate nor logs again.
            if (!checkedItems.contains(mediaItems.get(position))) {
                checkOneImage(view, position);
                if (AnalyticsUtils.isFirstLaunch(getActivity())) {
                    AnalyticsUtils.logEvent(getActivity(), "相册图片列表-选中图片-first");
                }
                AnalyticsUtils.logEvent(getActivity(), "相册图片列表-选中图片");
            }
        }
    }

    /**
     * The loader is created and registered on the first click. Each click then restarts loading
     * for the chosen album, and the result arrives in onAlbumMediaLoad.
     */
    @Override
    public void onAlbumClick(Album album, Item item, int position) {
        if (albumMediaLoader == null) {
            albumMediaLoader = new AlbumMediaLoader();
            albumMediaLoader.onCreate(getActivity(), this);
        }
        currentAlbum = album;
        albumMediaLoader.restartLoad(currentAlbum, false);
    }

    /**
     * Handles each loader result for currentAlbum, including reloads after a delete, and decides
     * whether the media grid or the album grid is shown.
     */
    @Override
    public void onAlbumMediaLoad(Cursor data) {
        // A delete that ends with a reload leaves its progress dialog open; this is where it is
        // closed.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        List<Item> items = convertCursorToItems(data);
        // The existing list is refilled in place rather than replaced, so code holding mediaItems
        // keeps seeing the current contents.
        if (mediaItems != null) {
            mediaItems.clear();
        } else {
            mediaItems = new ArrayList<>();
        }
        mediaItems.addAll(items);
        // An empty album sends the user back to the album grid with the generic title, instead of
        // showing an empty media grid.
        if (mediaItems.size() == 0) {
            mediaAdapter.setData(mediaItems);
            mediaAdapter.notifyDataSetChanged();
            switchRecyclerView(true);
            ((GalleryMain2Activity) getActivity()).updateToolbarTitle(R.string.gallery_main_other_album);
        } else {
            mediaAdapter.setData(mediaItems);
            mediaAdapter.notifyDataSetChanged();
            switchRecyclerView(false);
            ((GalleryMain2Activity) getActivity()).updateToolbarTitle(currentAlbum.getDisplayName(getActivity()));
        }
    }

    @Override
    public void onAlbumMediaReset() {

    }

    /**
     * Returns true when the back press was handled here: first it leaves multi-select mode, then
     * it leaves the media grid. It returns false on the album grid, so the activity can handle
     * back itself.
     */
    public boolean onBack() {
        if (mediaRecyclerView != null && mediaRecyclerView.getVisibility() == View.VISIBLE) {
            if (multipleMode) {
                resetMultipleMode();
            } else {
                switchRecyclerView(true);
                ((GalleryMain2Activity) getActivity()).updateToolbarTitle(R.string.gallery_main_other_album);
            }
            return true;
        }
        return false;
    }

    /**
     * true: album list
     * false: media list
     */
    public void switchRecyclerView(boolean list) {
        // Either grid is rebuilt if its reference is null, but only once a view exists; before
        // onViewCreated this method does nothing.
        if (albumRecyclerView == null) {
            if (rootView == null) return;
            initAlbumViews(rootView);
        }
        if (mediaRecyclerView == null) {
            if (rootView == null) return;
            initMediaViews(rootView);
        }
        // The swap happens only when the other grid is currently visible, so asking for the state
        // already shown changes nothing.
        if (list) {
            if (mediaRecyclerView != null && mediaRecyclerView.getVisibility() == View.VISIBLE) {
                mediaRecyclerView.setVisibility(View.GONE);
                albumRecyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mediaRecyclerView != null && albumRecyclerView.getVisibility() == View.VISIBLE) {
                albumRecyclerView.setVisibility(View.GONE);
                mediaRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unchecks every item and clears the selection. The toolbar title and menu are restored even
     * when multi-select mode was already off, so it also works as a plain toolbar refresh.
     */
    public void resetMultipleMode() {
        if (multipleMode) {
            multipleMode = false;
            if (checkedItems != null) {
                checkedItems.clear();
            }
            if (mediaItems != null) {
                for (Item item : mediaItems) {
                    item.checked =false;
                }
            }
            if (mediaAdapter != null) {
                mediaAdapter.notifyDataSetChanged();
            }
        }
        // The album name is used when there is one; otherwise, or before any album was opened, the
        // generic title is shown.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (currentAlbum == null || currentAlbum.getDisplayName(getActivity()) == null) {
                ((GalleryMain2Activity) activity).updateToolbarTitle(R.string.gallery_main_other_album);
            } else {
                ((GalleryMain2Activity) activity).updateToolbarTitle(currentAlbum.getDisplayName(getActivity()));
            }
            ((ToolbarMenuListener) activity).updateMenu(2);
        }
    }

    /**
     * Removes the item from checkedItems as well as clearing its flag, which keeps the two in
     * step.
     */
    public void cancelPhotoSelect(View view, int position) {
        mediaItems.get(position).checked =false;
        mediaAdapter.notifyItemChanged(position);
        checkedItems.remove(mediaItems.get(position));
        refreshToolbar();
    }

    /**
     * Clears only the flag and leaves checkedItems alone, because encodeImages is walking
     * checkedItems by index and removes the rejected items after its loop.
     */
    public void cancelPhotoSelectForLoop(View view, int position) {
        mediaItems.get(position).checked =false;
        mediaAdapter.notifyItemChanged(position);
        refreshToolbar();
    }

    /**
     * The caller must make sure the item is not already checked, because it is appended without a
     * duplicate check.
     */
    public void checkOneImage(View view, int position) {
        mediaItems.get(position).checked =true;
        checkedItems.add(mediaItems.get(position));
        mediaAdapter.notifyItemChanged(position);
        refreshToolbar();
    }

    public int getCheckedPhotoNumber() {
        int count = 0;
        if (checkedItems != null) {
            count = checkedItems.size();
        }
        return count;
    }

    public boolean getMultipleMode() {
        return multipleMode;
    }

    /**
     * Updates the album grid when the activity reloads albums, and shows the no-picture
     * placeholder when there is nothing to list. It returns early until initViews has created the
     * adapter.
     */
    public void setData(List<Album> data) {
        if (albumAdapter == null) return;
        // A single album is shown only when its cover path is not empty; otherwise the placeholder
        // is shown and the adapter keeps its old data.
        if (data.size() == 1) {
            Album header = data.get(0);
            if (header != null && !header.getCoverPath().equals("")) {
                albumAdapter.setData(data);
                albumAdapter.notifyDataSetChanged();
                noPictureLayout.setVisibility(View.GONE);
            } else {
                noPictureLayout.setVisibility(View.VISIBLE);
            }
        } else if (data.size() > 1) {
            albumAdapter.setData(data);
            albumAdapter.notifyDataSetChanged();
            noPictureLayout.setVisibility(View.GONE);
        } else {
            noPictureLayout.setVisibility(View.VISIBLE);
        }

        // If an album's media grid is open, its contents are reloaded 200 ms later so they match
        // the refreshed albums, for example after a delete.
        if (mediaRecyclerView.getVisibility() == View.VISIBLE && currentAlbum != null && albumMediaLoader != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    albumMediaLoader.restartLoad(currentAlbum, false);
                }
            }, 200);
        }
    }

    /**
     * Returns the number of selected items at once, while the actual deletion then runs step by
     * step on uiHandler. It returns 0 with nothing selected or when the host is not a
     * GalleryMain2Activity.
     */
    public int deleteCheckedPhotos() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof GalleryMain2Activity) {
            if (checkedItems == null || checkedItems.size() < 1) {
                return 0;
            }
            int deleteCount = checkedItems.size();
            // This is the checkedItems list itself, not a copy, so the delete chain reads the live
            // selection until it finishes.
            List<Item> willDeleteItems = checkedItems;

            // Both messages go on the same queue in order, so the dialog is shown before the first
            // delete step runs.
            uiHandler.sendEmptyMessage(MSG_START_DELETE);

            Message msg = new Message();
            msg.what = MSG_DELETE_NEXT;
            msg.arg1 = 0;
            msg.obj = willDeleteItems;
            uiHandler.sendMessage(msg);

            return deleteCount;
        }

        return 0;
    }

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_DELETE:
                    deleting = true;
                    showDeleteDialog();
                    break;
                case MSG_DELETE_PROGRESS:
                    updateDeleteDialog(msg.arg1, msg.arg2);
                    break;
                case MSG_DELETE_NEXT:
                    // msg.arg1 is the index of the next item to delete, and msg.obj is the list
                    // being deleted.
                    final List<Item> items = (List<Item>) msg.obj;
                    final int index = msg.arg1;
                    // The chain stops at the end of the list or as soon as deleting turns false
                    // through the dialog's cancel or dismiss. For 3 items it shows 1/3, 2/3 and
                    // 3/3, and then index 3 sends DONE.
                    if (index < items.size() && deleting) {
                        final Message msgDelete = new Message();
                        msgDelete.what = MSG_DELETE_PROGRESS;
                        msgDelete.arg1 = index + 1;
                        msgDelete.arg2 = items.size();
                        // The progress text for this item is queued now, but it is handled only
                        // after this step returns.
                        uiHandler.sendMessage(msgDelete);

                        final Item item = items.get(index);
                        boolean result = BitmapLoader.deletePhoto(getActivity(), item);
                        // Only a successful delete removes the item from the grid's list; failed
                        // items stay visible.
                        if (result) mediaItems.remove(item);

                        final Message msgNext = new Message();
                        msgNext.what = MSG_DELETE_NEXT;
                        msgNext.obj = items;
                        msgNext.arg1 = index + 1;
                        // The 100 ms gap between steps lets queued messages, such as the progress
                        // text, be handled before the next delete.
                        uiHandler.sendMessageDelayed(msgNext, 100);
                    } else {
                        // The 1200 ms wait keeps the final count on screen before the dialog
                        // closes or the reload starts.
                        uiHandler.sendEmptyMessageDelayed(MSG_DELETE_DONE, 1200);
                    }
                    break;
                case MSG_DELETE_DONE:
                    deleting = false;
                    // This clears checkedItems, and that is the same list the chain just walked,
                    // so it must only happen once the chain has finished.
                    resetMultipleMode();
                    // A fragment that has left its activity has nothing to show or reload.
                    if (getActivity() == null) break;
                    // If every photo was removed, the dialog is closed here and onBack returns to
                    // the album grid, since multi-select mode is already off. Otherwise the dialog
                    // stays open until onAlbumMediaLoad closes it after the reload.
                    if (mediaItems.size() == 0) {
                        if (deleteDialog != null) {
                            deleteDialog.dismiss();
                            deleteDialog = null;
                        }
                        onBack();
                    } else {
                        ((GalleryMain2Activity) getActivity()).reLoadData();
                    }
                    break;
                case MSG_ENCODE_PROGRESS:
                    encoding = true;
                    int finishIndex = msg.arg1;
                    int total = msg.arg2;
                    if (finishIndex <= total && encodeProgressDialog != null && encodeProgressDialog.isShowing()) {
                        // The float factor avoids integer division. Because the timer sends arg1
                        // values starting at 0, 4 items show 0, 25, 50 and 75, and ENCODE_DONE
                        // then sets 100.
                        encodeProgressDialog.updateProgress((int) (100 * finishIndex * 1.f / total));
                        encodeProgressDialog.updateProgressText(getString(R.string.picture_encode), "(" + finishIndex + "/" + total + ")");
                    }
                    break;
                case MSG_ENCODE_DONE:
                    // Completion here follows the timer thread in showEncodeProgress, not the
                    // vault result delivered to encodeFinished.
                    encoding = false;
                    if (encodeProgressDialog != null) {
                        encodeProgressDialog.updateProgress(100);
                        encodeProgressDialog.setComplete(true, R.string.picture_encode_success);
                    }
                    break;
            }
        }
    };
    /**
     * Set to true by the first encode progress message and back to false at ENCODE_DONE; while it
     * is true, showEncodeProgress only shows the dialog again.
     */
    private boolean encoding = false;

    /**
     * Deletes each file through MediaFileUtils and logs each result. It then drops all of them
     * from the media list whatever the result, and asks the activity, while the fragment is still
     * in it, to reload.
     */
    public void deletePhotos(List<Item> items) {
        // Called by encodeFinished with the items whose encoded copies were reported, so their
        // originals are removed here.
        for (Item item : items) {
            Log.d("jdoe", "deletePhoto: " + MediaFileUtils.deleteImage(getActivity(), item));
        }
        mediaItems.removeAll(items);
        resetMultipleMode();
        if (getActivity() != null) {
            ((GalleryMain2Activity) getActivity()).reLoadData();
        }
    }

    /**
     * The message is first formatted with an empty count; updateDeleteDialog later fills it in as
     * each item is deleted.
     */
    public void showDeleteDialog() {
        deleteDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.multiple_photo_delete_dialog_title)
                .setMessage(getActivity().getString(R.string.multiple_photo_delete_dialog_message, ""))
                .setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                    // Cancelling clears deleting, so the next MSG_DELETE_NEXT takes the stop
                    // branch and schedules DONE.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleting = false;
                        resetMultipleMode();
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Any dismissal, including the one in onAlbumMediaLoad, also stops the delete
                    // chain.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        deleting = false;
                    }
                })
                .create();
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Every key is consumed, including back, so the dialog can only be closed by its
                // button or by code.
                return true;
            }
        });
        deleteDialog.show();
    }

    /**
     * Reaches the dialog's standard android.R.id.message view, so it only works after
     * showDeleteDialog has shown the dialog.
     */
    public void updateDeleteDialog(int index, int len) {
        if (deleteDialog != null) {
            ((TextView) deleteDialog.findViewById(android.R.id.message)).setText(getActivity().getString(R.string.multiple_photo_delete_dialog_message, index + "/" + len));
        }
    }

    /**
     * Read by the delete chain to decide whether to go on; it is cleared by cancel, by dismiss and
     * at DONE.
     */
    public boolean deleting = false;

    /**
     * Shares exactly one selected item through EditResultActivity in share-only mode. Any other
     * selection count only shows a toast.
     */
    public void shareOneImage() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (checkedItems == null || checkedItems.size() != 1) {
            Toast.makeText(getActivity(), "請選擇單張圖片分享", Toast.LENGTH_SHORT).show();
            return;
        }
        Item item = checkedItems.get(0);
        if (SelectionChecker.assertAddSelection(getActivity(), item)) {
            Uri uri = item.getContentUri();
            // The content URI is resolved to a file path and passed on as a file URI.
            String path = PathResolver.getPath(getActivity(), uri);
            Uri uriPath = Uri.fromFile(new File(path));
            Intent intent = new Intent(getActivity(), EditResultActivity.class);
            intent.putExtra("image_uri", uriPath);
            intent.putExtra("from", "_from_folder_detail");
            intent.putExtra("start_type", EditResultActivity.StartType.OnlyShareResult);
            startActivity(intent);
        }
    }

    /**
     * Same single-item check and URI conversion as shareOneImage, but the image goes to
     * BeautyActivity, and a wrong selection count returns without a message.
     */
    public void editOneImage() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (checkedItems == null || checkedItems.size() != 1) {
            return;
        }
        Item item = checkedItems.get(0);
        if (SelectionChecker.assertAddSelection(getActivity(), item)) {
            Uri uri = item.getContentUri();
            String path = PathResolver.getPath(getActivity(), uri);
            Uri uriPath = Uri.fromFile(new File(path));
            Intent intent = new Intent(getActivity(), BeautyActivity.class);
            intent.putExtra("from", "gallery_folder_detail");
            intent.putExtra("beauty_input_uri", uriPath);
            startActivity(intent);
        }
    }

    /**
     * The no-picture placeholder opens the camera. A first-launch event is logged in addition to
     * the normal one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_no_picture:
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                intent.putExtra("from", "cameraBtn");
                getActivity().startActivity(intent);
                if (AnalyticsUtils.isFirstLaunch(getActivity())) {
                    AnalyticsUtils.logEvent(getActivity(), "相册-相机-first");
                }
                AnalyticsUtils.logEvent(getActivity(), "相册-相机");
                break;
        }
    }

    /**
     * Sends the selected items to the vault and returns how many were sent. For example, with 5
     * checked and 2 rejected by SelectionChecker, 3 file URIs are sent, 3 is returned, and
     * checkedItems keeps only those 3.
     */
    public int encodeImages() {
        int encodeCount = 0;
        if (checkedItems != null) {
            List<Item> removeItems = new ArrayList<>();
            List<Uri> uris = new ArrayList<>();
            for (int i = 0; i < checkedItems.size(); i++) {
                // Rejected items are collected and unchecked in the grid, but they stay in
                // checkedItems until after the loop so that the indexes do not shift.
                if (!SelectionChecker.assertAddSelection(getActivity(), checkedItems.get(i), true)) {
                    removeItems.add(checkedItems.get(i));
                    int position = mediaItems.indexOf(checkedItems.get(i));
                    if (position >= 0) {
                        cancelPhotoSelectForLoop(null, position);
                    }
                } else {
                    uris.add(MediaFileUtils.contentUri2FileUri(getContext(), checkedItems.get(i).getContentUri()));
                }
            }
            // After this, checkedItems holds only the accepted items, which encodeFinished later
            // matches against the vault result.
            checkedItems.removeAll(removeItems);
            if (uris.size() > 0) {
                showEncodeProgress();
                // The progress dialog is shown only when there is something to encode, and this
                // fragment is registered to receive encodeFinished.
                VaultDataManager.getInstance().registerVaultCallback(this).itemsToPrivacy(uris, 1);
            }
            encodeCount = uris.size();
        }
        return encodeCount;
    }

    /**
     * Shows encode progress that is paced by a timer thread, not by the vault's own work. While an
     * encode is marked as running, the existing dialog is only shown again.
     */
    private void showEncodeProgress() {
        if (encoding) {
            if (encodeProgressDialog != null) {
                if (!encodeProgressDialog.isShowing()) {
                    encodeProgressDialog.show();
                }
            }
        } else {
            if (encodeProgressDialog == null) {
                encodeProgressDialog = new ProgressDialogView.ProgressDialogBuilder(getActivity())
                        .setMax(100)
                        .setListener(new ProgressDialogView.CancelListener() {
                            @Override
                            public void cancelClicked() {
                                // Cancel only closes the dialog; the timer thread and the vault
                                // encode keep running.
                                encodeProgressDialog.dismiss();
                            }
                        })
                        .build();
                encodeProgressDialog.setCanceledOnTouchOutside(false);
            } else {
                encodeProgressDialog.updateProgress(0);
            }
            encodeProgressDialog.show();
            encodeProgressDialog.setComplete(false);
            encodeProgressDialog.updateProgress(0);
            encodeProgressDialog.updateProgressText(getString(R.string.picture_encode));


            // Runs off the main thread and posts one progress message per checked item, followed
            // by ENCODE_DONE, all through uiHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < checkedItems.size(); i++) {
                        Message message = new Message();
                        message.what = MSG_ENCODE_PROGRESS;
                        message.arg1 = i;
                        message.arg2 = checkedItems.size();
                        try {
                            // Larger selections move faster per item: 2 items take 1000 ms each, 2
                            // s in total, while 5 items take 500 ms each, 2.5 s in total.
                            if (checkedItems.size() > 2) {
                                Thread.sleep(500);
                            } else {
                                Thread.sleep(1000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        uiHandler.sendMessage(message);
                    }
                    uiHandler.sendEmptyMessage(MSG_ENCODE_DONE);
                }
            }).start();
        }

    }

    /**
     * Called by VaultDataManager with the file URIs it encoded. Checked items whose file path
     * matches one of them are deleted as originals after a short delay.
     */
    @Override
    public void encodeFinished(List<Uri> uris) {
        // 找出已加密的图片，稍后删除原图
        List<Item> encoded = new ArrayList<>(checkedItems);
        List<Item> remove = new ArrayList<>();
        // Each item's content URI is turned into a file URI and compared to every returned URI by
        // path. A matched item is added once for each URI whose path it shares.
        for (Item encodeItem : encoded) {
            for (Uri encodePath : uris) {
                Uri fileUri = MediaFileUtils.contentUri2FileUri(getActivity(), encodeItem.uri);
                if (fileUri != null) {
                    if (fileUri.getPath().equals(encodePath.getPath())) {
                        remove.add(encodeItem);
                    }
                }
            }
        }
        Log.d("jdoe17", "encodeSuccess:" + uris.size() + "; " + remove.size());
        // Posting through uiHandler runs deletePhotos on the handler's thread, one second after
        // this callback.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deletePhotos(remove);
            }
        }, 1000);
    }
}
