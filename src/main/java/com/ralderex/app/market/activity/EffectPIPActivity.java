/*
 * Loads a photo and a PIP frame into a PipEditor that draws on a surface view, lets the user
 * switch frames from a horizontal list, and saves the result. The photo comes from the intent,
 * from the uri stash, or from a gallery pick started when neither supplies one, and loadFrame runs
 * only once a photo is known. photoUri and frameName are the shared state: the frame list updates
 * frameName, and every load reads both. Saving goes through PipEditor, then PictureSaver, then the
 * general result screen. The frame button leaves through the frame market, which comes back by
 * start().
 */
package com.ralderex.app.market.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lionmobi.cfilter.utils.FileUtils;
import com.ralderex.app.R;
import com.ralderex.app.common.activity.BaseActivity;
import com.ralderex.app.common.activity.GeneralResultActivity;
import com.ralderex.app.utils.PictureSaver;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.market.adapter.ItemClickListener;
import com.ralderex.app.market.adapter.MagicStyleAdapter;
import com.ralderex.app.market.adapter.bean.PIPConfigBean;
import com.ralderex.app.market.pip.PipEditor;
import com.ralderex.app.market.widget.PIPBackView;
import com.ralderex.app.market.widget.PIPSurfaceView;
import com.ralderex.app.util.Logger;
import com.ralderex.app.util.stash.UriStash;
import com.ralderex.app.utils.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts a photo into a PIP frame. Extras: "zipFileName" (frame name), "from" (caller), and the
 * photo as "imgUri" or, with "stashUri", from the shared uri stash. Without a photo the gallery
 * is opened to pick one. The frame list below the picture switches between the frames on the
 * device; the frame button opens the frame market.
 */
public class EffectPIPActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code of the gallery pick, answered in onActivityResult.
     */
    private static final int REQUEST_PICK = 1;

    private PipEditor editor;
    private PIPSurfaceView surfaceView;
    private PIPBackView backView;
    private View progress;
    /**
     * Null until a photo arrives; loading and saving wait for it.
     */
    private Uri photoUri;
    /**
     * Frame name as used for its zip and config directory; it falls back to the first built-in
     * frame when the intent names none.
     */
    private String frameName;

    /**
     * With stashUri the photo is taken from UriStash, so the caller must fill the stash first, as
     * the frame button does.
     */
    public static void start(Context context, String zipFileName, boolean stashUri, String from) {
        Intent intent = new Intent(context, EffectPIPActivity.class);
        intent.putExtra("zipFileName", zipFileName);
        intent.putExtra("stashUri", stashUri);
        intent.putExtra("from", from);
        // An editor already open below the frame market is replaced, not stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect_pip);
        surfaceView = (PIPSurfaceView) findViewById(R.id.pip_surface_view);
        backView = (PIPBackView) findViewById(R.id.pip_back_view);
        progress = findViewById(R.id.pip_progress);
        findViewById(R.id.btn_pip_frame).setOnClickListener(this);
        findViewById(R.id.btn_pip_save).setOnClickListener(this);
        editor = new PipEditor(this, surfaceView);
        RecyclerView frameList = (RecyclerView) findViewById(R.id.pip_frame_list);
        frameList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        Intent intent = getIntent();
        frameName = intent.getStringExtra("zipFileName");
        if (TextUtils.isEmpty(frameName)) {
            frameName = PipEditor.localFrameNames[0];
        }
        String imgUri = intent.getStringExtra("imgUri");
        // An explicit "imgUri" wins over the stash, and the stash is read only when the flag asks
        // for it.
        if (!TextUtils.isEmpty(imgUri)) {
            photoUri = Uri.parse(imgUri);
        } else if (intent.getBooleanExtra("stashUri", false)) {
            photoUri = UriStash.retrieve();
        }
        // The list is filled before any photo exists, so a frame can be chosen while the gallery
        // pick is still open.
        frameList.setAdapter(frameAdapter());
        if (photoUri == null) {
            // Neither source gave a photo, so the gallery is opened for one, and the frame loads
            // when it answers.
            Intent pick = new Intent(this, GalleryMainActivity.class);
            pick.putExtra("gallery_from", EffectPIPActivity.class.getSimpleName());
            startActivityForResult(pick, REQUEST_PICK);
        } else {
            loadFrame();
        }
    }

    /**
     * The frames on the device: the built-in ones, then the downloaded zips that pass the
     * integrity check, each unpacked and its config.json read for the cover.
     */
    private MagicStyleAdapter frameAdapter() {
        // Built-in names come first in their fixed order, so they keep the leading positions of
        // the list.
        List<String> names = new ArrayList<>(Arrays.asList(PipEditor.localFrameNames));
        String[] files = new File(PipEditor.pipFilesDir).list();
        if (files != null) {
            // Sorted, so downloaded frames follow the built-ins in a stable alphabetical order,
            // whatever order the directory listing returns.
            Arrays.sort(files);
            for (String file : files) {
                // Only ".zip" entries count, with the suffix stripped: "frame1.zip" becomes
                // "frame1".
                String name = file.endsWith(".zip") ? file.substring(0, file.length() - 4) : null;
                // A name already present, such as a built-in frame that also has a zip on disk, is
                // skipped, and so is a zip that fails FileUtils' download and integrity check.
                if (name != null && !names.contains(name) && FileUtils.isPIPHasDownloadAndVerifyIntegrity(this, name)) {
                    names.add(name);
                }
            }
        }
        // Insertion-ordered, so adapter positions follow the order of names built above.
        final Map<String, PIPConfigBean> frames = new LinkedHashMap<>();
        for (String name : names) {
            // A frame whose unzip or config read throws, or whose config parses to null, is logged
            // and left out of the list instead of closing the screen.
            try {
                PipEditor.unzipConfigZip(this, name);
                PIPConfigBean config = new Gson().fromJson(FileHelper.readFile(
                        new File(PipEditor.getConfigDirPath(this, name) + "config.json")), PIPConfigBean.class);
                if (config != null) {
                    frames.put(name, config);
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        final MagicStyleAdapter adapter = new MagicStyleAdapter(this, frames);
        // Highlights the current frame; indexOf gives -1 when that frame did not make it into the
        // map.
        adapter.setSelectPosition(new ArrayList<>(frames.keySet()).indexOf(frameName));
        adapter.setOnItemClickListener(new ItemClickListener<String>() {
            @Override
            public void onItemCLickListener(String name, int position) {
                // The highlight moves even when no photo is loaded yet.
                adapter.setSelectPosition(position);
                adapter.notifyDataSetChanged();
                frameName = name;
                // Without a photo only frameName changes, and the later pick result loads that
                // frame.
                if (photoUri != null) {
                    loadFrame();
                }
            }
        });
        return adapter;
    }

    /** Runs after layout, since the frame is fitted to the size of the surface view. */
    private void loadFrame() {
        // Stays visible until init reports completion or an error.
        progress.setVisibility(View.VISIBLE);
        // Posting defers init until the surface view has been laid out and has a size.
        surfaceView.post(new Runnable() {
            @Override
            public void run() {
                editor.init(photoUri, frameName, new PipEditor.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        progress.setVisibility(View.GONE);
                        // The back layer is set up before the inner photo layer.
                        editor.showBack(backView);
                        editor.showInner();
                    }

                    @Override
                    public void onError(Exception e) {
                        progress.setVisibility(View.GONE);
                        Toast.makeText(EffectPIPActivity.this, R.string.oops, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_pip_frame) {
            // The frame market reopens this editor with the photo from the stash.
            UriStash.stash(photoUri);
            Intent intent = new Intent(this, MarketPIPActivity.class);
            // 112 is the launch code for the frame market opened from this editor; "pip_source"
            // carries this editor's own caller code through it.
            intent.putExtra("from", 112);
            intent.putExtra("pip_source", from());
            startActivity(intent);
        } else if (v.getId() == R.id.btn_pip_save && photoUri != null) {
            progress.setVisibility(View.VISIBLE);
            editor.save(new PipEditor.OnSaveListener() {
                @Override
                public void onSaveSuccess(String filePath) {
                    // Runs inside the save callback, before switching to the UI thread, and turns
                    // the editor's output file into the saved result Uri.
                    final Uri saved = PictureSaver.savePNGResult(EffectPIPActivity.this, Uri.fromFile(new File(filePath)));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            // The result screen gets the same caller code as this editor, and the
                            // editor closes behind it.
                            GeneralResultActivity.start(EffectPIPActivity.this, saved, GeneralResultActivity.ResultType.EDIT, from());
                            finish();
                        }
                    });
                }

                @Override
                public void onSaveError(Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            Toast.makeText(EffectPIPActivity.this, R.string.oops, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK) {
            // A cancel, or a result without a Uri, closes the editor, since it has nothing to
            // edit.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                photoUri = data.getData();
                loadFrame();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Editor resources are released before the activity itself is torn down.
        editor.free();
        super.onDestroy();
    }
}
