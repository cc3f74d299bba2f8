/*
 * Shows the photos of one album in a four-column grid and lets the user preview, pick, share,
 * edit, delete or hide them. The media loader delivers a cursor; onAlbumMediaLoad turns it into
 * Item rows (date headers, a capture cell and media) that the adapter draws. A long press turns on
 * multiple mode, and selectedItems then collects Item objects taken from allItems. Deletion and
 * the encode progress dialog both advance through a main-thread Handler: deletion removes one item
 * per message, and a worker thread posts timed progress steps for encoding. The vault's callback
 * later deletes the originals that were encoded, and the host activity reloads.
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
 * Serves as the adapter's click listener, the vault's encode callback, the loader's result
 * callback and the empty view's click listener. The host activity must be a GalleryMainActivity
 * that also implements MenuUpdater, because both casts appear without checks.
 */
public class AlbumMediaFragment extends AlbumBaseFragment implements View.OnClickListener, AlbumMediaAdapter.MediaItemListener, VaultDataManager.EncodeListener, AlbumMediaLoader.AlbumMediaCallbacks {
    private RelativeLayout emptyLayout;
    private RecyclerView recyclerView;
    private AlbumMediaLoader mediaLoader;
    private AlbumMediaAdapter adapter;
    private Album album;
    private int spacing;
    private AlertDialog deleteDialog;
    private ProgressDialogView progressDialog;
    private View loadingLayout;
    /**
     * Codes for the handler's messages. Each is matched by exactly one case in handleMessage, so
     * the values must stay distinct.
     */
    private final int msgShowDeleteDialog = 0x10;
    private final int msgUpdateDeleteDialog = 0x11;
    private final int msgDeleteNext = 0x12;
    private final int msgDeleteDone = 0x13;
    private final int msgEncodeProgress = 0x14;
    private final int msgEncodeDone = 0x15;
    private int spareCounter = 0;
    /**
     * The grid has four columns. Rows that span the full width use all four, and every other cell
     * uses one.
     */
    private final int gridSpanCount = 4;
    private boolean multipleMode = false;
    /**
     * The list the adapter draws after onAlbumMediaLoad passes it through setData. That method
     * clears and refills the list in place rather than replacing it.
     */
    private List<Item> allItems = new ArrayList<>();
    /**
     * Holds the same Item objects that appear in allItems, so contains and remove work on these
     * instances. It also serves as the work list for deletion and encoding.
     */
    private List<Item> selectedItems = new ArrayList<>();
    /**
     * Set when the delete dialog opens. It is cleared by Cancel, by any dismissal or by the done
     * step, and the delete loop checks it before each item, so clearing it stops further
     * deletions.
     */
    public boolean deleting = false;

    /**
     * The Handler is built without a Looper, so it runs on the thread that creates the fragment,
     * normally the main thread. The delete loop, the encode worker and the vault callback all
     * route their UI work through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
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
                case msgDeleteNext:
                    // Deletes one item per message and schedules the next one until done or cancelled
                    final List<Item> items = (List<Item>) msg.obj;
                    // arg1 is the index of the next item to delete. The list is selectedItems
                    // itself, so if resetMultipleMode clears it, the index check fails and the
                    // loop ends.
                    int index = msg.arg1;
                    if (index < items.size() && deleting) {
                        // Shows a 1-based count: deleting index 0 of 3 items sets the dialog text
                        // to "1/3".
                        Message progressMessage = new Message();
                        progressMessage.what = msgUpdateDeleteDialog;
                        progressMessage.arg1 = index + 1;
                        progressMessage.arg2 = items.size();
                        handler.sendMessage(progressMessage);
                        final Item item = items.get(index);
                        // An item leaves allItems only when the delete succeeded, so a failed item
                        // is still counted by countPhotoItems.
                        if (BitmapLoader.deletePhoto(getActivity(), item)) {
                            allItems.remove(item);
                        }
                        Message nextMessage = new Message();
                        nextMessage.what = msgDeleteNext;
                        nextMessage.obj = items;
                        nextMessage.arg1 = index + 1;
                        // Each following item runs 100 ms later. For 3 items the steps run at
                        // about 0, 100 and 200 ms, index 3 is reached near 300 ms, and the done
                        // step follows about 1200 ms after that.
                        handler.sendMessageDelayed(nextMessage, 100);
                    } else {
                        handler.sendEmptyMessageDelayed(msgDeleteDone, 1200);
                    }
                    break;
                case msgDeleteDone:
                    deleting = false;
                    resetMultipleMode();
                    // If only date headers, capture cells or ad rows remain, the grid is left as
                    // it is and the empty layout is shown over it. Otherwise the host activity is
                    // asked to reload.
                    if (countPhotoItems() == 0) {
                        if (deleteDialog != null) {
                            deleteDialog.dismiss();
                            deleteDialog = null;
                        }
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        ((GalleryMainActivity) getActivity()).reLoadData();
                    }
                    break;
                case msgEncodeProgress:
                    encoding = true;
                    int progress = msg.arg1;
                    int total = msg.arg2;
                    // Worker steps run from 0 to total-1. With total 4 the bar shows 0, 25, 50 and
                    // 75, and only the done message sets it to 100.
                    if (progress <= total) {
                        if (progressDialog != null && progressDialog.isShowing() && isAdded()) {
                            // total is never zero here, because the worker posts a step only when
                            // selectedItems was non-empty at its start.
                            progressDialog.updateProgress((int) (progress * 100 * 1.0f / total));
                            progressDialog.updateProgressText(getString(R.string.picture_encode), "(" + progress + "/" + total + ")");
                        }
                    }
                    break;
                case msgEncodeDone:
                    // Clearing the flag lets the next showEncodeProgress call start a fresh run
                    // instead of only showing the dialog again.
                    encoding = false;
                    if (progressDialog != null) {
                        progressDialog.updateProgress(100);
                        progressDialog.setComplete(true, R.string.picture_encode_success);
                    }
                    break;
            }
        }
    };

    /**
     * Outside multiple mode the title is the album name. In multiple mode it shows selected and
     * photo counts, for example "2/10" when 2 of 10 photos are checked.
     */
    private void refreshToolbar() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            String countTitle = selectedItems.size() + "/" + countPhotoItems();
            String title = !getMultipleMode() ? album.getDisplayName(getActivity()) : countTitle;
            ((GalleryMainActivity) activity).updateToolbarTitle(title);
            ((MenuUpdater) activity).updateMenu(1);
        }
    }

    /**
     * Counts real photos by skipping ad, capture and date rows. An empty list returns 0.
     */
    private int countPhotoItems() {
        int count = 0;
        if (allItems.size() != 0) {
            for (Item item : allItems) {
                if (item.isAD() || item.isCapture() || item.isDate()) {
                    continue;
                }
                count++;
            }
        }
        return count;
    }

    /**
     * Unchecks the cell at this adapter position and drops the item from the selection.
     */
    public void cancelPhotoSelect(View v, int position) {
        allItems.get(position).checked = false;
        adapter.notifyItemChanged(position);
        selectedItems.remove(allItems.get(position));
        refreshToolbar();
    }

    /**
     * Unchecks the cell but leaves selectedItems alone, so a caller can keep indexing
     * selectedItems and remove the items afterwards.
     */
    public void cancelPhotoSelectForLoop(View v, int position) {
        allItems.get(position).checked = false;
        adapter.notifyItemChanged(position);
        refreshToolbar();
    }

    public interface MenuUpdater {
        void updateMenu(int from);
    }

    /**
     * Adds the item without checking whether it is already there. Both callers test
     * selectedItems.contains first, which keeps the selection free of duplicates.
     */
    public void checkOneImage(View v, int position) {
        allItems.get(position).checked = true;
        selectedItems.add(allItems.get(position));
        adapter.notifyItemChanged(position);
        refreshToolbar();
    }

    /**
     * Returns the number of items queued for deletion, or 0 when nothing is checked or the host is
     * not a GalleryMainActivity. Both messages are queued in order, so the dialog exists before
     * the first delete step updates it.
     */
    public int deleteCheckedPhotos() {
        int count = 0;
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof GalleryMainActivity) {
            List<Item> checkedItems = this.selectedItems;
            if (checkedItems != null && checkedItems.size() >= 1) {
                handler.sendEmptyMessage(msgShowDeleteDialog);
                Message message = new Message();
                message.what = msgDeleteNext;
                message.arg1 = 0;
                message.obj = checkedItems;
                handler.sendMessage(message);
                count = checkedItems.size();
            }
        }
        return count;
    }

    /**
     * Deletes files through MediaFileUtils and only logs each result. Every given item leaves
     * allItems whatever the result, and then the selection is reset and the host reloads.
     */
    public void deletePhotos(List<Item> tobeDeleted) {
        for (Item item : tobeDeleted) {
            boolean result = MediaFileUtils.deleteImage(getActivity(), item);
            Log.d("jdoe", "deletePhoto: " + result);
        }
        allItems.removeAll(tobeDeleted);
        resetMultipleMode();
        ((GalleryMainActivity) getActivity()).reLoadData();
    }

    /**
     * While a run is in progress this only shows the dialog again. Otherwise it creates the
     * dialog, or resets the existing one, and starts a new worker.
     */
    private void showEncodeProgress() {
        if (encoding) {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else {
            if (progressDialog == null) {
                progressDialog = new ProgressDialogView.ProgressDialogBuilder(getActivity()).setMax(100).setListener(new ProgressDialogView.CancelListener() {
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
            // Posts simulated progress steps for the selected items
            final int total = selectedItems.size();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < total; i++) {
                        Message msg = new Message();
                        msg.what = msgEncodeProgress;
                        msg.arg1 = i;
                        msg.arg2 = total;
                        try {
                            // Runs with more than two items take 500 ms per step, others 1000 ms.
                            // Three items finish after about 1.5 s, and two items after about 2 s.
                            if (total > 2) {
                                Thread.sleep(500);
                            } else {
                                Thread.sleep(1000);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.sendMessage(msg);
                    }
                    handler.sendEmptyMessage(msgEncodeDone);
                }
            });
            t.start();
        }
    }

    /**
     * Called by the vault when encoding finishes. It matches each selected item to a returned URI
     * by comparing file paths, then deletes the matched originals.
     */
    @Override
    public void encodeFinished(final List<Uri> uris){
        // Iterates over a copy, so changes to selectedItems while matching cannot disturb the
        // loop.
        List<Item> cloneItems = new ArrayList<Item>(selectedItems);
        final List<Item> matchedItems = new ArrayList<Item>();
        for(Item item : cloneItems){
            for(Uri uri : uris){
                // Converts the content URI to a file URI so its path can be compared with the file
                // paths the vault returns. Items that cannot be resolved are never matched.
                Uri fileUri = MediaFileUtils.contentUri2FileUri(getActivity(), item.uri);
                if(fileUri!=null && fileUri.getPath().equals(uri.getPath())){
                    matchedItems.add(item);
                }
            }
        }
        Log.d("jdoe17", "encodeSuccess:" + uris.size()+"; "+matchedItems.size());
        // Deletion starts 1 s later on the handler's thread, after the progress dialog has had
        // time to show completion.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deletePhotos(matchedItems);
            }
        },1000);
    }

    /**
     * True from the first encode progress message until the done message.
     */
    private boolean encoding = false;

    /**
     * Sends checked items that pass SelectionChecker to the vault and returns how many were sent.
     * Items that fail are unchecked and removed from the selection first. If none pass, no dialog
     * opens and the vault is not called.
     */
    public int encodeImages() {
        if (selectedItems != null) {
            List<Item> illegalItems = new ArrayList<Item>();
            List<Uri> list = new ArrayList<Uri>();
            for (int index = 0; index < selectedItems.size(); index++) {
                if (!SelectionChecker.assertAddSelection(getActivity(), selectedItems.get(index), true)) {
                    illegalItems.add(selectedItems.get(index));
                    // The for-loop variant is used because removing from selectedItems here would
                    // shift the indices this loop walks. The removal happens afterwards in one
                    // removeAll call.
                    cancelPhotoSelectForLoop(null, allItems.indexOf(selectedItems.get(index)));
                } else {
                    list.add(MediaFileUtils.contentUri2FileUri(getContext(), selectedItems.get(index).getContentUri()));
                }
            }
            selectedItems.removeAll(illegalItems);
            if (list.size() > 0) {
                showEncodeProgress();
                // Registers this fragment as the callback before starting the job, so
                // encodeFinished can receive the result.
                VaultDataManager.getInstance().registerVaultCallback(this).itemsToPrivacy(list, 1);
            }
            return list.size();
        }
        return 0;
    }

    /**
     * Returns how many items are checked, and 0 if the list is absent.
     */
    public int getCheckedPhotoNumber() {
        return selectedItems != null ? selectedItems.size() : 0;
    }

    public boolean getMultipleMode() {
        return multipleMode;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new AlbumMediaAdapter(getContext(), recyclerView);
        adapter.registerItemClickListener(this);
        spacing = ScreenUtils.dpToPx(getActivity(), 2);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), gridSpanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View types 3 and 4 take the full row
                if (adapter.getItemViewType(position) == 3 || adapter.getItemViewType(position) == 4) {
                    return gridSpanCount;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every cell gets spacing on all four sides and the list is padded by spacing as
                // well. The gaps between cells and the outer margins therefore both measure twice
                // the spacing, which is 4 dp.
                outRect.set(spacing, spacing, spacing, spacing);
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

        });
        recyclerView.setPadding(spacing, spacing, spacing, spacing);
        recyclerView.setAdapter(adapter);
        emptyLayout.setOnClickListener(this);
        // Loading starts only after the adapter is attached, so onAlbumMediaLoad always has an
        // adapter to fill.
        loadMedia();
    }

    @Override
    public void onAlbumMediaLoad(Cursor cursor) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        List<Item> items = new ArrayList<>();
        // With grouping on, AnalyticsUtils.groupItems builds a cursor that mixes date rows with
        // media rows. Date and capture rows are always kept, and media rows are kept only when
        // they have a MIME type and a content URI.
        if (groupByDate) {
            MatrixCursor matrixCursor = AnalyticsUtils.groupItems(cursor, false);
            if (matrixCursor != null && !matrixCursor.isClosed()) {
                while (matrixCursor.moveToNext()) {
                    Item item = Item.valueOf(matrixCursor);
                    if (item.isDate() || item.isCapture()) {
                        items.add(item);
                    } else if (item.mimeType != null && item.getContentUri() != null) {
                        items.add(item);
                    }
                }
            }
        } else {
            while (cursor.moveToNext()) {
                Item item = Item.valueOf(cursor);
                if (item.isDate() || item.isCapture()) {
                    items.add(item);
                } else if (item.mimeType != null && item.getContentUri() != null) {
                    items.add(item);
                }
            }
        }
        if (allItems != null) {
            allItems.clear();
        } else {
            allItems = new ArrayList<>();
        }
        allItems.addAll(items);
        adapter.setData(allItems);
        adapter.notifyDataSetChanged();
        // Either way the loading view is hidden, and the empty layout is shown only when no rows
        // at all came back.
        if (allItems.size() == 0) {
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAlbumMediaReset() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Returns true when the back press was used to leave multiple mode, so the caller should not
     * handle it further.
     */
    public boolean onBack() {
        if (multipleMode) {
            resetMultipleMode();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_no_picture:
                Intent mIntent = new Intent(getActivity(), CameraActivity.class);
                mIntent.putExtra("from", "cameraBtn");
                getActivity().startActivity(mIntent);
                if (AnalyticsUtils.isFirstLaunch(getActivity())) {
                    AnalyticsUtils.logEvent(getActivity(), "相册-相机-first");
                }
                AnalyticsUtils.logEvent(getActivity(), "相册-相机");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_media, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ad resources held by the adapter are freed when the fragment itself is destroyed, not
        // when only its view is.
        adapter.releaseAdRes();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroys the loader together with the view, because the loader calls back into this
        // fragment's views.
        mediaLoader.onDestroy();
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(View v, Item item, int position) {
        if (item.path == null) {
            Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!new File(item.path).exists()) {
            Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!multipleMode) {
            GalleryMainActivity activity = (GalleryMainActivity) getActivity();
            if (activity != null) {
                // When the gallery was opened to pick a photo for the Beauty, Magic, simple camera
                // or PIP screen, the photo is returned as a file URI with RESULT_OK and the
                // gallery closes.
                if (BeautyActivity.class.getSimpleName().equals(activity.getmFrom())) {
                    if (SelectionChecker.assertAddSelection(getActivity(), item)) {
                        Intent result = new Intent();
                        Uri selectionUri = new Uri.Builder().scheme("file").path(item.path).build();
                        result.setData(selectionUri);
                        activity.setResult(Activity.RESULT_OK, result);
                        activity.finish();
                    }
                } else if (MagicLocalActivity.class.getSimpleName().equals(activity.getmFrom()) || SimpleCameraActivity.class.getSimpleName().equals(activity.getmFrom())) {
                    if (SelectionChecker.assertAddSelection(getActivity(), item)) {
                        Intent result = new Intent();
                        Uri selectionUri = new Uri.Builder().scheme("file").path(item.path).build();
                        result.setData(selectionUri);
                        activity.setResult(Activity.RESULT_OK, result);
                        activity.finish();
                    }
                } else if (EffectPIPActivity.class.getSimpleName().equals(activity.getmFrom())) {
                    if (SelectionChecker.assertAddSelection(getActivity(), item)) {
                        Intent result = new Intent();
                        Uri selectionUri = new Uri.Builder().scheme("file").path(item.path).build();
                        result.setData(selectionUri);
                        activity.setResult(Activity.RESULT_OK, result);
                        activity.finish();
                    }
                } else if (GridActivity.class.getSimpleName().equals(activity.getmFrom())) {
                    // The Grid screen receives a detached copy of the item and the gallery stays
                    // open, so several photos can be added.
                    if (SelectionChecker.assertAddSelection(getActivity(), item)) {
                        activity.updateGridSelect(Item.detachedCopy(item));
                    }
                } else if (activity.getIntent().hasExtra("cameraFROM") && "cameraFROM".equals(activity.getIntent().getStringExtra("cameraFROM"))) {
                    Intent intent = new Intent(getActivity(), MediaPreviewActivity.class);
                    intent.putExtra("extra_album", album);
                    intent.putExtra("cameraFROM", "cameraFROM");
                    intent.putExtra("from", "_from_album");
                    intent.putExtra("extra_item", item);
                    intent.putExtra("createTimeMillis", activity.createTimeMillis);
                    startActivity(intent);
                    if (AnalyticsUtils.isFirstLaunch(getActivity())) {
                        AnalyticsUtils.logEvent(getActivity(), "相册图片列表-查看图片-first");
                    }
                    AnalyticsUtils.logEvent(getActivity(), "相册图片列表-查看图片");
                } else {
                    Intent intent = new Intent(getActivity(), MediaPreviewActivity.class);
                    intent.putExtra("extra_album", album);
                    intent.putExtra("extra_item", item);
                    intent.putExtra("from", "_from_album");
                    intent.putExtra("createTimeMillis", activity.createTimeMillis);
                    startActivity(intent);
                    if (AnalyticsUtils.isFirstLaunch(getActivity())) {
                        AnalyticsUtils.logEvent(getActivity(), "相册图片列表-查看图片-first");
                    }
                    AnalyticsUtils.logEvent(getActivity(), "相册图片列表-查看图片");
                }
            }
        } else {
            // Toggles based on membership of the item in allItems at this position, so the toast
            // checks above still apply in multiple mode.
            if (selectedItems.contains(allItems.get(position))) {
                cancelPhotoSelect(v, position);
            } else {
                checkOneImage(v, position);
            }
        }
    }

    @Override
    public void onItemLongClick(View v, Item item, int position) {
        if (item.path == null) {
            Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!new File(item.path).exists()) {
            Toast.makeText(getActivity(), getString(R.string.the_picture_does_not_exist_or_is_damaged), Toast.LENGTH_SHORT).show();
            return;
        }
        GalleryMainActivity activity = (GalleryMainActivity) getActivity();
        if (activity != null) {
            // Multiple selection is not offered when picking for another screen
            if (BeautyActivity.class.getSimpleName().equals(activity.getmFrom()) || MagicLocalActivity.class.getSimpleName().equals(activity.getmFrom()) || SimpleCameraActivity.class.getSimpleName().equals(activity.getmFrom()) || EffectPIPActivity.class.getSimpleName().equals(activity.getmFrom()) || GridActivity.class.getSimpleName().equals(activity.getmFrom())) {
                return;
            }
        }
        multipleMode = true;
        if (!selectedItems.contains(allItems.get(position))) {
            checkOneImage(v, position);
            if (AnalyticsUtils.isFirstLaunch(getActivity())) {
                AnalyticsUtils.logEvent(getActivity(), "相册图片列表-选中图片-first");
            }
            AnalyticsUtils.logEvent(getActivity(), "相册图片列表-选中图片");
        }
    }

    /**
     * Loads the host's default album. If it has none, nothing loads and the loading view stays
     * visible.
     */
    private void loadMedia() {
        if (mediaLoader == null) {
            mediaLoader = new AlbumMediaLoader();
        }
        album = ((GalleryMainActivity) getActivity()).getDefaultAlbum();
        if (album != null) {
            mediaLoader.onCreate(getActivity(), this);
            mediaLoader.restartLoad(album, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        emptyLayout = (RelativeLayout) view.findViewById(R.id.rl_no_picture);
        loadingLayout = view.findViewById(R.id.loading_layout);
        // The loading view shows until the first result arrives in onAlbumMediaLoad.
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears checks and the selection only while in multiple mode. The toolbar title and menu are
     * reset in every case.
     */
    public void resetMultipleMode() {
        if (multipleMode) {
            multipleMode = false;
            if (selectedItems != null) {
                selectedItems.clear();
            }
            if (allItems != null) {
                for (Item item : allItems) {
                    item.checked = false;
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((GalleryMainActivity) activity).updateToolbarTitle(R.string.gallery_main_my_album);
            ((MenuUpdater) activity).updateMenu(1);
        }

    }

    /**
     * Switches to another album by destroying and recreating the loader before restarting it.
     * Before loadMedia has created the loader this call does nothing, and a null album shows the
     * empty layout.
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
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Works only with exactly one checked item. It resolves the content URI to a file path and
     * opens the share screen in share-only mode; for any other count a toast is shown.
     */
    public void shareOneImage() {
        if (getActivity() != null) {
            if (selectedItems != null && selectedItems.size() == 1) {
                Item item = selectedItems.get(0);
                if (SelectionChecker.assertAddSelection(getActivity(), item)) {
                    Uri uri = item.getContentUri();
                    Uri sourceuri = Uri.fromFile(new File(PathResolver.getPath(getActivity(), uri)));
                    Intent it = new Intent(getActivity(), EditShareActivity.class);
                    it.putExtra("image_uri", sourceuri);
                    it.putExtra("from", "_from_folder_detail");
                    it.putExtra("start_type", EditResultActivity.StartType.OnlyShareResult);
                    it.putExtra("share_from", "share_from_album");
                    startActivity(it);
                }
            } else {
                Toast.makeText(getActivity(), "請選擇單張圖片分享", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Like shareOneImage, it needs exactly one checked item and opens the beauty editor on its
     * file, but it shows no toast for other counts.
     */
    public void editOneImage() {
        if (getActivity() != null) {
            if (selectedItems != null && selectedItems.size() == 1) {
                Item item = selectedItems.get(0);
                if (SelectionChecker.assertAddSelection(getActivity(), item)) {
                    Uri uri = item.getContentUri();
                    Uri sourceuri = Uri.fromFile(new File(PathResolver.getPath(getActivity(), uri)));
                    Intent it = new Intent(getActivity(), BeautyActivity.class);
                    it.putExtra("from", "gallery_folder_detail");
                    it.putExtra("beauty_input_uri", sourceuri);
                    startActivity(it);
                }
            }
        }
    }

    /**
     * The dialog has only a Cancel button, and its message starts with an empty count that
     * updateDeleteDialog fills in later.
     */
    public void showDeleteDialog() {
        deleteDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.multiple_photo_delete_dialog_title).setMessage(getActivity().getString(R.string.multiple_photo_delete_dialog_message, "")).
                setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag makes the next delete step take the done branch, so
                        // files already deleted stay deleted and the rest are kept.
                        deleting = false;
                        resetMultipleMode();
                        dialog.dismiss();
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, including those from the done step and from
                // onAlbumMediaLoad, so no later delete step continues after the dialog is gone.
                deleting = false;
            }
        }).create();
        deleteDialog.setCanceledOnTouchOutside(false);
        // Swallows all key events so the dialog cannot be closed with the back key
        deleteDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        deleteDialog.show();
    }

    /**
     * Rewrites the text in the AlertDialog's built-in message view; for example cur 2 and total 5
     * put "2/5" into the message string.
     */
    public void updateDeleteDialog(int cur, int total) {
        if (deleteDialog != null) {
            TextView tvMessage = (TextView) deleteDialog.findViewById(android.R.id.message);
            tvMessage.setText(getActivity().getString(R.string.multiple_photo_delete_dialog_message, cur + "/" + total));
        }
    }

    /**
     * Creates the fragment and stores the top and bottom padding values in fields declared by
     * AlbumBaseFragment.
     */
    public static AlbumMediaFragment newInstance(int top, int bottom) {
        AlbumMediaFragment fragment = new AlbumMediaFragment();
        fragment.topPadding = top;
        fragment.bottomPadding = bottom;
        return fragment;
    }

    /**
     * True by default, and nothing here changes it, so loads always take the date-grouping path.
     */
    private boolean groupByDate = true;
}
