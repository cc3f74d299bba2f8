/*
 * Shows a grid of albums and, once an album is tapped, a grid of that album's media. Selection and
 * bulk actions run on top of the media grid. onAlbumClick starts AlbumMediaLoader, and its
 * onAlbumMediaLoad callback turns the cursor into mediaItems via buildItems, feeds mediaAdapter
 * and flips the visible grid with switchRecyclerView. A long press sets multipleMode and fills
 * checkedItems, and the delete, share, edit and vault actions all read that one list. Deletion
 * runs as a chain of handler messages on the handler's thread, gated by the deleting flag. The
 * vault action shows a timed progress dialog, and encodeFinished deletes the originals it matches.
 * The host activity is cast to GalleryMainActivity and MenuUpdater throughout.
 */
package com.ralderex.app.album.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.ralderex.app.album.ui.adapter.AlbumListAdapter;
import com.ralderex.app.album.ui.adapter.AlbumMediaAdapter;
import com.ralderex.app.album.activity.MediaPreviewActivity;
import com.ralderex.app.album.vault.VaultDataManager;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.utils.MediaFileUtils;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.camera.activity.SimpleCameraActivity;
import com.ralderex.app.common.views.ProgressDialogView;
import com.ralderex.app.grid.activity.GridActivity;
import com.ralderex.app.magic.activity.MagicLocalActivity;
import com.ralderex.app.main.activity.EditResultActivity;
import com.ralderex.app.main.activity.EditShareActivity;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.main.utils.BitmapLoader;
import com.ralderex.app.market.activity.EffectPIPActivity;
import com.ralderex.app.matisse.internal.loader.AlbumMediaLoader;
import com.ralderex.app.matisse.internal.utils.PathResolver;
import com.ralderex.app.matisse.internal.utils.SelectionChecker;
import com.ralderex.app.matisse.internal.entity.Album;
import com.ralderex.app.matisse.internal.entity.Item;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click, album-click, media-item and vault-encode listener, and as the loader
 * callback, so every user action and async result for this screen comes back to this one instance.
 */
public class OtherAlbumMediaFragment extends AlbumBaseFragment implements View.OnClickListener, AlbumListAdapter.OnMediaClickListener, AlbumMediaAdapter.MediaItemListener, VaultDataManager.EncodeListener,
        AlbumMediaLoader.AlbumMediaCallbacks {
    /**
     * Only one of the two grids is meant to be visible at a time; switchRecyclerView flips them
     * and onBack decides from mediaRecycler's visibility which grid is showing.
     */
    private RecyclerView albumRecycler, mediaRecycler;
    private AlbumListAdapter albumAdapter;
    private AlbumMediaAdapter mediaAdapter;
    private RelativeLayout noPictureView;
    private View rootView;
    /**
     * Set by a long press and cleared only by resetMultipleMode; while true, a tap toggles
     * selection instead of opening or returning the picture.
     */
    private boolean multipleMode;
    /**
     * Rows of the current album, including date and capture rows; once created it is cleared and
     * refilled in place by onAlbumMediaLoad, and positions reported by mediaAdapter are used as
     * indexes into it.
     */
    private List<Item> mediaItems;
    /**
     * Non-null only while a delete dialog exists; set to null whenever the fragment dismisses it
     * itself.
     */
    private AlertDialog deleteDialog;
    private ProgressDialogView encodeProgressDialog;

    /**
     * Message codes for the delete chain (0x10 to 0x13) and for the encode progress dialog (0x14
     * and 0x15), all handled by the handler below.
     */
    private final int MSG_SHOW_DELETE_DIALOG = 0x10;
    private final int MSG_UPDATE_DELETE_DIALOG = 0x11;
    private final int MSG_DELETE_NEXT = 0x12;
    private final int MSG_DELETE_FINISH = 0x13;
    private final int MSG_ENCODE_PROGRESS = 0x14;
    private final int MSG_ENCODE_FINISH = 0x15;

    /**
     * True from MSG_SHOW_DELETE_DIALOG until the chain finishes, the dialog's Cancel is pressed or
     * the dialog is dismissed; MSG_DELETE_NEXT stops deleting as soon as it reads false.
     */
    public boolean deleting = false;

    /**
     * Built on the thread that creates the fragment, so every case below, including the progress
     * messages sent from the encode thread, runs on that thread's looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Each delete step re-posts the next one instead of looping, so the looper can process
            // the dialog text update between deletions.
            switch (msg.what) {
                case MSG_SHOW_DELETE_DIALOG:
                    deleting = true;
                    showDeleteDialog();
                    break;
                case MSG_UPDATE_DELETE_DIALOG:
                    updateDeleteDialog(msg.arg1, msg.arg2);
                    break;
                case MSG_DELETE_NEXT:
                    // This is the checkedItems list itself, not a copy. If resetMultipleMode
                    // clears it mid-run, items.size() drops to 0 and the next step finishes.
                    List<Item> items = (List<Item>) msg.obj;
                    // arg1 is the index into the checked list for this step; the chain starts at 0
                    // from deleteCheckedPhotos.
                    int index = msg.arg1;
                    // Stops after the last item or once deleting has been cleared by Cancel or
                    // dismissal; for 3 checked items, steps with indexes 0, 1 and 2 delete, and
                    // index 3 goes to the finish branch.
                    if (index < items.size() && deleting) {
                        // Shows the 1-based position, so the step with index 0 of 5 items shows
                        // "1/5".
                        Message message = new Message();
                        message.what = MSG_UPDATE_DELETE_DIALOG;
                        message.arg1 = index + 1;
                        message.arg2 = items.size();
                        handler.sendMessage(message);

                        Item item = items.get(index);

                        // An item leaves mediaItems only when its deletion reports success, so a
                        // failed delete stays in the list and keeps the finish step from treating
                        // the album as empty.
                        if (BitmapLoader.deletePhoto(getActivity(), item)) {
                            mediaItems.remove(item);
                        }
                        Message nextMessage = new Message();
                        nextMessage.what = MSG_DELETE_NEXT;
                        nextMessage.obj = items;
                        nextMessage.arg1 = index + 1;
                        // Spaces deletions 100 ms apart and hands the same list object on to the
                        // next step.
                        handler.sendMessageDelayed(nextMessage, 100);
                    } else {
                        // Finishes after 1200 ms, which leaves the last count on screen for that
                        // time before the dialog goes.
                        handler.sendEmptyMessageDelayed(MSG_DELETE_FINISH, 1200);
                    }
                    break;
                // On an empty album the dialog is dismissed here and onBack returns to the album
                // grid; otherwise the dialog stays up until onAlbumMediaLoad dismisses it on the
                // next load.
                case MSG_DELETE_FINISH:
                    deleting = false;
                    resetMultipleMode();
                    if (mediaItems.size() == 0) {
                        if (deleteDialog != null) {
                            deleteDialog.dismiss();
                            deleteDialog = null;
                        }
                        // resetMultipleMode has just cleared multipleMode, so onBack takes its
                        // switch-to-albums branch when the media grid is showing.
                        onBack();
                    } else {
                        ((GalleryMainActivity) getActivity()).reLoadData();
                    }
                    break;
                // Setting encoding here makes a repeated showEncodeProgress only re-show the
                // dialog instead of starting a second progress thread.
                case MSG_ENCODE_PROGRESS:
                    encoding = true;
                    // arg1 counts from 0, so with 4 items the messages show 0%, 25%, 50% and 75%,
                    // with texts (0/4) to (3/4); the finish message then sets 100%.
                    int progress = msg.arg1;
                    int total = msg.arg2;
                    if (progress <= total) {
                        // isAdded guards getString, which throws when the fragment is no longer
                        // attached; the text is also skipped while the dialog is hidden after
                        // Cancel.
                        if (encodeProgressDialog != null && encodeProgressDialog.isShowing() && isAdded()) {
                            encodeProgressDialog.updateProgress((int) (progress * 100 * 1.0F / total));
                            encodeProgressDialog.updateProgressText(getString(R.string.picture_encode), "(" + progress + "/" + total + ")");
                        }
                    }
                    break;
                // Marks the dialog complete with the success text whether or not it is currently
                // showing.
                case MSG_ENCODE_FINISH:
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
     * The album grid has 3 columns; the media grid is fixed at 4.
     */
    private static final int ALBUM_SPAN_COUNT = 3;
    /**
     * Created on the first album tap and reused for every later album and reload.
     */
    private AlbumMediaLoader mediaLoader = null;
    /**
     * Selected items in the order they were checked; the delete chain works through this same list
     * object, so clearing it stops the chain.
     */
    private List<Item> checkedItems = new ArrayList<>();
    /**
     * Last album tapped; supplies the toolbar title, the preview extras and the album that setData
     * reloads.
     */
    private Album currentAlbum = null;

    /**
     * Sets the inherited from and itemFrom fields directly on the new instance.
     */
    public static OtherAlbumMediaFragment newInstance(int from, int itemFrom) {
        OtherAlbumMediaFragment fragment = new OtherAlbumMediaFragment();
        fragment.from = from;
        fragment.itemFrom = itemFrom;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_other_album_media, container, false);
    }

    /**
     * rootView is kept so switchRecyclerView can build either grid later if its field is still
     * null.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.rootView = view;
        initAlbumAndMediaViews(view);
    }

    /**
     * Regroups the loader cursor with AnalyticsUtils.groupItems and keeps date rows, capture rows
     * and rows that have both a MIME type and a content Uri; other rows are dropped, and a null or
     * closed grouped cursor yields an empty list.
     */
    private List<Item> buildItems(Cursor cursor) {
        List<Item> items = new ArrayList<>();
        MatrixCursor groupedCursor = AnalyticsUtils.groupItems(cursor, false);
        if (null != groupedCursor && !groupedCursor.isClosed()) {
            while (groupedCursor.moveToNext()) {
                Item item = Item.valueOf(groupedCursor);
                if (item.isDate() || item.isCapture() || (item.mimeType != null && item.getContentUri() != null)) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Builds both grids and the empty-album placeholder in one pass, doing the same setup that
     * initAlbumView and initMediaView do separately.
     */
    private void initAlbumAndMediaViews(View view) {
        noPictureView = (RelativeLayout) view.findViewById(R.id.rl_no_picture);
        noPictureView.setOnClickListener(this);

        // A 2 dp offset on every side of each cell plus 2 dp of recycler padding gives 4 dp
        // between neighbouring cells and 4 dp at the outer edges, so all gaps match.
        final int albumPadding = ScreenUtils.dpToPx(getActivity(), 2);
        albumRecycler = (RecyclerView) view.findViewById(R.id.rv_albums);
        albumRecycler.setLayoutManager(new GridLayoutManager(getActivity(), ALBUM_SPAN_COUNT));
        RecyclerView.ItemDecoration albumDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(albumPadding, albumPadding, albumPadding, albumPadding);
            }

            // Calls only the superclass, so the decoration adds spacing but draws nothing.
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }
        };
        albumRecycler.addItemDecoration(albumDecoration);
        albumRecycler.setPadding(albumPadding, albumPadding, albumPadding, albumPadding);
        albumAdapter = new AlbumListAdapter(getActivity(), albumRecycler);
        albumAdapter.registerOnMediaClickListener(this);
        albumRecycler.setAdapter(albumAdapter);

        final int mediaPadding = ScreenUtils.dpToPx(getActivity(), 2);
        mediaRecycler = (RecyclerView) view.findViewById(R.id.rv_media);
        mediaAdapter = new AlbumMediaAdapter(getContext(), mediaRecycler);
        mediaAdapter.registerItemClickListener(this);
        // The media grid has 4 columns; the span lookup below decides which rows fill all of them.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 3 or 4 take the full width of 4 spans; every other type takes
                // a single cell, four to a row.
                return mediaAdapter.getItemViewType(position) == 3 || mediaAdapter.getItemViewType(position) == 4 ? 4 : 1;
            }
        };
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        mediaRecycler.setLayoutManager(layoutManager);

        RecyclerView.ItemDecoration mediaDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(mediaPadding, mediaPadding, mediaPadding, mediaPadding);
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }
        };
        mediaRecycler.addItemDecoration(mediaDecoration);
        mediaRecycler.setPadding(mediaPadding, mediaPadding, mediaPadding, mediaPadding);
        mediaRecycler.setAdapter(mediaAdapter);

        // Fills the album grid from the host's cached list; when that is null the grid stays empty
        // until setData is called.
        List<Album> albums = ((GalleryMainActivity) getActivity()).getAlbums();
        if (albums != null) {
            albumAdapter.setData(albums);
        }
    }

    /**
     * Rebuilds only the album grid; switchRecyclerView calls it when albumRecycler is still null.
     */
    private void initAlbumView(View view) {
        final int albumPadding = ScreenUtils.dpToPx(getActivity(), 2);
        albumRecycler = (RecyclerView) view.findViewById(R.id.rv_albums);
        albumRecycler.setLayoutManager(new GridLayoutManager(getActivity(), ALBUM_SPAN_COUNT));
        RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(albumPadding, albumPadding, albumPadding, albumPadding);
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }
        };
        albumRecycler.addItemDecoration(decoration);
        albumRecycler.setPadding(albumPadding, albumPadding, albumPadding, albumPadding);
        albumAdapter = new AlbumListAdapter(getActivity(), albumRecycler);
        albumAdapter.registerOnMediaClickListener(this);
        albumRecycler.setAdapter(albumAdapter);

        List<Album> albums = ((GalleryMainActivity) getActivity()).getAlbums();
        if (albums != null) {
            albumAdapter.setData(albums);
        }
    }

    /**
     * Rebuilds only the media grid with the same 4-column spans and 2 dp spacing;
     * switchRecyclerView calls it when mediaRecycler is still null.
     */
    private void initMediaView(View view) {
        final int mediaPadding = ScreenUtils.dpToPx(getActivity(), 2);
        mediaRecycler = (RecyclerView) view.findViewById(R.id.rv_media);
        mediaAdapter = new AlbumMediaAdapter(getContext(), mediaRecycler);
        mediaAdapter.registerItemClickListener(this);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mediaAdapter.getItemViewType(position) == 3 || mediaAdapter.getItemViewType(position) == 4 ? 4 : 1;
            }
        };
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        mediaRecycler.setLayoutManager(layoutManager);

        RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(mediaPadding, mediaPadding, mediaPadding, mediaPadding);
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }
        };
        mediaRecycler.addItemDecoration(decoration);
        mediaRecycler.setPadding(mediaPadding, mediaPadding, mediaPadding, mediaPadding);
        mediaRecycler.setAdapter(mediaAdapter);
    }

    /**
     * currentAlbum is assigned before restartLoad because onAlbumMediaLoad reads its display name
     * for the toolbar title.
     */
    @Override
    public void onAlbumClick(Album album, Item item, int position) {
        if (mediaLoader == null) {
            mediaLoader = new AlbumMediaLoader();
            mediaLoader.onCreate(getActivity(), this);
        }
        currentAlbum = album;
        mediaLoader.restartLoad(currentAlbum, false);
    }

    /**
     * A dialog left over from the delete chain is dismissed first, since a finished deletion that
     * leaves items ends in a reload that arrives here.
     */
    @Override
    public void onAlbumMediaLoad(Cursor cursor) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        List<Item> items = buildItems(cursor);
        // mediaItems is cleared and refilled rather than replaced, so the list object already
        // handed to mediaAdapter stays the same.
        if (mediaItems != null)
            mediaItems.clear();
        else
            mediaItems = new ArrayList<>();

        mediaItems.addAll(items);
        // An album with no kept rows sends the user back to the album grid with the generic title;
        // otherwise the media grid opens titled with the album's name.
        if (mediaItems.size() == 0) {
            mediaAdapter.setData(mediaItems);
            mediaAdapter.notifyDataSetChanged();
            switchRecyclerView(true);
            ((GalleryMainActivity) getActivity()).updateToolbarTitle(R.string.gallery_main_other_album);
        } else {
            mediaAdapter.setData(mediaItems);
            mediaAdapter.notifyDataSetChanged();
            switchRecyclerView(false);
            ((GalleryMainActivity) getActivity()).updateToolbarTitle(currentAlbum.getDisplayName(getActivity()));
        }
    }

    @Override
    public void onAlbumMediaReset() {

    }

    /**
     * Creates a missing grid from rootView and returns without changes if the view is not built
     * yet; each branch acts only when the other grid is the visible one.
     */
    public void switchRecyclerView(boolean switchToAlbum) {
        if (albumRecycler == null) {
            if (rootView == null)
                return;
            initAlbumView(rootView);
        }
        if (mediaRecycler == null) {
            if (rootView == null)
                return;
            initMediaView(rootView);
        }
        if (switchToAlbum) {
            if (mediaRecycler != null && mediaRecycler.getVisibility() == View.VISIBLE) {
                mediaRecycler.setVisibility(View.GONE);
                albumRecycler.setVisibility(View.VISIBLE);
            }
        } else {
            // Moving to the media grid happens only while the album grid is showing, so a second
            // call in a row changes nothing.
            if (mediaRecycler != null && albumRecycler.getVisibility() == View.VISIBLE) {
                albumRecycler.setVisibility(View.GONE);
                mediaRecycler.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true when it used the back press: with the media grid up, the first press leaves
     * multiple selection and the next returns to albums, so two presses are needed from selection
     * mode. Returns false on the album grid so the caller handles it.
     */
    public boolean onBack() {
        if (mediaRecycler != null && mediaRecycler.getVisibility() == View.VISIBLE) {
            if (multipleMode) {
                resetMultipleMode();
            } else {
                switchRecyclerView(true);
                ((GalleryMainActivity) getActivity()).updateToolbarTitle(R.string.gallery_main_other_album);
            }
            return true;
        }
        return false;
    }

    /**
     * The host activity must implement this, because resetMultipleMode and updateTitleAndMenu cast
     * it and would otherwise throw ClassCastException.
     */
    public interface MenuUpdater {
        public void updateMenu(int from);
    }

    /**
     * Selection state is cleared only when multiple mode was on, but the title and menu are
     * refreshed on every call while the fragment is attached.
     */
    public void resetMultipleMode() {
        if (multipleMode) {
            multipleMode = false;
            if (checkedItems != null) {
                checkedItems.clear();
            }
            if (mediaItems != null) {
                for (Item item : mediaItems) {
                    item.checked = false;
                }
            }
            if (mediaAdapter != null)
                mediaAdapter.notifyDataSetChanged();
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Falls back to the generic title when no album has been opened or the album gives no
            // display name.
            if (currentAlbum == null || currentAlbum.getDisplayName(getActivity()) == null) {
                ((GalleryMainActivity) activity).updateToolbarTitle(R.string.gallery_main_other_album);
            } else {
                ((GalleryMainActivity) activity).updateToolbarTitle(currentAlbum.getDisplayName(getActivity()));
            }
            ((OtherAlbumMediaFragment.MenuUpdater) activity).updateMenu(2);
        }
    }

    /**
     * Titles the toolbar as selected over selectable, so 3 checked in an album of 20 rows with 2
     * date rows and 1 capture row shows "3/17".
     */
    private void updateTitleAndMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            int itemCount = mediaItems.size();//相片数
            int selectCount = checkedItems.size();
            itemCount = countSelectableItems();
            String countTxt = selectCount + "/" + itemCount;
            if (getMultipleMode()) {
            }
            ((GalleryMainActivity) activity).updateToolbarTitle(countTxt);
            ((OtherAlbumMediaFragment.MenuUpdater) activity).updateMenu(2);
        }
    }

    /**
     * Counts rows that are not ad, capture or date rows; an empty list gives 0.
     */
    private int countSelectableItems() {
        int itemCount = 0;//相片数
        if (mediaItems.size() != 0) {
            for (Item item : mediaItems) {
                if (item.isAD() || item.isCapture() || item.isDate()) {

                } else {
                    itemCount++;
                }
            }
        }
        return itemCount;
    }

    /**
     * Returns 0 rather than failing when there is no list.
     */
    public int getCheckedPhotoNumber() {
        return checkedItems != null ? checkedItems.size() : 0;
    }

    /**
     * True from the first encode progress message until MSG_ENCODE_FINISH; read by
     * showEncodeProgress to decide whether to start a new run.
     */
    private boolean encoding = false;

    /**
     * Builds the progress dialog on first use and resets it on later runs, then starts a thread
     * that sends one progress message per checked item and a finish message.
     */
    private void showEncodeProgress() {
        if (encoding) {
            if (encodeProgressDialog != null && !encodeProgressDialog.isShowing()) {
                encodeProgressDialog.show();
            }
        } else {
            if (encodeProgressDialog == null) {
                // Cancel only dismisses the dialog; the thread keeps sending messages, and the
                // progress case skips updates while the dialog is hidden.
                encodeProgressDialog = new ProgressDialogView.ProgressDialogBuilder(getActivity()).setMax(100).setListener(new ProgressDialogView.CancelListener() {
                    @Override
                    public void cancelClicked() {
                        encodeProgressDialog.dismiss();
                    }
                }).build();
                encodeProgressDialog.setCanceledOnTouchOutside(false);
            } else {
                encodeProgressDialog.updateProgress(0);
            }
            encodeProgressDialog.show();
            encodeProgressDialog.setComplete(false);
            encodeProgressDialog.updateProgress(0);
            encodeProgressDialog.updateProgressText(getString(R.string.picture_encode));

            // The count is read once on the calling thread, after encodeImages has removed the
            // rejected items, so the thread never touches checkedItems.
            final int total = checkedItems.size();
            // Progress follows this timer, not VaultDataManager: 500 ms per item above two items,
            // 1000 ms otherwise, so 4 items take about 2 s and 2 items also about 2 s.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < total; i++) {
                        Message msg = new Message();
                        msg.what = MSG_ENCODE_PROGRESS;
                        msg.arg1 = i;
                        msg.arg2 = total;
                        try {
                            if (total>2) {
                                Thread.sleep(500);
                            }else{
                                Thread.sleep(1000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.sendMessage(msg);
                    }
                    handler.sendEmptyMessage(MSG_ENCODE_FINISH);
                }
            }).start();
        }
    }

    /**
     * A missing path or file only shows a toast, in either mode; otherwise the host's getmFrom
     * value chooses between returning the picture, adding it to a grid, or opening a preview, and
     * in multiple mode the tap toggles selection.
     */
    @Override
    public void onItemClick(View view, Item item, int position) {
        if (item.path == null) {
            Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(item.path);
            if (!file.exists()) {
                Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
            } else {
                if (!this.multipleMode) {
                    GalleryMainActivity activity = (GalleryMainActivity) getActivity();
                    if (activity != null) {
                        // For the Beauty, MagicLocal, SimpleCamera and EffectPIP callers, a
                        // picture that passes SelectionChecker is returned as a file-scheme Uri
                        // built from item.path, and the host finishes with RESULT_OK.
                        if (BeautyActivity.class.getSimpleName().equals(activity.getmFrom())) {
                            boolean isValid = SelectionChecker.assertAddSelection(getActivity(), item);
                            if (isValid) {
                                Intent result = new Intent();
                                result.setData(new Uri.Builder().scheme("file").path(item.path).build());
                                activity.setResult(Activity.RESULT_OK, result);
                                activity.finish();
                            }
                        } else if (MagicLocalActivity.class.getSimpleName().equals(activity.getmFrom())||SimpleCameraActivity.class.getSimpleName().equals(activity.getmFrom())) {
                            boolean isValid = SelectionChecker.assertAddSelection(getActivity(), item);
                            if (isValid) {
                                Intent result = new Intent();
                                result.setData(new Uri.Builder().scheme("file").path(item.path).build());
                                activity.setResult(Activity.RESULT_OK, result);
                                activity.finish();
                            }
                        } else if (EffectPIPActivity.class.getSimpleName().equals(activity.getmFrom())) {
                            boolean isValid = SelectionChecker.assertAddSelection(getActivity(), item);
                            if (isValid) {
                                Intent result = new Intent();
                                result.setData(new Uri.Builder().scheme("file").path(item.path).build());
                                activity.setResult(Activity.RESULT_OK, result);
                                activity.finish();
                            }
                        } else if (GridActivity.class.getSimpleName().equals(activity.getmFrom())) {
                            boolean isValid = SelectionChecker.assertAddSelection(getActivity(), item);
                            if (isValid) {
                                activity.updateGridSelect(Item.detachedCopy(item));
                            }
                        } else {
                            // Both branches open the same preview with the album, item and
                            // creation time; this one also forwards the cameraFROM marker when the
                            // launching intent carried it with that exact value.
                            if (activity.getIntent().hasExtra("cameraFROM")
                                    && "cameraFROM".equals(activity.getIntent().getStringExtra("cameraFROM"))) { //从拍照过来的
                                Intent intent = new Intent(getActivity(), MediaPreviewActivity.class);
                                intent.putExtra("extra_album", currentAlbum);
                                intent.putExtra("cameraFROM", "cameraFROM");
                                intent.putExtra("from", "_from_album");
                                intent.putExtra("extra_item", item);
                                intent.putExtra("createTimeMillis", activity.createTimeMillis);
                                startActivity(intent);

                                // The first-launch event is logged only on a first launch, and the
                                // plain event on every tap.
                                if (AnalyticsUtils.isFirstLaunch(getActivity()))
                                    AnalyticsUtils.logEvent(getActivity(), "相册图片列表-查看图片-first");
                                AnalyticsUtils.logEvent(getActivity(), "相册图片列表-查看图片");
                            } else {
                                Intent intent = new Intent(getActivity(), MediaPreviewActivity.class);
                                intent.putExtra("extra_album", currentAlbum);
                                intent.putExtra("extra_item", item);
                                intent.putExtra("from", "_from_album");
                                intent.putExtra("createTimeMillis", activity.createTimeMillis);
                                startActivity(intent);
                                if (AnalyticsUtils.isFirstLaunch(getActivity()))
                                    AnalyticsUtils.logEvent(getActivity(), "相册图片列表-查看图片-first");
                                AnalyticsUtils.logEvent(getActivity(), "相册图片列表-查看图片");
                            }
                        }
                    }
                } else {
                    // Membership is tested on mediaItems at the adapter's position, so that
                    // position has to index mediaItems directly.
                    if (checkedItems.contains(this.mediaItems.get(position))) {
                        cancelPhotoSelect(view, position);
                    } else {
                        checkOneImage(view, position);
                    }
                }
            }
        }
    }

    /**
     * Unchecks the row, redraws only that cell, drops it from the selection and then refreshes the
     * count in the title.
     */
    public void cancelPhotoSelect(View view, int position) {
        this.mediaItems.get(position).checked = false;
        this.mediaAdapter.notifyItemChanged(position);
        this.checkedItems.remove(this.mediaItems.get(position));
        this.updateTitleAndMenu();
    }

    /**
     * Unchecks and redraws the cell but leaves checkedItems alone, so encodeImages can call it
     * while walking checkedItems by index without skipping entries; that loop removes the items
     * afterwards.
     */
    public void cancelPhotoSelectForLoop(View view, int position) {
        this.mediaItems.get(position).checked = false;
        this.mediaAdapter.notifyItemChanged(position);
        this.updateTitleAndMenu();
    }

    /**
     * Does not check for duplicates itself; both callers test checkedItems.contains first, so each
     * item is added once.
     */
    public void checkOneImage(View view, int position) {
        this.mediaItems.get(position).checked = true;
        this.checkedItems.add(this.mediaItems.get(position));
        this.mediaAdapter.notifyItemChanged(position);
        this.updateTitleAndMenu();
    }

    /**
     * Items that SelectionChecker rejects are unchecked and dropped from the selection; the rest
     * are converted to file Uris and handed to the vault. For 5 checked with 2 rejected, 3 stay
     * selected, the dialog counts to 3 and 3 is returned; 0 means no dialog and no vault call.
     */
    public int encodeImages() {
        int count = 0;
        if (checkedItems != null) {
            List<Item> exceedItems = new ArrayList<Item>();
            final List<Uri> encodeUris = new ArrayList<>();
            for (int i = 0; i < checkedItems.size(); i++) {
                boolean isValid = SelectionChecker.assertAddSelection(getActivity(), checkedItems.get(i),true);
                if (!isValid) {
                    exceedItems.add(checkedItems.get(i));
                    // the media list position of this checked item
                    int position = mediaItems.indexOf(checkedItems.get(i));
                    // indexOf gives -1 when the checked item is no longer in the list, and then
                    // there is no cell to redraw.
                    if (position >= 0) {
                        cancelPhotoSelectForLoop(null, position);
                    }
                } else {
                    encodeUris.add(MediaFileUtils.contentUri2FileUri(getContext(), checkedItems.get(i).getContentUri()));
                }
            }
            // Done after the loop so the index-based walk above saw every original entry.
            checkedItems.removeAll(exceedItems);

            count = encodeUris.size();
            if (encodeUris.size() > 0) {
                // The dialog is started before the vault call and after the trim, so its thread
                // reads the reduced selection count.
                showEncodeProgress();
                // Registering this fragment makes VaultDataManager report back through
                // encodeFinished.
                VaultDataManager.getInstance().registerVaultCallback(this).itemsToPrivacy(encodeUris, 1);
            }
        }
        return count;
    }

    /**
     * Matches each selected item to the returned Uris by comparing the paths of their file Uris,
     * then deletes the matched originals one second later through handler, so deletePhotos runs on
     * the handler's thread.
     */
    @Override
    public void encodeFinished(final List<Uri> success) {
        // Works on a copy, so selection changes made while this loop runs cannot alter it.
        final List<Item> checked = new ArrayList<>(checkedItems);
        final List<Item> matched = new ArrayList<>();
        for (Item item : checked) {
            for (Uri uri : success) {
                Uri fileUri = MediaFileUtils.contentUri2FileUri(getActivity(), item.uri);
                if (fileUri != null && fileUri.getPath().equals(uri.getPath())) {
                    matched.add(item);
                }
            }
        }
        Log.d("mediatrace17", "encodeSuccess:" + success.size() + "; " + matched.size());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deletePhotos(matched);
            }
        }, 1000);
    }

    /**
     * Every item passed in is removed from mediaItems whatever its delete result, then the
     * selection is reset and the host is asked to reload.
     */
    public void deletePhotos(List<Item> deleteItems) {
        for (Item item : deleteItems) {
            boolean deleted = MediaFileUtils.deleteImage(getActivity(), item);
            Log.d("mediatrace", "deletePhoto: " + deleted);
        }
        mediaItems.removeAll(deleteItems);
        resetMultipleMode();
        ((GalleryMainActivity) getActivity()).reLoadData();
    }

    /**
     * Needs a GalleryMainActivity host and at least one checked item, else returns 0 and does
     * nothing; the count returned is the size at the start, not how many deletions succeed.
     */
    public int deleteCheckedPhotos() {
        FragmentActivity activity = getActivity();
        int deleteCount = 0;
        if (activity != null && activity instanceof GalleryMainActivity) {
            List<Item> checked = checkedItems;
            if (checked != null && checked.size() >= 1) {
                // Both messages go to the same handler in order, so the dialog exists and deleting
                // is true before the first MSG_DELETE_NEXT checks it.
                handler.sendEmptyMessage(MSG_SHOW_DELETE_DIALOG);

                Message msg = new Message();
                msg.what = MSG_DELETE_NEXT;
                msg.arg1 = 0;
                // The chain receives checkedItems itself, so Cancel's resetMultipleMode empties it
                // and the next step finishes.
                msg.obj = checked;
                handler.sendMessage(msg);
                deleteCount = checked.size();
            }
        }
        return deleteCount;
    }

    /**
     * Writes the progress into the dialog's standard message TextView and does nothing when no
     * dialog exists.
     */
    public void updateDeleteDialog(int deleteIndex, int total) {
        if (deleteDialog != null) {
            TextView textView = deleteDialog.findViewById(android.R.id.message);
            textView.setText(getActivity().getString(R.string.multiple_photo_delete_dialog_message, deleteIndex + "/" + total));
        }
    }

    /**
     * Cancel and any dismissal clear deleting, which ends the chain at its next step; Cancel also
     * resets the selection. The key listener consumes every key, Back included, and outside
     * touches are ignored, so only Cancel or the chain closes the dialog.
     */
    public void showDeleteDialog() {
        deleteDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.multiple_photo_delete_dialog_title)
                .setMessage(getActivity().getString(R.string.multiple_photo_delete_dialog_message, ""))
                .setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleting = false;
                        resetMultipleMode();
                        dialog.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        deleting = false;
                    }
                }).create();
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        deleteDialog.show();
    }

    public boolean getMultipleMode() {
        return multipleMode;
    }

    /**
     * Lets the media adapter release its ad resources when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mediaAdapter.releaseAdRes();
    }

    /**
     * Runs the same missing-file checks as a tap; when the host is picking a photo for one of the
     * five listed screens a long press does nothing, and otherwise it turns on multiple mode and
     * checks the item.
     */
    @Override
    public void onItemLongClick(View view, Item item, int position) {
        if (item.path == null) {
            Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(item.path);
            if (!file.exists()) {
                Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
            } else {
                GalleryMainActivity activity = (GalleryMainActivity) getActivity();
                if (activity != null
                        && (BeautyActivity.class.getSimpleName().equals(activity.getmFrom())
                        || MagicLocalActivity.class.getSimpleName().equals(activity.getmFrom())
                        || SimpleCameraActivity.class.getSimpleName().equals(activity.getmFrom())
                        || EffectPIPActivity.class.getSimpleName().equals(activity.getmFrom())
                        || GridActivity.class.getSimpleName().equals(activity.getmFrom()))) {
                    // picking a photo for another screen: no multiple selection
                } else {
                    // Multiple mode is set even when the pressed item is already checked; the
                    // check and the analytics events happen only for an unchecked item.
                    this.multipleMode = true;
                    if (!checkedItems.contains(this.mediaItems.get(position))) {
                        checkOneImage(view, position);
                        if (AnalyticsUtils.isFirstLaunch(getActivity()))
                            AnalyticsUtils.logEvent(getActivity(), "相册图片列表-选中图片-first");
                        AnalyticsUtils.logEvent(getActivity(), "相册图片列表-选中图片");
                    }
                }
            }
        }
    }

    /**
     * Does nothing before the album grid exists. One album is shown only when its cover path is
     * not empty, else the placeholder shows and the adapter keeps its old data; more than one
     * album is always shown; an empty list shows the placeholder.
     */
    public void setData(List<Album> data) {
        if (albumAdapter != null) {
            if (data.size() == 1) {
                Album album = data.get(0);
                if (album != null && !album.getCoverPath().equals("")) {
                    albumAdapter.setData(data);
                    albumAdapter.notifyDataSetChanged();
                    noPictureView.setVisibility(View.GONE);
                } else {
                    noPictureView.setVisibility(View.VISIBLE);
                }
            } else if (data.size() > 1) {
                albumAdapter.setData(data);
                albumAdapter.notifyDataSetChanged();
                noPictureView.setVisibility(View.GONE);
            } else {
                noPictureView.setVisibility(View.VISIBLE);
            }
            // If an album's media grid is open, that album is reloaded 200 ms later so the grid
            // reflects the new data.
            if (mediaRecycler.getVisibility() == View.VISIBLE && currentAlbum != null && mediaLoader != null) {
                // This Handler is bound to the looper of the thread that calls setData.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mediaLoader.restartLoad(currentAlbum, false);
                    }
                }, 200);
            }
        }
    }

    /**
     * Needs exactly one selected item; it resolves the item's content Uri to a file path, wraps it
     * as a file Uri and opens the share screen. Any other count shows a toast instead.
     */
    public void shareOneImage() {
        if (getActivity() != null) {
            if (checkedItems != null && checkedItems.size() == 1) {
                Item item = checkedItems.get(0);
                boolean isValid = SelectionChecker.assertAddSelection(getActivity(), item);
                if (isValid) {
                    Uri uri = item.getContentUri();
                    Uri fileUri = Uri.fromFile(new File(PathResolver.getPath(getActivity(), uri)));
                    Intent intent = new Intent(getActivity(), EditShareActivity.class);
                    intent.putExtra("image_uri", fileUri);
                    intent.putExtra("from", "_from_folder_detail");
                    intent.putExtra("start_type", EditResultActivity.StartType.OnlyShareResult);
                    intent.putExtra("share_to", "share_to_ins");
                    intent.putExtra("share_from", "share_from_album");
                    startActivity(intent);
                }
            } else {
                Toast.makeText(getActivity(), "請選擇單張圖片分享", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns silently unless exactly one item is selected and the fragment is attached; a valid
     * item opens BeautyActivity with its file Uri.
     */
    public void editOneImage() {
        if (getActivity() == null || checkedItems == null || checkedItems.size() != 1) {
            return;
        }
        Item item = this.checkedItems.get(0);
        boolean isValid = SelectionChecker.assertAddSelection(getActivity(), item);
        if (isValid) {
            Uri uri = item.getContentUri();
            Uri fileUri = Uri.fromFile(new File(PathResolver.getPath(getActivity(), uri)));
            Intent intent = new Intent(getActivity(), BeautyActivity.class);
            intent.putExtra("from", "gallery_folder_detail");
            intent.putExtra("beauty_input_uri", fileUri);
            startActivity(intent);
        }
    }

    /**
     * Only the empty-album placeholder is handled: it opens the camera with from set to cameraBtn
     * and logs the first-launch and plain events.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_no_picture:
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                intent.putExtra("from", "cameraBtn");
                getActivity().startActivity(intent);
                if (AnalyticsUtils.isFirstLaunch(getActivity()))
                    AnalyticsUtils.logEvent(getActivity(), "相册-相机-first");
                AnalyticsUtils.logEvent(getActivity(), "相册-相机");
                break;
            default:
                break;
        }
    }
}
