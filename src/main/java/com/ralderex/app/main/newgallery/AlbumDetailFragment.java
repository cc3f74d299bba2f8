/*
 * Shows one album's media in a four-column grid and lets the user select items to delete, encode
 * into the vault, share or edit. The host activity is cast to GalleryMain2Activity and
 * MenuUpdater. It supplies the default album, takes plain clicks and toolbar updates, and reloads
 * data after changes. AlbumMediaLoader hands a cursor to onAlbumMediaLoad, which filters it into
 * mediaItems for the adapter. Long-click, when GalleryConfig allows it, enters multi-select, where
 * checkedItems holds the selection. Deletion steps and encode progress run as messages on
 * eventHandler on the main thread, and the deleting and encoding flags are shared between that
 * handler, the dialogs and the calling methods.
 */
package com.ralderex.app.main.newgallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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

public class AlbumDetailFragment extends AlbumBaseFragment implements View.OnClickListener,
        AlbumMediaAdapter.MediaItemListener, VaultDataManager.EncodeListener, AlbumMediaLoader.AlbumMediaCallbacks {
    private AlbumMediaAdapter adapter;
    private AlbumMediaLoader mediaLoader;
    private RecyclerView recyclerView;
    private ProgressDialogView progressDialog;
    private RelativeLayout emptyView;
    private View loadingLayout;
    private Album album;


    private AlertDialog deleteDialog;
    private int itemSpacing;

    /**
     * What codes for eventHandler. Delete messages drive a one-item-per-message loop, and encode
     * messages come from the background progress thread in startEncodeProgress.
     */
    private final int msgShowDeleteDialog = 16,
            msgUpdateDeleteDialog = 17,
            msgDeleteNext = 18,
            msgDeleteFinished = 19,
            msgEncodeProgress = 20,
            msgEncodeFinished = 21;
    private int pageIndex = 0;
    private final int gridSpanCount = 4;
    private boolean multipleMode = false;
    /**
     * Rows currently shown by the adapter, including date-header, capture and ad rows;
     * onAlbumMediaLoad clears and refills this same list.
     */
    private List<Item> mediaItems = new ArrayList<>();
    /**
     * Selected items in multi-select; refreshToolbar counts them against countRealPhotos, and
     * resetMultipleMode empties the list.
     */
    private List<Item> checkedItems = new ArrayList<>();
    /**
     * Set when the delete dialog opens and cleared by Cancel, by dismissal or when the loop
     * finishes; the msgDeleteNext branch stops at the next step once it is false.
     */
    public boolean deleting = false;
    @SuppressLint("HandlerLeak")
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgShowDeleteDialog:
                    deleting = true;
                    showDeleteDialog();
                    break;
                case msgUpdateDeleteDialog:
                    updateDeleteDialog(msg.arg1, msg.arg2);
                    break;
                // Deletes the item at index arg1, updates the dialog to show (arg1+1)/size, then
                // reposts itself with arg1+1 after 100 ms. With 3 items, positions 0, 1 and 2 are
                // deleted and position 3 ends the loop.
                case msgDeleteNext:
                    List<Item> selectItems = (List<Item>) msg.obj;
                    int pos = msg.arg1;
                    // Past the end or cancelled: the finish step runs 1200 ms later, so the dialog
                    // stays up with the last count for a moment.
                    if (pos >= selectItems.size() || !deleting) {
                        eventHandler.sendEmptyMessageDelayed(msgDeleteFinished, 1200);
                        break;
                    }
                    Message deletingMsg = new Message();
                    deletingMsg.what = msgUpdateDeleteDialog;
                    deletingMsg.arg1 = pos + 1;
                    deletingMsg.arg2 = selectItems.size();
                    eventHandler.sendMessage(deletingMsg);
                    Item item = selectItems.get(pos);
                    // An item is removed from mediaItems only when the file delete reports
                    // success; failed items stay in the grid.
                    if (BitmapLoader.deletePhoto(getActivity(), item)) {
                        mediaItems.remove(item);
                    }
                    Message deleteNext = new Message();
                    deleteNext.what = msgDeleteNext;
                    deleteNext.obj = selectItems;
                    deleteNext.arg1 = pos + 1;
                    eventHandler.sendMessageDelayed(deleteNext, 100);
                    break;
                // Leaves multi-select; with nothing left the empty view is shown here, otherwise
                // the activity reloads and onAlbumMediaLoad dismisses the dialog.
                case msgDeleteFinished:
                    deleting = false;
                    resetMultipleMode();
                    if (mediaItems.size() == 0) {
                        if (deleteDialog != null) {
                            deleteDialog.dismiss();
                            deleteDialog = null;
                        }
                        emptyView.setVisibility(View.VISIBLE);
                    } else if (getActivity() != null) {
                        ((GalleryMain2Activity) getActivity()).reLoadData();
                    }
                    break;
                case msgEncodeProgress:
                    encoding = true;
                    int currentNum = msg.arg1;
                    int totalNum = msg.arg2;
                    // Percent is 100*current/total in float, truncated; for current 3 of total 4
                    // this gives 75. The thread sends current from 0 to total-1, so the bar
                    // reaches 100 only through msgEncodeFinished.
                    if (currentNum <= totalNum && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.updateProgress((int) (100 * currentNum * 1.0f / totalNum));
                        progressDialog.updateProgressText(getString(R.string.picture_encode), "(" + currentNum + "/" + totalNum + ")");
                    }
                    break;
                case msgEncodeFinished:
                    encoding = false;
                    if (progressDialog != null) {
                        progressDialog.updateProgress(100);
                        progressDialog.setComplete(true, R.string.picture_encode_success);
                    }
                    break;
            }
        }
    };

    private boolean groupByDate = true;
    private boolean encoding = false;

    /**
     * Sets the index and type fields inherited from AlbumBaseFragment; there are no arguments in a
     * Bundle.
     */
    public static AlbumDetailFragment newInstance(int fragmentIndex, int fragmentType) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        fragment.fragmentIndex = fragmentIndex;
        fragment.fragmentType = fragmentType;
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Reuses one loader and binds it to the activity's default album; with no default album
     * nothing is loaded and the loading layout stays visible.
     */
    private void initLoader() {
        if (mediaLoader == null)
            mediaLoader = new AlbumMediaLoader();
        album = ((GalleryMain2Activity) getActivity()).getDefaultAlbum();
        if (album != null) {
            mediaLoader.onCreate(getActivity(), this);
            mediaLoader.restartLoad(album, true);
        }
    }


    /**
     * Shows "checked/total" in multi-select, for example "3/20" for 3 selected out of 20 real
     * photos, and otherwise the album's display name. The menu is refreshed with style 1 either
     * way.
     */
    private void refreshToolbar() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            int photoNumbers = countRealPhotos();
            int checkedPhotoNumber = checkedItems.size();
            String title = checkedPhotoNumber + "/" + photoNumbers;
            if (!getMultipleMode())
                title = album.getDisplayName(getActivity());
            ((GalleryMain2Activity) activity).updateToolbarTitle(title);
            ((MenuUpdater) activity).updateMenu(1);
        }
    }

    /**
     * Counts only real photos; ad, capture and date-header rows are skipped, so the toolbar total
     * can be smaller than the adapter's item count.
     */
    private int countRealPhotos() {
        int realPhotoNumbers = 0;
        if (mediaItems.size() == 0) {
            return realPhotoNumbers;
        }
        for (Item item : mediaItems) {
            if (!item.isAD() && !item.isCapture() && !item.isDate())
                realPhotoNumbers++;
        }
        return realPhotoNumbers;
    }

    /**
     * If an encode is already running, this only shows the existing dialog again and does not
     * start a second progress thread.
     */
    private void startEncodeProgress() {
        if (encoding) {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            return;
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialogView.ProgressDialogBuilder(getActivity())
                    .setMax(100)
                    .setListener(new ProgressDialogView.CancelListener() {
                        @Override
                        public void cancelClicked() {
                            progressDialog.dismiss();
                        }
                    }).build();
            progressDialog.setCanceledOnTouchOutside(false);
        } else {
            progressDialog.updateProgress(0);
        }

        progressDialog.show();
        progressDialog.setComplete(false);
        progressDialog.updateProgress(0);
        progressDialog.updateProgressText(getString(R.string.picture_encode));

        // Simulated progress: one step per checked photo, counted before the thread starts
        final int total = checkedItems.size();
        // Sends one progress message per checked item, 500 ms apart when there are more than 2
        // items and 1000 ms apart otherwise, then a finish message. Four items take about 2 s.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < total; i++) {
                    Message message = new Message();
                    message.what = msgEncodeProgress;
                    message.arg1 = i;
                    message.arg2 = total;
                    try {
                        if (total > 2) {
                            Thread.sleep(500);
                        } else {
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    eventHandler.sendMessage(message);
                }
                eventHandler.sendEmptyMessage(msgEncodeFinished);
            }
        }).start();
    }

    /**
     * Unchecks the row and also removes it from checkedItems; onItemClick uses this in
     * multi-select.
     */
    public void cancelPhotoSelect(View v, int position) {
        mediaItems.get(position).checked = false;
        adapter.notifyItemChanged(position);
        checkedItems.remove(mediaItems.get(position));
        refreshToolbar();
    }

    /**
     * Unchecks the row but leaves checkedItems untouched, because encodeImages calls this while it
     * walks checkedItems by index and removes the failures afterwards.
     */
    public void cancelPhotoSelectForLoop(View v, int position) {
        mediaItems.get(position).checked = false;
        adapter.notifyItemChanged(position);
        refreshToolbar();
    }

    public void checkOneImage(View v, int position) {
        mediaItems.get(position).checked = true;
        checkedItems.add(mediaItems.get(position));
        adapter.notifyItemChanged(position);
        refreshToolbar();
    }

    /**
     * Starts the handler-driven delete loop and returns the number of items queued, or 0 when
     * there is no gallery activity or no selection. The returned count comes from the list the
     * loop is still working through.
     */
    public int deleteCheckedPhotos() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof GalleryMain2Activity)) {
            return 0;
        }
        List<Item> selectItems = checkedItems;
        if (selectItems == null || selectItems.size() < 1) {
            return 0;
        }
        // The show-dialog message is queued before the first delete step, so deleting is true and
        // the dialog exists before position 0 runs.
        eventHandler.sendEmptyMessage(msgShowDeleteDialog);
        Message deleteNext = new Message();
        deleteNext.what = msgDeleteNext;
        deleteNext.arg1 = 0;
        deleteNext.obj = selectItems;
        eventHandler.sendMessage(deleteNext);
        return selectItems.size();
    }

    /**
     * Checks each selected item with SelectionChecker. Items that fail are unchecked and dropped,
     * and the rest become file URIs for VaultDataManager. The return value is the number of items
     * sent to be encoded.
     */
    public int encodeImages() {
        if (checkedItems == null)
            return 0;
        List<Item> removeItems = new ArrayList<>();
        List<Uri> fileUris = new ArrayList<>();
        for (int i = 0; i < checkedItems.size(); i++) {
            if (!SelectionChecker.assertAddSelection(getActivity(), checkedItems.get(i), true)) {
                removeItems.add(checkedItems.get(i));
                cancelPhotoSelectForLoop(null, mediaItems.indexOf(checkedItems.get(i)));//取消选中选择.
            } else {
                Uri uri = MediaFileUtils.contentUri2FileUri(getContext(), checkedItems.get(i).getContentUri());
                fileUris.add(uri);
            }
        }
        checkedItems.removeAll(removeItems);

        // The progress dialog counts checkedItems, which after removeAll matches fileUris.size(),
        // so it runs for at least one step here.
        if (fileUris.size() > 0) {
            startEncodeProgress();
            VaultDataManager.getInstance().
                    registerVaultCallback(this).itemsToPrivacy(fileUris, 1);
        }
        return fileUris.size();
    }

    /**
     * VaultDataManager callback. Selected items whose file path equals an encoded URI's path are
     * collected, and one second later only those originals are deleted.
     */
    @Override
    public void encodeFinished(List<Uri> encodedUris) {
        //可能加密mediaItems中的一部分. 所以单独保存加密成功的Item.
        List<Item> photos = new ArrayList<>(checkedItems);
        final List<Item> encodedPhotos = new ArrayList<>();

        //遍历所有的选择photo 如果加密成功 则加入加密列表中.
        for (Item item : photos) {
            for (Uri encodedUri : encodedUris) {
                Uri itemUri = MediaFileUtils.contentUri2FileUri(getActivity(), item.uri);

                if (itemUri != null && itemUri.getPath().equals(encodedUri.getPath())) {
                    encodedPhotos.add(item);
                }
            }
        }


        Log.d("galleryDebug17", "encodeSuccess:" + encodedUris.size() + "; " + encodedPhotos.size());

        //加密成功 删除原来的图片.
        eventHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deletePhotos(encodedPhotos);
            }
        }, 1000);
    }

    /**
     * Deletes the files, then drops the items from the list, leaves multi-select and asks the
     * activity, while the fragment is still in it, to reload.
     */
    public void deletePhotos(List<Item> items) {
        // The result of each delete is only logged; every item in the list is removed from
        // mediaItems below whether or not its file was deleted.
        for (Item item : items) {
            boolean deletePhoto = MediaFileUtils.deleteImage(getActivity(), item);
            Log.d("galleryDebug", "deletePhoto: " + deletePhoto);
        }

        mediaItems.removeAll(items);
        resetMultipleMode();
        if (getActivity() != null) {
            ((GalleryMain2Activity) getActivity()).reLoadData();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The empty view doubles as a shortcut to the camera. The first-launch event is logged
            // in addition to the regular event, not instead of it.
            case R.id.rl_no_picture:
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                intent.putExtra("from", "cameraBtn");
                getActivity().startActivity(intent);
                if (AnalyticsUtils.isFirstLaunch(getActivity()))
                    AnalyticsUtils.logEvent(getActivity(), "相册-相机-first");
                AnalyticsUtils.logEvent(getActivity(), "相册-相机");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_media, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        emptyView = (RelativeLayout) view.findViewById(R.id.rl_no_picture);
        loadingLayout = view.findViewById(R.id.loading_layout);
        // The loading layout stays visible until onAlbumMediaLoad runs or setData gets a null
        // album.
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter, grid and loader are set up here, after the view exists, because they need
        // both recyclerView and the host activity.
        adapter = new AlbumMediaAdapter(getContext(), recyclerView);
        adapter.registerItemClickListener(this);
        // 2 dp of spacing on every side of each cell plus the same padding on the RecyclerView
        // gives 4 dp between neighbours and 4 dp at the outer edges, so the gaps look even.
        itemSpacing = ScreenUtils.dpToPx(getActivity(), 2);

        GridLayoutManager manager = new GridLayoutManager(getActivity(), gridSpanCount);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                // view types 3 and 4 take the full row
                return (adapter.getItemViewType(pos) == 3
                        || adapter.getItemViewType(pos) == 4) ? gridSpanCount : 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(itemSpacing, itemSpacing, itemSpacing, itemSpacing);
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }
        });
        recyclerView.setPadding(itemSpacing, itemSpacing, itemSpacing, itemSpacing);
        recyclerView.setAdapter(adapter);
        emptyView.setOnClickListener(this);

        initLoader();
    }

    /**
     * A missing path or a file gone from disk only shows a toast. Otherwise a plain click goes to
     * the activity, and in multi-select it toggles the item by whether checkedItems already holds
     * it.
     */
    @Override
    public void onItemClick(View view, Item item, int position) {
        if (item.path == null) {
            Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(item.path);
        if (!file.exists()) {
            Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!multipleMode) {
            GalleryMain2Activity galleryMain2Activity = (GalleryMain2Activity) getActivity();
            galleryMain2Activity.onItemClick(view, item, position);
        } else {
            if (checkedItems.contains(mediaItems.get(position))) {
                cancelPhotoSelect(view, position);
            } else {
                checkOneImage(view, position);
            }
        }
    }

    /**
     * Runs the same file checks as a click. Multi-select is entered only when
     * GalleryConfig.isShieldLongClick() is true; an item that is already selected stays selected,
     * and the analytics events are logged only for a new selection.
     */
    @Override
    public void onItemLongClick(View view, Item item, int position) {
        if (item.path == null) {
            Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(item.path);
        if (!file.exists()) {
            Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
            return;
        }
        GalleryMain2Activity galleryMain2Activity = (GalleryMain2Activity) getActivity();
        if (GalleryConfig.getInstance().isShieldLongClick()) {
            multipleMode = true;
            if (!checkedItems.contains(mediaItems.get(position))) {
                checkOneImage(view, position);
                if (AnalyticsUtils.isFirstLaunch(getActivity()))
                    AnalyticsUtils.logEvent(getActivity(), "相册图片列表-选中图片-first");
                AnalyticsUtils.logEvent(getActivity(), "相册图片列表-选中图片");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 分组并刷新数据
     */
    @Override
    public void onAlbumMediaLoad(Cursor data) {
        // Each load follows a reload, including the one after a delete, so any delete dialog still
        // open is closed here.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        List<Item> realPhotos = new ArrayList<>();
        Cursor cursor;
        // With grouping on, AnalyticsUtils.groupItems builds the cursor, including the date-header
        // rows that the grid spans across a full row.
        if (groupByDate) {
            cursor = AnalyticsUtils.groupItems(data, false);
            if (cursor != null && !cursor.isClosed()) {
                while (cursor.moveToNext()) {
                    Item item = Item.valueOf(cursor);
                    // Date and capture rows are always kept; other rows need both a MIME type and
                    // a content URI, so incomplete media rows never reach the adapter.
                    if (item.isDate() || item.isCapture() || (item.mimeType != null && item.getContentUri() != null)) {
                        realPhotos.add(item);
                    }
                }
            }
        } else {
            while (data.moveToNext()) {
                Item item = Item.valueOf(data);
                if (item.isDate() || item.isCapture() || (item.mimeType != null && item.getContentUri() != null)) {
                    realPhotos.add(item);
                }
            }
        }
        if (mediaItems != null) {
            mediaItems.clear();
        } else {
            mediaItems = new ArrayList<>();
        }
        mediaItems.addAll(realPhotos);
        adapter.setData(mediaItems);
        adapter.notifyDataSetChanged();

        // Both branches hide the loading layout; only the empty view's visibility depends on
        // whether anything was loaded.
        if (mediaItems.size() == 0) {
            loadingLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAlbumMediaReset() {
    }

    public int getCheckedPhotoNumber() {
        if (checkedItems != null) {
            return checkedItems.size();
        }
        return 0;
    }

    public boolean getMultipleMode() {
        return multipleMode;
    }

    /**
     * Returns true when back was consumed by leaving multi-select, so the caller should not handle
     * it further.
     */
    public boolean onBack() {
        if (multipleMode) {
            resetMultipleMode();
            return true;
        }
        return false;
    }


    /**
     * Clears the selection and the checked flags only in multi-select, but always resets the
     * toolbar title to the album-list string and refreshes the menu.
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
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((GalleryMain2Activity) activity).updateToolbarTitle(R.string.gallery_main_my_album);
            ((MenuUpdater) activity).updateMenu(1);
        }
    }

    /**
     * The dialog can't be closed by touching outside or by any key, since the key listener
     * consumes everything, including back; only Cancel, or code elsewhere, closes it. Cancel
     * clears deleting, so the next delete step ends the loop.
     */
    public void showDeleteDialog() {
        deleteDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.multiple_photo_delete_dialog_title)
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
                })
                .create();
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        deleteDialog.show();
    }

    public void updateDeleteDialog(int position, int total) {
        if (deleteDialog != null) {
            TextView textView = (TextView) deleteDialog.findViewById(android.R.id.message);
            // Rewrites the dialog message with the progress, for example "2/5"; the dialog starts
            // with an empty string in that slot.
            textView.setText(getActivity().getString(R.string.multiple_photo_delete_dialog_message, position + "/" + total));
        }
    }


    /**
     * Has no effect until onActivityCreated has made the loader. A new album rebinds the loader
     * and reloads; a null album shows the empty view.
     */
    public void setData(Album album) {
        if (mediaLoader != null) {
            if (album != null) {
                this.album = album;
                mediaLoader.onDestroy();
                mediaLoader.onCreate(getActivity(), this);
                mediaLoader.restartLoad(this.album, true);
            } else {
                loadingLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the loader with the view; setData and initLoader bind it again when needed.
        mediaLoader.onDestroy();
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.releaseAdRes();
    }

    /**
     * Works only when exactly one item is selected and passes the check. The content URI is
     * resolved to a file path and sent as a file URI to the result screen in share-only mode. Any
     * other selection count shows a toast.
     */
    public void shareOneImage() {
        if (getActivity() != null) {
            if (checkedItems != null && checkedItems.size() == 1) {
                Item item = checkedItems.get(0);
                if (SelectionChecker.assertAddSelection(getActivity(), item)) {
                    Uri uri = item.getContentUri();
                    Uri imgUri = Uri.fromFile(new File(PathResolver.getPath(getActivity(), uri)));

                    Intent intent = new Intent(getActivity(), EditResultActivity.class);
                    intent.putExtra("image_uri", imgUri);
                    intent.putExtra("from", "_from_folder_detail");
                    intent.putExtra("start_type", EditResultActivity.StartType.OnlyShareResult);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(getActivity(), "請選擇單張圖片分享", Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * Same single-selection and file-URI conversion as shareOneImage, but opens the beauty editor;
     * with any other selection count it does nothing and shows no message.
     */
    public void editOneImage() {
        if (getActivity() != null && checkedItems != null) {
            if (checkedItems.size() == 1) {
                Item item = checkedItems.get(0);
                if (SelectionChecker.assertAddSelection(getActivity(), item)) {
                    Uri uri = item.getContentUri();
                    Uri imgUri = Uri.fromFile(new File(PathResolver.getPath(getActivity(), uri)));

                    Intent intent = new Intent(getActivity(), BeautyActivity.class);
                    intent.putExtra("from", "gallery_folder_detail");
                    intent.putExtra("beauty_input_uri", imgUri);
                    startActivity(intent);
                }
            }
        }
    }


    /**
     * The host activity must implement this as well as extend GalleryMain2Activity, because
     * refreshToolbar and resetMultipleMode cast it and call updateMenu(1).
     */
    public interface MenuUpdater {
        void updateMenu(int style);
    }
}
