/*
 * Shows the files stored in vault folder 1 as a three-column grid and lets the user long-press
 * into a multi-select mode to restore chosen files, or return from a picker to move new images
 * into the vault. vaultItems is the one list shared by the adapter, selection, title and empty
 * view; decodeSelection mirrors the items whose selected flag is set. Restore and encode each open
 * a progress dialog fed by a background thread that posts pacing messages to a main-looper
 * Handler. When the vault manager reports encoding finished, the source images are deleted and a
 * refresh message reloads folder 1 through setVaultData.
 */
package com.ralderex.app.album.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lionmobi.cfilter.utils.ScreenUtils;
import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.R;
import com.ralderex.app.album.activity.VaultActivity;
import com.ralderex.app.album.adapter.grid.ImageGridAdapter;
import com.ralderex.app.album.vault.VaultDataManager;
import com.ralderex.app.album.vault.VaultExecutorCounter;
import com.ralderex.app.album.vault.model.pojo.VaultFile;
import com.ralderex.app.album.vault.model.pojo.VaultFileState;
import com.ralderex.app.common.views.ProgressDialogView;
import com.ralderex.app.common.views.ProgressView;
import com.ralderex.app.matisse.internal.entity.Item;
import com.ralderex.app.util.Logger;
import com.ralderex.app.utils.MediaFileUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VaultImageFragment extends AlbumBaseFragment implements ImageGridAdapter.OnItemClickListener,
        VaultDataManager.EncodeListener {
    /**
     * Created by setVaultData, so that must run before onViewCreated builds the adapter over it;
     * later reloads clear and refill this same list.
     */
    private List<VaultFileState> vaultItems;
    private RecyclerView recyclerView;
    private int itemSpacing;
    final private int spanCount = 3;
    private boolean multipleMode;//是否处于多选模式
    private TextView decodeButton;
    private ImageGridAdapter adapter;
    private int thumbnailSize = 18;

    //decode相关
    private List<VaultFileState> decodeSelection = new ArrayList<>();
    /**
     * Set while decode progress messages are arriving; startDecode then reshows the running dialog
     * instead of starting a second thread.
     */
    private boolean decoding = false;
    /**
     * The message codes 20 to 24 only have to differ from each other; they are matched in the
     * handler below.
     */
    private final int MSG_DECODE_PROGRESS = 20;
    private final int MSG_DECODE_DONE = 21;
    private ProgressView decodeProgressDialog;
    private ProgressDialogView decodeDialog;

    //encode相关
    public List<Item> selectedItems;
    /**
     * Like decoding, this guards startEncode against a second run while progress is still posting.
     */
    private boolean encoding = false;
    private final int MSG_ENCODE_PROGRESS = 22;
    private final int MSG_ENCODE_DONE = 23;
    private final int MSG_REFRESH = 24;
    private ProgressDialogView encodeDialog;

    private View emptyLayout;
    private FloatingActionButton addButton;
    /**
     * Request code used to start the picker; onActivityResult only handles results that carry it.
     */
    private final int REQUEST_PICK = 0x10;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, so the
     * dialog and list updates below run there, not on the worker threads.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DECODE_PROGRESS: {
                    decoding = true;
                    int progress = msg.arg1;
                    int total = msg.arg2;
                    // The percentage is computed in float, e.g. progress 3 of total 4 gives
                    // (int)(3*100*1f/4) = 75; since arg1 counts from 0, the last progress message
                    // shows (3/4) and only DONE sets 100.
                    if (progress <= total) {
                        if (decodeDialog != null) {
                            if (decodeDialog.isShowing() && isAdded()) {
                                decodeDialog.updateProgress((int) (progress * 100 * 1f / total));
                                decodeDialog.updateProgressText(getString(R.string.picture_decode),
                                        "(" + progress + "/" + total + ")");
                            }
                        }
                    }
                    break;
                }
                // Clears the flag first, so the next decode request starts fresh even if the
                // dialog is gone.
                case MSG_DECODE_DONE: {
                    decoding = false;
                    if (decodeDialog != null) {
                        decodeDialog.updateProgress(100);
                        decodeDialog.setComplete(true, R.string.picture_decode_success);
                    }
                    break;
                }

                case MSG_ENCODE_PROGRESS: {
                    encoding = true;
                    int progress = msg.arg1;
                    int total = msg.arg2;
                    if (progress <= total) {
                        if (encodeDialog != null) {
                            if (encodeDialog.isShowing() && isAdded()) {
                                encodeDialog.updateProgress((int) (progress * 100 * 1f / total));
                                encodeDialog.updateProgressText(getString(R.string.picture_encode),
                                        "(" + progress + "/" + total + ")");
                            }
                        }
                    }
                    break;
                }
                case MSG_ENCODE_DONE: {
                    encoding = false;
                    if (encodeDialog != null) {
                        encodeDialog.updateProgress(100);
                        encodeDialog.setComplete(true, R.string.picture_encode_success);
                    }
                    break;
                }
                // Rescans media, then rebuilds vaultItems from folder 1, so images just moved into
                // the vault appear.
                case MSG_REFRESH: {
                    MediaFileUtils.scanMediaFile(MagicPhotoApplication.getInstance());
                    List<VaultFile> tempVaultItems = new ArrayList<>();
                    tempVaultItems.addAll(VaultDataManager.getInstance().getPrivacyFileByFolderId(1));
                    setVaultData(tempVaultItems);
                    break;
                }

            }
        }
    };

    /**
     * Returns the URL-decoded name of the file's parent directory, e.g. "/a/b/My%20Pics/x.jpg"
     * gives "My Pics"; an empty path gives "My Images", and a decoding error is logged and gives
     * null.
     */
    private String getFolderName(String path) {
        File f = new File(path);
        String folderName;
        if (TextUtils.isEmpty(path)) {
            folderName = "My Images";
        } else {
            String parentPath = f.getParent();
            int idx = parentPath.lastIndexOf("/");
            folderName = null;
            String fileStr = parentPath.substring(idx + 1, parentPath.length());

            try {
                folderName = URLDecoder.decode(fileStr, "UTF-8");
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return folderName;
    }

    /**
     * Reads the old flag first so the item is removed from or added to decodeSelection by its
     * state before the click, keeping list and flag in step.
     */
    private void toggleSelection(int position) {
        boolean old = vaultItems.get(position).selected;
        if (old) {
            decodeSelection.remove(vaultItems.get(position));
        } else {
            decodeSelection.add(vaultItems.get(position));
        }
        decodeButton.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.GONE);
        decodeButton.setText(getString(R.string.vault_space_decode_txt, decodeSelection.size()));
        // The flag is flipped only after the list update so both steps use the same old value.
        vaultItems.get(position).selected = !old;
        adapter.notifyItemChanged(position);
        updateTitle();
    }

    /**
     * Shows the shared decode dialog, reset to zero, and starts a thread that only paces progress
     * messages; the restore calls themselves are made by the decode button's click handler.
     */
    private void startDecode() {
        if (decoding) {
            if (decodeDialog != null && !decodeDialog.isShowing()) {
                decodeDialog.show();
            }
            return;
        }
        if (decodeDialog == null) {
            ProgressDialogView.ProgressDialogBuilder builder =
                    new ProgressDialogView.ProgressDialogBuilder(getActivity());
            decodeDialog = builder.setMax(100)
                    .setListener(new ProgressDialogView.CancelListener() {
                        @Override
                        public void cancelClicked() {
                            decodeDialog.dismiss();
                        }
                    }).build();
            decodeDialog.setCanceledOnTouchOutside(false);
        } else {
            decodeDialog.updateProgress(0);
        }
        decodeDialog.show();
        decodeDialog.setComplete(false);
        decodeDialog.updateProgress(0);
        decodeDialog.updateProgressText(getString(R.string.picture_decode));
        // Captured before the thread starts because the click handler clears decodeSelection right
        // after this call returns.
        final int totalCount = decodeSelection.size();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Each item waits 500 ms when more than two are selected, otherwise 1000 ms, e.g.
                // 4 items post progress over about 2 s and 2 items over about 2 s too.
                for (int i = 0; i < totalCount; i++) {
                    Message msg = new Message();
                    msg.what = MSG_DECODE_PROGRESS;
                    msg.arg1 = i;
                    msg.arg2 = totalCount;
                    try {
                        if (totalCount > 2) {
                            Thread.sleep(500L);
                        } else {
                            Thread.sleep(1000L);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendMessage(msg);
                }
                handler.sendEmptyMessage(MSG_DECODE_DONE);
            }
        }).start();
    }

    /**
     * In multi-select mode the title shows selected over total, e.g. "2/10"; otherwise the gallery
     * title.
     */
    private void updateTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            int total = vaultItems.size();
            String countStr =
                    decodeSelection.size() + "/" + total;
            String title = !isMultipleMode() ? activity.getResources().getString(R.string.title_privacy_gallery) : countStr;
            ((VaultActivity) activity).updateToolbarTitle(title);
        }
    }

    /**
     * Same dialog and pacing pattern as startDecode, driven by the size of selectedItems.
     */
    private void startEncode() {
        if (encoding) {
            if (encodeDialog != null && !encodeDialog.isShowing()) {
                encodeDialog.show();
            }
            return;
        }
        if (encodeDialog == null) {
            ProgressDialogView.ProgressDialogBuilder builder =
                    new ProgressDialogView.ProgressDialogBuilder(getActivity());
            encodeDialog = builder.setMax(100)
                    .setListener(new ProgressDialogView.CancelListener() {
                        @Override
                        public void cancelClicked() {
                            encodeDialog.dismiss();
                        }
                    }).build();
            encodeDialog.setCanceledOnTouchOutside(false);
        } else {
            encodeDialog.updateProgress(0);
        }
        encodeDialog.show();
        encodeDialog.setComplete(false);
        encodeDialog.updateProgress(0);
        encodeDialog.updateProgressText(getString(R.string.picture_encode));
        new Thread(new Runnable() {
            @Override
            public void run() {

                // selectedItems is read on the worker thread when it runs, so onActivityResult
                // assigns it before calling startEncode.
                int totalCount = selectedItems.size();
                for (int i = 0; i < totalCount; i++) {
                    Message msg = new Message();
                    msg.what = MSG_ENCODE_PROGRESS;
                    msg.arg1 = i;
                    msg.arg2 = totalCount;
                    try {
                        if (totalCount > 2) {
                            Thread.sleep(500L);
                        } else {
                            Thread.sleep(1000L);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendMessage(msg);
                }
                handler.sendEmptyMessage(MSG_ENCODE_DONE);
            }
        }).start();
    }

    /**
     * Rebuilds vaultItems in place from folder 1 with all items unselected, then always shows the
     * grid and hides the empty view.
     */
    private void loadVaultFiles() {
        vaultItems.clear();
        List<VaultFile> tempVaultItems = new ArrayList<>();
        tempVaultItems.addAll(VaultDataManager.getInstance().getPrivacyFileByFolderId(1));
        for (VaultFile vaultFile : tempVaultItems) {
            VaultFileState vfState = new VaultFileState();
            vfState.selected = false;
            vfState.file = vaultFile;
            vfState.path = getFolderName(vaultFile.sourcePath);
            vaultItems.add(vfState);
        }
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Called back by VaultDataManager with the URIs it stored; any picked item whose file path
     * equals one of them has its source image deleted, and a refresh is queued.
     */
    @Override
    public void encodeFinished(List<Uri> encodeUri) {
        List<Item> checkedList = new ArrayList(selectedItems);
        List<Item> toDelete = new ArrayList<>();
        for (Item item : checkedList) {
            for (Uri uri : encodeUri) {
                Uri fileUri =
                        MediaFileUtils.contentUri2FileUri(getActivity(), item.uri);
                // An item is added once per matching URI, so with duplicate URIs it is listed, and
                // deleted, more than once.
                if (fileUri != null && fileUri.getPath().equals(uri.getPath())) {
                    toDelete.add(item);
                }
            }
        }

        for (Item item : toDelete) {
            Log.d("jdoe", "deletePhoto: " + MediaFileUtils.deleteImage(getActivity(), item));
        }

        // The reload goes through the handler so it runs on the handler's thread whatever thread
        // delivered this callback.
        handler.sendEmptyMessage(MSG_REFRESH);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vault_image, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so events reach onEventMainThread for the whole
        // fragment lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        decodeButton = view.findViewById(R.id.decode_btn);
        decodeButton.setText(getString(R.string.vault_space_decode_txt, 0));
        emptyLayout = view.findViewById(R.id.empty_layout);

        recyclerView = view.findViewById(R.id.vault_image_recycler);

        // Real metrics give the full display width, which the thumbnail size below is based on.
        DisplayMetrics realMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);

        itemSpacing = ScreenUtils.dpToPx(getActivity(), 1);

        // set a StaggeredGridLayoutManager with 3 number of columns and vertical orientation
        StaggeredGridLayoutManager staggeredGridLayoutManager =
                new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(staggeredGridLayoutManager);

        // Every item gets itemSpacing on all four sides, and the list itself gets the same padding
        // below.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                    RecyclerView.State state) {
                outRect.set(itemSpacing, itemSpacing, itemSpacing, itemSpacing);
            }


            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }
        });
        recyclerView.setPadding(itemSpacing, itemSpacing, itemSpacing, itemSpacing);

        // Each column loses two item margins and the grid loses two paddings, 3*2+2 = 8 spacings;
        // e.g. 1080 px wide with 3 px spacing gives (1080-24)/3 = 352 px per item.
        adapter = new ImageGridAdapter(getActivity(), vaultItems, thumbnailSize,
                (realMetrics.widthPixels - (8 * itemSpacing)) / spanCount);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        decodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    // Order matters: startDecode captures the count, each selected file is
                    // restored, the items leave the grid, and only then does resetMultipleMode
                    // clear decodeSelection.
                    if (decodeSelection != null && decodeSelection.size() > 0) {
                        startDecode();

                        for (VaultFileState vaultFileState : decodeSelection) {
                            if (vaultFileState.file != null) {
                                VaultDataManager.getInstance()
                                        .restorePrivacyFile(activity, vaultFileState.file.getFileId());
                            }
                        }

                        // removeAll must run before resetMultipleMode, which empties
                        // decodeSelection.
                        vaultItems.removeAll(decodeSelection);
                        adapter.notifyDataSetChanged();
                        resetMultipleMode();
                        if (vaultItems.size() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(activity,
                                activity.getString(R.string.vault_image_no_image_selected_notice),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // The add button stays hidden here and is hidden again on every selection toggle.
        addButton = view.findViewById(R.id.fab_add);
        addButton.setVisibility(View.GONE);
    }

    public boolean isMultipleMode() {
        return multipleMode;
    }

    /**
     * The picker returns its items as a serializable list under "grid_selected_photos"; they
     * become selectedItems, the progress dialog starts, and their file URIs are passed to the
     * vault manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK: {
                if (resultCode == Activity.RESULT_OK) {
                    selectedItems = new ArrayList<>();

                    selectedItems.addAll(
                            (ArrayList) data.getSerializableExtra("grid_selected_photos"));
                    startEncode();

                    List<Uri> uriList = new ArrayList<>();
                    for (Item item : selectedItems) {
                        Uri uri = MediaFileUtils.contentUri2FileUri(getContext(), item.getContentUri());
                        uriList.add(uri);
                    }
                    // Registers this fragment as the encode listener so encodeFinished is called
                    // when the items have been moved into folder 1.
                    VaultDataManager.getInstance().registerVaultCallback(VaultImageFragment.this)
                            .itemsToPrivacy(uriList, 1);
                }
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(VaultImageFragment.this);
    }

    /**
     * Only counters of executor type 16 are handled: a finished counter reloads the grid and
     * closes decodeProgressDialog, an unfinished one forwards its executeCount as progress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VaultExecutorCounter event) {
        if (event.executorType == 16) {
            if (event.isFinished) {
                loadVaultFiles();
                if (decodeProgressDialog != null) {
                    decodeProgressDialog.dismiss();
                }
            } else {
                if (decodeProgressDialog != null) {
                    decodeProgressDialog.updateProgress(event.executeCount);
                }
            }
        }
    }

    /**
     * On showing, the grid or the empty view is chosen by whether vaultItems has entries; on
     * hiding, multi-select is left so it never persists across tabs.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            Activity activity = getActivity();
            if (activity != null) {
                ((VaultActivity) activity).hideToolbar(false);
            }

            boolean hasMedia = vaultItems != null && vaultItems.size() > 0;
            if (hasMedia) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }

            updateTitle();
        } else {
            resetMultipleMode();
        }
    }

    /**
     * Outside multi-select the tap opens the detail view only when the host implements
     * ImageDetailListener.
     */
    @Override
    public void onItemClick(View v, int position) {
        if (multipleMode) {//多选模式下，点击表示toggle
            toggleSelection(position);
        } else { //非多选模式下，代表展开大图
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (activity instanceof ImageDetailListener) {
                    ((ImageDetailListener) activity).showImageDetail(vaultItems, position,
                            vaultItems.get(position));
                }
            }
        }
    }

    /**
     * A long press enters multi-select and selects the pressed item in the same step.
     */
    @Override
    public void onItemLongClick(View v, int position) {//长按切换至多选模式
        multipleMode = true;
        toggleSelection(position);
    }

    public void onBack() {
        resetMultipleMode();
    }

    /**
     * Clears every selection flag and decodeSelection, hides the decode button and refreshes the
     * grid; updateTitle then shows the plain gallery title because multipleMode is already false.
     */
    public void resetMultipleMode() {
        multipleMode = false;
        adapter.notifyItemChanged(0);
        if (decodeSelection != null) {
            decodeSelection.clear();
        }
        if (vaultItems != null) {
            for (VaultFileState vaultItem : vaultItems) {
                vaultItem.selected = false;
            }
        }
        if (decodeButton != null) {
            decodeButton.setVisibility(multipleMode ? View.VISIBLE : View.GONE);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateTitle();
    }

    /**
     * Returns this so it can be chained on a new instance; before the view exists it only fills
     * the list, and afterwards it also refreshes the adapter and shows the grid even when the list
     * is empty.
     */
    public VaultImageFragment setVaultData(List<VaultFile> vaultData) {
        thumbnailSize = 18;
        if (vaultItems == null) {
            vaultItems = new ArrayList<>();
        } else {
            vaultItems.clear();
        }

        for (VaultFile vaultItem : vaultData) {
            VaultFileState vfState = new VaultFileState();
            vfState.selected = false;
            vfState.file = vaultItem;
            vfState.path = getFolderName(vaultItem.sourcePath);
            vaultItems.add(vfState);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }

        return this;
    }

    /**
     * A null argument is ignored; otherwise the shared list is replaced in place and the adapter
     * refreshed.
     */
    public void updateDataManually(List<VaultFileState> vFileState) {
        if (null != vFileState) {
            vaultItems.clear();
            vaultItems.addAll(vFileState);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The host activity implements this to show one item full size, receiving the whole list so it
     * can page through it.
     */
    public interface ImageDetailListener {
        void showImageDetail(List<VaultFileState> vaultItems, int position, VaultFileState state);
    }
}
