/*
 * Runs a photo editor: it takes an image Uri from intent extras, a shared or external intent, or a
 * gallery pick, shows it in a MagicImageDisplay GL view, and attaches one EditFragment at a time
 * for each EditType tool. Tool buttons go through itemClickListener to showEdit, which attaches
 * the fragment and slides the title bar away. Fragments report back through editListener, which
 * detaches them and records tool names in usedEdits and pickedEffects. currentType is the shared
 * state that tells done, reset and back whether a tool is open. Saving writes the display's origin
 * image off the UI thread and hands the Uri to ResultHandler, which returns it to an external
 * caller or opens the result screen. Setup runs only once both storage permissions are granted,
 * either in onCreate or when the permission screen returns.
 */
package com.ralderex.app.beauty.activity;

import android.animation.Animator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lionmobi.cfilter.CFilter;
import com.lionmobi.cfilter.display.MagicImageDisplay;
import com.lionmobi.cfilter.utils.FileUtils;
import com.lionmobi.photoedit.sticker.StickerData;
import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.R;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.AppLinks;
import com.ralderex.app.util.BackgroundExecutor;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.util.Logger;
import com.ralderex.app.util.ToastUtils;
import com.ralderex.app.matisse.internal.utils.PathResolver;
import com.ralderex.app.util.stash.UriStash;
import com.ralderex.app.common.activity.BaseActivity;
import com.ralderex.app.common.activity.GeneralResultActivity;
import com.ralderex.app.common.activity.RuntimePermissionActivity;
import com.ralderex.app.common.ads.AdLoader;
import com.ralderex.app.common.ads.AdViewFiller;
import com.ralderex.app.common.ads.MarketRepository;
import com.ralderex.app.common.preload.PreAdManager;
import com.ralderex.app.common.model.FilterCategory;
import com.ralderex.app.common.model.FilterItem;
import com.ralderex.app.common.model.FilterMarketResponse;
import com.ralderex.app.common.model.LocalServerConfig;
import com.ralderex.app.utils.PictureSaver;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.common.utils.callback.ResultCallback;
import com.ralderex.app.common.utils.AdIds.GmsAdIds;
import com.ralderex.app.common.utils.analytics.EventLogger;
import com.ralderex.app.common.views.AlertDialogHelper;
import com.ralderex.app.common.views.edit.EditFragment;
import com.ralderex.app.common.views.edit.adjust.AdjustEditFragment;
import com.ralderex.app.common.views.edit.crop.CropEditFragment;
import com.ralderex.app.common.views.edit.filter.FilterEditFragment;
import com.ralderex.app.common.views.edit.perspective.PerspectiveEditFragment;
import com.ralderex.app.common.views.edit.doodle.DoodleEditFragment;
import com.ralderex.app.common.views.edit.rotate.RotateEditFragment;
import com.ralderex.app.common.views.edit.shape.ShapeEditFragment;
import com.ralderex.app.common.views.edit.text.TextEditFragment;
import com.ralderex.app.common.views.edit.mosaic.MosaicEditFragment;
import com.ralderex.app.common.views.edit.sticker.StickerEditFragment;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.main.activity.NewMainActivity;
import com.ralderex.app.main.utils.BitmapLoader;
import com.ralderex.app.market.activity.EffectPIPActivity;
import com.ralderex.app.view.load.LoadingDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeautyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * One fragment per EditType, sized to the number of constants. createFragments fills it and
     * requestResetFragment swaps entries. A type whose fragment could not be instantiated has no
     * entry, so lookups return null and showEdit then attaches nothing for it.
     */
    private final Map<EditType, EditFragment> fragmentsByType = new ArrayMap<>(EditType.values().length);
    /**
     * Effect names of tools closed with a true first cacheData flag in onHide.
     */
    public ArrayList<String> pickedEffects = new ArrayList<>();
    /**
     * Grows on every tool close in onHide, and on pip or retouch launch with "PipView" or
     * "BeautyView". Duplicates are kept; onBackPressed logs its size and each entry.
     */
    public ArrayList<String> usedEdits = new ArrayList<>();
    private TextView editTypeText;
    private View pipLayout;
    private View retouchLayout;

    private View eraserView;
    private View alphaView;
    private View handleBar;
    private View resetView;
    private View doneView;
    /**
     * Created in onCreate before the permission check, so it exists by the time any result
     * arrives. Its origin Uri is what save, pip and retouch read.
     */
    private MagicImageDisplay magicImageDisplay;
    /**
     * The image the editor opened with. Gallery and face-beauty results replace it, and
     * hasUnsavedChanges compares it with the display's origin Uri.
     */
    private Uri inputUri;

    private FrameLayout adLayout;
    private AdViewFiller adItem;
    private AdLoader adLoader;
    private LocalServerConfig serverConfig;
    /**
     * These three are final with constant initializers, so they are compile-time constants and can
     * serve as case labels in onActivityResult; dropping final would stop that switch compiling.
     */
    private final int requestGallery = 1;
    private final int requestFaceBeauty = 2;
    private final int requestPermission = 3;
    /**
     * Entry source. A "from" extra overrides a "gridFrom" value read earlier. It decides exit
     * routing, chooser visibility and the preview-guide flag.
     */
    private String sourceFrom;
    /**
     * Stays null until the permission-granted setup creates it. onHide and ResultHandler call
     * dismiss on it without a null check, so they rely on that setup having run.
     */
    public LoadingDialog loadingDialog = null;

    /**
     * Read from "beauty_type" in applyDirectEdit as "sticker", "filter" or "pip"; onSuccess
     * auto-saves only when it matches the tool that succeeded.
     */
    private String beautyType;
    /**
     * Category key sent to MarketRepository when the filter market must be fetched remotely.
     */
    private String marketCategory = "market_category";
    /**
     * Reset when a gallery or face-beauty result loads an image; the elapsed seconds since it are
     * bucketed by pageDuration for the stay-time events.
     */
    private long startTime;

    /**
     * Launch option from "beauty_direct_action", default 0.
     */
    private int directAction;

    /**
     * Stamped by saveResult just before the background save starts. ResultHandler holds the result
     * until more than 5000 ms have passed since this value.
     */
    private long saveStartTime = 0;

    /**
     * Public so other code can flag that the editor must not open; onCreate clears it before
     * super.onCreate and reads it right after.
     */
    public boolean needsRedirect = false;

    /**
     * The tool whose fragment is attached, or null when none is. Done, reset, back, alpha and
     * eraser all branch on it.
     */
    private EditType currentType = null;
    private boolean saving = false;
    /**
     * Set by any tool, pip or retouch click; onBackPressed uses it to choose between the "exit
     * without edits" and "exit after edits" events.
     */
    public boolean hasEdited = false;

    View gestureGuideView;

    private SharedPreferences statShared;
    /**
     * From the "beauty_pip" extra; while true, hasUnsavedChanges is always true, so leaving always
     * prompts.
     */
    private boolean beautyPip = false;

    /**
     * Flattens the names of every item across all categories, in order. Example: categories
     * holding [a, b] and [c] give [a, b, c]. A null response, null category list or null item list
     * adds nothing, so the result is empty rather than null.
     */
    private List<String> collectItemNames(FilterMarketResponse response) {
        List<FilterItem> allItems = new ArrayList<>();
        List<String> result = new ArrayList<>();
        if (response != null && response.categories != null) {
            for (FilterCategory category : response.categories) {
                if (category.items != null) {
                    allItems.addAll(category.items);
                    for (FilterItem item : category.items) {
                        result.add(item.name);
                    }
                }
            }
        }
        return result;
    }

    /**
     * A null type only closes the open tool: it detaches the fragment, clears the title text and
     * slides the title bar back in. A non-null type opens that tool.
     */
    private void showEdit(EditType type) {
        if (type == null) {
            if (currentType != null) {
                Fragment curFragment = fragmentsByType.get(currentType);
                // Detach rather than remove keeps the fragment instance and its state in the
                // manager, so a later attach restores the same tool.
                getFragmentManager().beginTransaction()
                        .detach(curFragment)
                        .commitAllowingStateLoss();
                curFragment.setUserVisibleHint(false);
            }
            editTypeText.setText("");
            currentType = null;
            showTitleBar();
        }
        // For a null type this lookup finds nothing, because no null key is ever stored, so the
        // opening branch below is skipped.
        EditFragment fragment = fragmentsByType.get(type);
        if (fragment != null) {
            hideTitleBar();

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The first show must place the fragment in the container; replace also removes
            // whatever fragment the container held. After that, attach alone brings it back.
            if (!fragment.isAdded()) {
                ft.replace(R.id.image_edit_fragment_container, fragment);
            }

            ft.attach(fragment).commitAllowingStateLoss();
            fragment.setUserVisibleHint(true);
            currentType = type;
            // Title text comes from the type's titleRes, for example R.string.filter_text for
            // Filter.
            editTypeText.setText(getString(currentType.titleRes));


            // The done icon depends on where the editor was entered from: the "down" icon for the
            // main sticker and filter entries, the check icon otherwise.
            if (isEverFrom("main_sticker") || isEverFrom("main_filter")) {
                ((ImageView) findViewById(R.id.done_view)).setImageResource(R.drawable.down);
            } else {
                ((ImageView) findViewById(R.id.done_view)).setImageResource(R.drawable.gou);
            }

        }
    }


    /**
     * Closes any open tool as showEdit(null) would, then opens the sticker tool with the check
     * icon and hands it the given sticker list.
     */
    private void showStickerEdit(ArrayList<StickerData> stickerData) {
        if (currentType != null) {
            Fragment curFragment = fragmentsByType.get(currentType);
            getFragmentManager().beginTransaction()
                    .detach(curFragment)
                    .commitAllowingStateLoss();
            curFragment.setUserVisibleHint(false);
        }
        editTypeText.setText("");
        currentType = null;
        showTitleBar();

        // The cast relies on EditType.Sticker mapping to StickerEditFragment in the enum.
        StickerEditFragment fragment = (StickerEditFragment) fragmentsByType.get(EditType.Sticker);
        if (fragment != null) {
            hideTitleBar();

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (!fragment.isAdded()) {
                ft.replace(R.id.image_edit_fragment_container, fragment);
            }

            ft.attach(fragment).commitAllowingStateLoss();
            fragment.setUserVisibleHint(true);
            currentType = EditType.Sticker;
            editTypeText.setText(getString(currentType.titleRes));

            ((ImageView) findViewById(R.id.done_view)).setImageResource(R.drawable.gou);
            // The sticker list is passed only after the attach transaction is committed.
            fragment.updateStickerData(stickerData);
        }
    }

    /**
     * Acts only for "from_camera_filter" launches with a non-null sticker list. onCreate calls it
     * even when permissions are missing; then fragmentsByType is still empty, so showStickerEdit
     * only closes and finds no fragment to open.
     */
    private void readStickerExtras() {
        String beautyFrom = getIntent().getStringExtra("from");
        ArrayList<StickerData> data = getIntent().getParcelableArrayListExtra("key_intent_sticker_data");
        if (TextUtils.equals(beautyFrom, "from_camera_filter")) {
            // Builds a log dump with one sticker per line.
            StringBuffer sb = new StringBuffer();
            if (data != null) {
                for (StickerData oneData : data) {
                    sb.append(oneData.toString()).append("\n");
                }
                showStickerEdit(data);
                Log.d("BeautyDebug", "beautyFrom.data:" + sb.toString());
            }
        }

    }

    /**
     * Reads the image source and launch options from an intent. It is called in onCreate and again
     * after permission is granted, and must run before initImage, which reads inputUri and
     * sourceFrom.
     */
    private void applyIntentParams(Intent intent) {
        String type = intent.getType();

        // Starting value from the "beauty_input_uri" extra; the image-type branch below may
        // replace it.
        inputUri = intent.getParcelableExtra("beauty_input_uri");

        // Only an intent carrying the extra changes beautyPip, so a missing extra keeps the
        // current value.
        if (intent.hasExtra("beauty_pip")) {
            beautyPip = intent.getBooleanExtra("beauty_pip", false);
        }

        // The image branch applies only to intents whose MIME type contains "image".
        if (type != null && type.contains("image")) {
            // For external edit actions, the data string is resolved to a file path and wrapped in
            // a file Uri. An image sent as a stream (SEND) is read from the stream below.
            if (isExternalEditIntent(intent) && !intent.hasExtra(Intent.EXTRA_STREAM)) {
                final String path = intent.getDataString();
                // Both returns in this branch skip everything after the image branch, so
                // directAction, sourceFrom, the source analytics event and showInterstitial keep
                // their defaults for external edit intents without a stream.
                if (path == null) {
                    return;
                }
                Log.d("\u7b2c\u4e09\u65b9\u9009\u62e9\u56fe\u7247\u7f16\u8f91\u6253\u5f00AP\uff1a", "\u56fe\u7247uri--->" + path);
                Uri pathUri = Uri.parse(path);
                if (pathUri != null) {
                    // PathResolver turns the content Uri into a filesystem path; wrapping it in a
                    // file Uri lets initImage's File checks work on it.
                    String actualPath = PathResolver.getPath(this, pathUri);
                    inputUri = new Uri.Builder().scheme("file").path(actualPath).build();
                }
                return;

            } else {
                // A missing stream Uri or one without a path shows a toast and leaves.
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri == null) {
                    failAndExit();
                    return;
                }
                String path = uri.getPath();
                if (path == null) {
                    failAndExit();
                    return;
                }
                File file = new File(path);
                // A stream Uri that already names an existing file is used unchanged.
                if (file.exists() && file.isFile()) {
                    inputUri = uri;
                } else {
                    // Otherwise the MediaStore DATA column is queried for the stream Uri and the
                    // first row's value is read; a null path ends the editor.
                    Cursor cursor = managedQuery(Uri.parse("" + String.valueOf(intent.getParcelableExtra(Intent.EXTRA_STREAM))), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String filePath = cursor.getString(columnIndex);
                    if (filePath == null) {
                        failAndExit();
                    } else {
                        inputUri = Uri.fromFile(new File(filePath));
                    }
                }

            }
        }

        directAction = intent.getIntExtra("beauty_direct_action", 0);

        // Applies only when the intent sets "ISGETINTO". The guide preference defaults to 1, and
        // this class writes 2 when the guide is dismissed; any value other than 1 hides the guide
        // and stores 2.
        if (intent.getBooleanExtra("ISGETINTO", false)) {
            if (PreferenceUtils.getLocalSettingShared(this).getInt("beauty_gesture_guide", 1) != 1) {
                if (gestureGuideView != null) {
                    gestureGuideView.setVisibility(View.GONE);
                    PreferenceUtils.getLocalSettingShared(this).edit().putInt("beauty_gesture_guide", 2).apply();
                }
            }

        }

        // Analytics params for the source event; "from" takes the grid value prefixed with "grid-"
        // unless a plain "from" extra overwrites it below.
        Map<String, String> params = new HashMap<>();
        if (intent.hasExtra("gridFrom")) {
            sourceFrom = intent.getStringExtra("gridFrom");
            params.put("from", "grid-" + sourceFrom);
            // A "from_grid" launch relabels the save button as confirm, and saveResult then hands
            // the picture back to the grid caller instead of saving.
            if ("from_grid".equals(sourceFrom)) {
                ((TextView) findViewById(R.id.save_share_text)).setText(R.string.confirm_text);
            }
        }
        if (intent.hasExtra("from")) {
            sourceFrom = intent.getStringExtra("from");
            params.put("from", sourceFrom);
        }
        AnalyticsUtils.logEvent(BeautyActivity.this, "\u7f16\u8f91-\u6765\u6e90", params);

        // Kept so the gallery opened later from this screen receives the same flag.
        if (intent.hasExtra("showEffectInters")) {
            showInterstitial = intent.getBooleanExtra("showEffectInters", false);
        }
    }

    /**
     * Passing true covers the bottom bars with two blockers whose taps toast "please select a
     * picture", and greys the done icon. Passing false restores the icon and hides the blockers.
     * Callers pass whether the display has no origin Uri.
     */
    private void setFootBlockerVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.foot_blocker).setVisibility(View.VISIBLE);
            findViewById(R.id.foot_blocker1).setVisibility(View.VISIBLE);
            ((ImageView) doneView).setImageResource(R.drawable.down_gray);
            // The blockers route their clicks to onClick's foot_blocker cases.
            findViewById(R.id.foot_blocker).setOnClickListener(this);
            findViewById(R.id.foot_blocker1).setOnClickListener(this);
        } else {
            ((ImageView) doneView).setImageResource(R.drawable.down);
            findViewById(R.id.foot_blocker).setVisibility(View.GONE);
            findViewById(R.id.foot_blocker1).setVisibility(View.GONE);
        }
    }

    /**
     * Builds one fragment per EditType by reflection, which needs an accessible no-argument
     * constructor. A failure is logged and that type is skipped. Each fragment gets editListener,
     * so closing it reaches onHide and onSuccess. Must run before bindClickListeners and
     * applyDirectEdit, which look fragments up.
     */
    private void createFragments() {
        for (EditType type : EditType.values()) {
            try {
                EditFragment fragment = type.fragmentClass.newInstance();
                fragment.setOnHideListener(editListener);
                fragmentsByType.put(type, fragment);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the tool named by the "beauty_type" extra. Returns true only when a sticker id or a
     * non-empty filter code was cached on the fragment. "pip" hands the image to EffectPIPActivity
     * and finishes this screen. Any other type does nothing and returns false.
     */
    private boolean applyDirectEdit(Intent intent) {
        if (null != intent) {
            beautyType = intent.getStringExtra("beauty_type");
            if ("sticker".equals(beautyType)) {
                showEdit(EditType.Sticker);
                // -1 means no sticker was requested; the sticker tool is still opened.
                int stickerId = intent.getIntExtra("use_sticker_id", -1);
                if (stickerId != -1) {
                    StickerEditFragment fragment = StickerEditFragment.class.cast(fragmentsByType.get(EditType.Sticker));
                    if (fragment != null) {
                        fragment.setCacheTargetStickerId(stickerId);
                        return true;
                    }
                }
            } else if ("filter".equals(beautyType)) {
                showEdit(EditType.Filter);
                String type = intent.getStringExtra("apply_type");
                FilterEditFragment fragment = FilterEditFragment.class.cast(fragmentsByType.get(BeautyActivity.EditType.Filter));
                // A null or empty "apply_type" leaves the filter tool open with nothing cached.
                if (fragment != null && type != null && !"".equals(type)) {
                    fragment.setCacheFilterCode(type);
                    return true;
                }
            } else if ("pip".equals(beautyType)) {
                if (usedEdits != null) {
                    usedEdits.add("PipView");
                }
                String effectId = intent.getStringExtra("zipFileName");
                Intent pipEffectIntent = new Intent(this, EffectPIPActivity.class);
                pipEffectIntent.putExtra("from", "beauty");
                pipEffectIntent.putExtra("zipFileName", effectId);
                pipEffectIntent.putExtra("stashUri", true);
                // The input Uri is put in UriStash before the PIP screen starts, alongside the
                // "stashUri" flag in its intent.
                UriStash.stash(inputUri);
                startActivity(pipEffectIntent);
                finish();
            }
        } else {
            Log.d("BeautyDebug", "Nov20: getIntent null");
        }
        return false;
    }

    /**
     * Each EditType's button is given itemClickListener, which maps the view id back to a type
     * through viewIdIndex. The pip and retouch buttons share the same listener and are handled by
     * id.
     */
    private void bindClickListeners() {
        EditType[] types = EditType.values();
        for (EditType type : types) {
            findViewById(type.viewId).setOnClickListener(itemClickListener);
        }
        pipLayout = findViewById(R.id.pip_layout);
        pipLayout.setOnClickListener(itemClickListener);
        retouchLayout = findViewById(R.id.retouch_layout);
        retouchLayout.setOnClickListener(itemClickListener);
    }

    /**
     * True for the album, SEND, VIEW, PICK, GET_CONTENT and EDIT actions. Such launches return the
     * saved Uri to the caller, skip exit analytics on back, and resolve their image specially in
     * applyIntentParams.
     */
    private static boolean isExternalEditIntent(Intent intent) {
        return (intent != null) &&
                ("android.intent.extra.album".equals(intent.getAction())  || Intent.ACTION_SEND.equals(intent.getAction())
                || Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_PICK.equals(intent.getAction())
                || Intent.ACTION_GET_CONTENT.equals(intent.getAction()) || Intent.ACTION_EDIT.equals(intent.getAction()));
    }


    /**
     * Handles the tool bar: pip and retouch open other screens, while every other button opens its
     * EditType through showEdit.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pip_layout) {
                // Pip does nothing until an image is loaded.
                if (inputUri != null) {
                    if (usedEdits != null) {
                        usedEdits.add("PipView");
                    }
                    hasEdited = true;
                    Intent startIntent = new Intent(BeautyActivity.this, EffectPIPActivity.class);
                    startIntent.putExtra("from", "beauty");
                    startIntent.putExtra("zipFileName", "frame1");
                    startIntent.putExtra("stashUri", true);
                    // The display's origin Uri is preferred, falling back to inputUri when it is
                    // null; the catch covers a null magicImageDisplay by stashing inputUri.
                    try {
                        Uri uri = magicImageDisplay.getmOriginBitmapUri();
                        if (uri == null) {
                            uri = inputUri;
                        }
                        UriStash.stash(uri);
                    } catch (NullPointerException e) {
                        UriStash.stash(inputUri);
                    }
                    startActivity(startIntent);
                    // The PIP screen replaces this editor rather than returning to it.
                    finish();
                }
            } else if (v.getId() == R.id.retouch_layout) {
                // The retouch red point is hidden and the flag stored on the first retouch click
                // only.
                if (!PreferenceUtils.getLocalVarShared(BeautyActivity.this).getBoolean("edit_retouch_clicked", false)) {
                    findViewById(R.id.retouch_red_point).setVisibility(View.GONE);
                    PreferenceUtils.getLocalVarShared(BeautyActivity.this).edit().putBoolean("edit_retouch_clicked", true).apply();
                }
                if (inputUri != null) {
                    if (usedEdits != null) {
                        usedEdits.add("BeautyView");
                    }
                    hasEdited = true;
                    Intent startIntent = new Intent(BeautyActivity.this, FaceBeautyActivity.class);
                    Uri originUri = inputUri;
                    // The stash gets the origin Uri or, if that is null, inputUri; the intent data
                    // carries the origin Uri as returned.
                    try {
                        originUri = magicImageDisplay.getmOriginBitmapUri();
                        UriStash.stash(originUri != null ? originUri : inputUri);
                    } catch (NullPointerException e) {
                    }
                    startIntent.setData(originUri);
                    startIntent.putExtra("from", 10);
                    // FaceBeautyActivity's result replaces the image in onActivityResult under
                    // requestFaceBeauty.
                    startActivityForResult(startIntent, requestFaceBeauty);
                }
            } else {
                if (v.getId() == R.id.sticker_layout) {
                    // First sticker click: logs the guide event, hides the red point and clears
                    // "first_login_edit" with a synchronous commit.
                    if (PreferenceUtils.getLocalVarShared(BeautyActivity.this).getBoolean("first_login_edit", true)) {
                        AnalyticsUtils.logEvent(BeautyActivity.this, "\u7f16\u8f91-\u8d34\u7eb8\u5f15\u5bfc");
                        findViewById(R.id.sticker_red_point).setVisibility(View.GONE);
                        PreferenceUtils.getLocalVarShared(BeautyActivity.this).edit().putBoolean("first_login_edit", false).commit();
                    }
                }
                // A view id not registered by any EditType yields null, and showEdit(null) just
                // closes the open tool.
                EditType type = EditType.viewIdIndex.get(v.getId());
                showEdit(type);
                hasEdited = true;
            }
        }
    };

    /**
     * Shared by every fragment created here; it is the only path by which tools close and update
     * currentType.
     */
    private final EditFragment.OnHideListener editListener = new EditFragment.OnHideListener() {
        @Override
        public void onDiscard(EditType type) {
            // No type has a discard action; the switch has no effect for any value.
            switch (type) {
                case Doodle:
                    break;
                default:
            }
        }

        @Override
        public void onHide(EditType type, boolean... cacheData) {
            // Calls arriving while the activity finishes are ignored, so nothing touches views or
            // the dialog during teardown.
            if (isFinishing()) {
                return;
            }
            BeautyActivity.this.loadingDialog.dismiss();
            if (currentType != null) {
                // cacheData is varargs and may be null or empty; only its first flag is read, and
                // true adds the tool to pickedEffects.
                if (null != cacheData && cacheData.length > 0 && cacheData[0]) {
                    pickedEffects.add(currentType.effectName);
                }
                usedEdits.add(currentType.effectName);
                // Detach keeps the fragment for reuse; currentType is then cleared so done and
                // back act on the whole picture again.
                getFragmentManager().beginTransaction()
                        .detach(fragmentsByType.get(currentType))
                        .commitAllowingStateLoss();
                currentType = null;
            }
            ((TextView) findViewById(R.id.edit_type_text)).setText(R.string.beauty_text);
            ((ImageView) findViewById(R.id.done_view)).setImageResource(R.drawable.down);
        }

        @Override
        public void onSuccess(EditType type) {
            if (isFinishing()) {
                return;
            }
            // Only Sticker and Filter react. Doodle, like every type without a case, does nothing
            // here.
            switch (type) {
                case Doodle:
                    break;
                case Sticker: {
                    // For a one-shot sticker launch from the main screen, a successful sticker
                    // edit presses the save button. runOnUiThread runs it at once when already on
                    // the UI thread and posts it otherwise.
                    if ((BeautyActivity.this.isFrom("main_sticker") || BeautyActivity.this.isEverFrom("main_sticker")) && beautyType != null && "sticker".equals(beautyType)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.save_share_button).callOnClick();
                            }
                        });
                    }
                    break;
                }
                case Filter: {
                    // The filter counterpart of the sticker auto-save, requiring beautyType
                    // "filter" and a main filter entry.
                    if ((BeautyActivity.this.isFrom("main_filter") || BeautyActivity.this.isEverFrom("main_filter")) && beautyType != null && "filter".equals(beautyType)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.save_share_button).callOnClick();
                            }
                        });
                    }
                    break;
                }
            }
        }
    };
    /**
     * Set from the "showEffectInters" extra and forwarded to the gallery screen.
     */
    boolean showInterstitial = false;

    /**
     * check() returning false triggers initFilterMarketData during setup.
     */
    private final CFilter.Checker filterMarketChecker = new CFilter.Checker();

    /**
     * Delivers a saved result once more than five seconds have passed since saving began;
     * until then the message is re-posted every second.
     */
    private static class ResultHandler extends Handler {
        /**
         * A weak reference, so messages re-posted while waiting do not keep a finished activity
         * alive; each use reads the reference again.
         */
        private final WeakReference<BeautyActivity> activityRef;

        private ResultHandler(final BeautyActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Example: save starts at t and the result arrives at t+1200 ms, which fails the
            // check; copies are re-posted at about t+2200, t+3200, t+4200 and t+5200, and the last
            // one is delivered. When saveStartTime is still 0, the first check passes at once.
            long endTime = System.currentTimeMillis();
            try {
                if ((activityRef.get() != null) && (endTime - activityRef.get().saveStartTime) > 5000) {
                    // While the activity is finishing, the result is dropped without a toast or
                    // navigation.
                    if (!activityRef.get().isFinishing()) {
                        // A save that wrote nothing says so and leaves the editor open.
                        if (msg.obj == null) {
                            Toast.makeText(activityRef.get(), R.string.oops, Toast.LENGTH_SHORT).show();
                            activityRef.get().loadingDialog.dismiss();
                            activityRef.get().saving = false;
                            return;
                        }
                        // External launches receive RESULT_OK with the saved Uri as data and
                        // return to the caller.
                        if (isExternalEditIntent(activityRef.get().getIntent())) {
                            Intent intent = new Intent();
                            intent.setData((Uri) msg.obj);
                            activityRef.get().setResult(RESULT_OK, intent);
                            activityRef.get().finish();
                        } else {
                            // Other launches open the result screen with the entry source, bump
                            // the saved-edit counter, close this screen and every activity above
                            // the main screen, then try the preloaded ad.
                            String from = activityRef.get().everFrom();
                            GeneralResultActivity.start(activityRef.get(), (Uri) msg.obj,
                                    GeneralResultActivity.ResultType.EDIT, from);
                            Toast.makeText(activityRef.get(), R.string.result_saved_txt, Toast.LENGTH_SHORT).show();


                            // Read, increment and write back of a preference counter; for example
                            // 4 stored becomes 5.
                            long numSavedPictures = PreferenceUtils.getLocalSettingShared(activityRef.get()).getLong("editedphotosnum119", 0L);
                            numSavedPictures++;
                            PreferenceUtils.getLocalSettingShared(activityRef.get()).edit().putLong("editedphotosnum119", numSavedPictures).apply();

                            activityRef.get().finish();
                            MagicPhotoApplication.activityStack.finishActivityAboveClassName(NewMainActivity.class);
                            PreAdManager.getInstance().tryShowPreAd();

                        }
                        if (AnalyticsUtils.isFirstLaunch(activityRef.get())) {
                            AnalyticsUtils.logEvent(activityRef.get(), "\u7f16\u8f91-\u4fdd\u5b58\u5206\u4eab-first");
                        }
                        AnalyticsUtils.logEvent(activityRef.get(), "\u7f16\u8f91-\u4fdd\u5b58\u5206\u4eab");
                        Map<String, String> params = new HashMap<>(1);
                        params.put("timeDuration", pageDuration((System.currentTimeMillis() - activityRef.get().startTime) / 1000));
                        AnalyticsUtils.logEvent(activityRef.get(), "\u7f16\u8f91-\u505c\u7559\u65f6\u957f", params);
                        activityRef.get().loadingDialog.dismiss();
                    }
                } else {
                    // A fresh Message is needed because the one being handled is still in use by
                    // the Looper and cannot be sent again. Only obj, arg1 and arg2 are copied.
                    Message copy = new Message();
                    copy.obj = msg.obj;
                    copy.arg2 = msg.arg2;
                    copy.arg1 = msg.arg1;
                    // Retries once a second until the five-second mark is passed or the activity
                    // goes away.
                    sendMessageDelayed(copy, 1000);
                }
            } catch (Exception e) {
                // Any exception here is logged and ends the retry chain, so no result is delivered
                // for that save.
                e.printStackTrace();
            }
        }
    }

    /**
     * Built during field initialization with the no-argument Handler constructor, so it is bound
     * to the Looper of the thread that constructs the activity.
     */
    private final ResultHandler resultHandler = new ResultHandler(this);

    private AdLoader.AdFillListener adFillListener = new AdLoader.AdFillListener() {
        @Override
        public void fillAd(Object adObject) {
            // Ads that arrive after onDestroy has cleared adItem, or while finishing, are ignored.
            if (adItem == null || isFinishing()) {
                return;
            }
            AdViewFiller.updateItemAd(adObject, adItem, adLayout);
        }
    };

    /**
     * Logs an analytics event when the display is null but still returns null, so callers must
     * check.
     */
    public MagicImageDisplay getMagicImageDisplay() {
        if (magicImageDisplay == null) {
            AnalyticsUtils.logEvent(this, "\u7f16\u8f91-\u5f02\u5e38\uff1aMagicImageDisplay = null");
        }
        return magicImageDisplay;
    }
    /**
     * Reverse of showSettingBottom: shows the title text again and hides the eraser and alpha
     * buttons.
     */
    public void hideSettingBottom() {
        findViewById(R.id.edit_type_text).setVisibility(View.VISIBLE);
        eraserView.setVisibility(View.GONE);
        alphaView.setVisibility(View.GONE);
    }

    public enum EditType {
        /**
         * Each constant names its fragment class, its tool-bar button id, the effect name recorded
         * in usedEdits and pickedEffects, and its title string.
         */
        Sticker(StickerEditFragment.class, R.id.sticker_layout, "StickersView", R.string.sticker_text),
        Adjust(AdjustEditFragment.class, R.id.adjust_layout, "AdjustView", R.string.adjust_text),
        Filter(FilterEditFragment.class, R.id.filter_layout, "FiltersView", R.string.filter_text),
        Crop(CropEditFragment.class, R.id.crop_layout, "CropView", R.string.crop_text),
        Mosaic(MosaicEditFragment.class, R.id.mosaic_layout, "MosaicView", R.string.mosaic_text),
        Text(TextEditFragment.class, R.id.text_layout, "TextView", R.string.character_text),
        Doodle(DoodleEditFragment.class, R.id.doodle_layout, "DoodleView", R.string.doodle_text),
        RotateAndFlip(RotateEditFragment.class, R.id.flip_rotate_layout, "RotateView", R.string.flip_rotate_text),
        LadderChange(PerspectiveEditFragment.class, R.id.ladder_change_layout, "PerspectiveView", R.string.edit_perspective),
        Shape(ShapeEditFragment.class, R.id.shape_layout, "ShapeView", R.string.shape_text);

        private final Class<? extends EditFragment> fragmentClass;
        int viewId;
        private final String effectName;
        int titleRes;
        /**
         * Has no initializer on purpose. Enum constants are constructed before the class's static
         * initializers run, so an initializer here would run after registration and wipe every
         * entry.
         */
        private static Map<Integer, EditType> viewIdIndex;

        EditType(Class<? extends EditFragment> fragment, int resId, String effectName, int titleResId) {
            this.fragmentClass = fragment;
            this.viewId = resId;
            this.effectName = effectName;
            this.titleRes = titleResId;
            // Registration happens in the constructor, so every constant is in viewIdIndex before
            // any click can look it up.
            registerViewId();
        }

        private void registerViewId() {
            // Created lazily by the first constant's constructor, because at that point static
            // initialization has not run.
            if (viewIdIndex == null) {
                viewIdIndex = new ArrayMap<>();
            }
            // A view id shared by two constants would keep only the later one.
            viewIdIndex.put(viewId, this);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate, so only a value set during that call triggers the
        // redirect below.
        needsRedirect = false;
        super.onCreate(savedInstanceState);
        Logger.e("BeautyActivity", "BeautyActivity onCreate");
        serverConfig = DisplayUtils.getLocalServerConfiguration(this);
        statShared = PreferenceUtils.getLocalStatShared(this);
        if (needsRedirect) {
            // CLEAR_TOP brings back an existing launch activity and drops what sits above it; this
            // editor then finishes.
            Intent intent = new Intent(this, AppLinks.launchActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // Full screen and FLAG_DISMISS_KEYGUARD let the editor appear over a dismissible
            // keyguard.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
            window.setAttributes(params);
            setContentView(R.layout.activity_image);

            eraserView = findViewById(R.id.eraser_view);
            alphaView = findViewById(R.id.alpha_view);
            eraserView.setOnClickListener(this);
            alphaView.setOnClickListener(this);
            editTypeText = (TextView) findViewById(R.id.edit_type_text);
            handleBar = findViewById(R.id.handle_bar);

            resetView = findViewById(R.id.reset_view);
            doneView = findViewById(R.id.done_view);
            resetView.setOnClickListener(this);
            doneView.setOnClickListener(this);
            (findViewById(R.id.img_back)).setOnClickListener(this);

            (findViewById(R.id.save_share_button)).setOnClickListener(this);
            // The sticker red point appears only after the retouch hint was cleared and before the
            // first sticker click.
            if (PreferenceUtils.getLocalVarShared(this).getBoolean("edit_retouch_clicked", false) && PreferenceUtils.getLocalVarShared(this).getBoolean("first_login_edit", true)) {
                findViewById(R.id.sticker_red_point).setVisibility(View.VISIBLE);
            }
            GLSurfaceView glSurfaceView = (GLSurfaceView) findViewById(R.id.glsurfaceview_image);
            // Created before the permission check, so a later permission result can load an image
            // into it.
            magicImageDisplay = new MagicImageDisplay(this, glSurfaceView);
            magicImageDisplay.setSurfaceOnTouch();
            // Order matters: intent params set inputUri and sourceFrom for initImage, the dialog
            // exists before any tool can close, and fragments and listeners exist before
            // applyDirectEdit looks them up.
            if (checkPermission()) {
                applyIntentParams(getIntent());
                loadingDialog = new LoadingDialog(this);
                if (!filterMarketChecker.check()) {
                    initFilterMarketData();
                }
                initImage();
                createFragments();
                bindClickListeners();
                // A direct edit needs an image; without one it is applied after the gallery
                // returns a pick.
                if (inputUri != null) {
                    applyDirectEdit(getIntent());
                }

                // Clears interstitial ads held by the application object.
                MagicPhotoApplication globalContext = (MagicPhotoApplication) getApplication();
                globalContext.setFbInterstitialAd(null);
                globalContext.setAdmobInterstitialAd(null);
            } else {
                // Setup is deferred to onActivityResult under requestPermission.
                requestStoragePermission();
            }
            readStickerExtras();
            // Timed event, ended in onDestroy.
            EventLogger.logEvent("edit - page - duration", true);
        }
    }

    /**
     * Both read and write external storage must be granted; either missing sends the user to the
     * permission screen.
     */
    public boolean checkPermission() {
        return ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        // The outcome comes back through onActivityResult with requestPermission.
        RuntimePermissionActivity.startActivity(BeautyActivity.this, requestPermission, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Initializes CFilter with the market's item names, from cached JSON when it is current and
     * otherwise from the network.
     */
    public void initFilterMarketData() {
        final MarketRepository repository = new MarketRepository(this);
        SharedPreferences prefs = PreferenceUtils.getLocalStatShared(this);

        String currentMarketData = prefs.getString("filter_market_data", "");
        String serverVersion = prefs.getString("server_market_version", "0");
        String localVersion = prefs.getString("current_filter_market_version", "0");

        // Version strings must match exactly. Example: server "3" and local "3" with cached data
        // parse the cache; "4" against "3", or empty cached data, fetch remotely. Both default to
        // "0", so absent keys count as matching.
        if (!TextUtils.isEmpty(currentMarketData) && serverVersion.equals(localVersion)) {
            FilterMarketResponse response = repository.getFilterMarketCategory(currentMarketData);
            List<String> items = collectItemNames(response);
            CFilter.Initialize(BeautyActivity.this, items);
            return;
        }

        // The fetch is asynchronous; on failure it is only logged and CFilter is not initialized
        // by this call.
        repository.getFilterMarketCategory(marketCategory, new ResultCallback<FilterMarketResponse>() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                Log.d("BeautyDebug", AppLinks.launchActivity.getName() +
                        "; initFilterMarketData failed! (code:" + errorCode +
                        "\n message:" + errorMsg + ")");
            }

            @Override
            public void onSuccess(FilterMarketResponse response) {
                List<String> items = collectItemNames(response);
                CFilter.Initialize(BeautyActivity.this, items);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.e("BeautyActivity", "BeautyActivity pause");
        // Dismissing here keeps the dialog from outliving the window while paused.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (magicImageDisplay != null) {
            // The GL display is paused and resumed with the activity.
            magicImageDisplay.onPause();
        }
        // Pairs with registerHomeReceiver in onResume.
        unregisterHomeReceiver(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables saving each time the screen returns, for example after the user comes back
        // from another screen.
        saving = false;
        Logger.e("BeautyActivity", "BeautyActivity resume");
        if (magicImageDisplay != null) {
            magicImageDisplay.onResume();
        }
        registerHomeReceiver(this, "\u7f16\u8f91");
    }


    /**
     * Loads inputUri into the display when it has a path, showing the photo chooser instead if the
     * file is missing. Without an image, main-page launches show the chooser and other launches
     * open the gallery for a result. The foot blockers then follow whether the display has an
     * origin Uri.
     */
    private void initImage() {
        if (inputUri != null && inputUri.getPath() != null) {
            String path = inputUri.getPath();
            File file = new File(path);
            // An existing regular file hides the chooser and starts the ad. A missing file shows
            // the chooser, but the Uri is still handed to the display below.
            if (file.exists() && file.isFile()) {
                findViewById(R.id.layout_choose_photo).setVisibility(View.GONE);
                initAd();
            } else {
                findViewById(R.id.layout_choose_photo).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_choose_photo).setOnClickListener(this);
            }
            // The origin Uri is set before setFootBlockerVisible reads it at the end.
            magicImageDisplay.setmOriginBitmapUri(inputUri);
            magicImageDisplay.setImageBitmap(BitmapLoader.getLocalBitmap(this, inputUri));
        } else {
            // Because && binds tighter than ||, this reads as either main-page source; both show
            // the chooser instead of opening the gallery.
            if (sourceFrom != null && "mainPage_btn_abs".equals(sourceFrom) || TextUtils.equals(sourceFrom, "mainPage_btn")) {
                findViewById(R.id.layout_choose_photo).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_choose_photo).setOnClickListener(this);
            } else {
                Intent galleryIntent = new Intent(this, GalleryMainActivity.class);
                galleryIntent.putExtra("gallery_from", getClass().getSimpleName());
                galleryIntent.putExtra("showEffectInters", showInterstitial);
                startActivityForResult(galleryIntent, requestGallery);
            }
        }
        setFootBlockerVisible(magicImageDisplay.getmOriginBitmapUri() == null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.done_view: {
                // With a tool open, done closes it through the fragment; otherwise done saves the
                // whole picture.
                if (currentType != null) {
                    EditFragment fragment = fragmentsByType.get(currentType);
                    if (fragment instanceof StickerEditFragment) {
                        // On a main-sticker launch the sticker tool is told to save even when
                        // empty; otherwise an open setting bar is collapsed first.
                        if (BeautyActivity.this.isFrom("main_sticker") || BeautyActivity.this.isEverFrom("main_sticker")) {
                            ((StickerEditFragment) fragment).setNeedSaveEmpty(true);
                        } else {
                            if (((StickerEditFragment) fragment).isInSetting()) {
                                hideSettingBottom();
                                ((StickerEditFragment) fragment).changedAlphaLayout(View.INVISIBLE);
                            }
                        }
                    } else if (fragment instanceof ShapeEditFragment) {
                        // Shape tools collapse an open setting bar before done, just like
                        // stickers.
                        if (((ShapeEditFragment) fragment).isInSetting()) {
                            hideSettingBottom();
                            ((ShapeEditFragment) fragment).changedAlphaLayout(View.INVISIBLE);
                        }
                    }
                    fragment.done();
                } else {
                    // Saving from the media preview or the recent-taken entry clears the preview
                    // guide flag.
                    if ("mediaPreviewFROM".equals(sourceFrom)
                            || "LionRecentTakenFROM".equals(sourceFrom)) {
                        PreferenceUtils.getLocalVarShared(BeautyActivity.this).edit().putBoolean("preview_edit_guide_new", false).apply();
                    }
                    saveResult();
                }
                break;
            }
            case R.id.reset_view: {
                // Inside a tool, reset restores that tool and the title. Outside a tool, it acts
                // as back: it prompts when there are unsaved changes, except in grid launches.
                if (currentType != null) {
                    EditFragment fragment = fragmentsByType.get(currentType);
                    if (fragment instanceof StickerEditFragment) {
                        hideSettingBottom();
                        ((StickerEditFragment) fragment).changedAlphaLayout(View.INVISIBLE);
                    } else if (fragment instanceof ShapeEditFragment) {
                        hideSettingBottom();
                        ((ShapeEditFragment) fragment).changedAlphaLayout(View.INVISIBLE);
                    }
                    fragment.reset();
                    ((TextView) findViewById(R.id.edit_type_text)).setText(R.string.beauty_text);
                } else {
                    if (hasUnsavedChanges() && !getIntent().hasExtra("gridFrom")) {
                        showExitDialog();
                    } else {
                        onBackPressed();
                    }
                }
                break;
            }
            // Both blockers answer taps while no picture is loaded.
            case R.id.foot_blocker:
            case R.id.foot_blocker1:
                ToastUtils.show(this, getString(R.string.please_select_picture), Toast.LENGTH_SHORT);
                break;
            case R.id.alpha_view:
                // Marks alpha as selected and passes the matching mode value to the open sticker
                // or shape tool.
                selectAlpha();
                if (currentType != null) {
                    EditFragment fragment = fragmentsByType.get(currentType);
                    if (fragment instanceof StickerEditFragment) {
                        ((StickerEditFragment) fragment).changedAlphaLayout(2);
                    } else if (fragment instanceof ShapeEditFragment) {
                        ((ShapeEditFragment) fragment).changedAlphaLayout(2);
                    }
                }
                break;
            case R.id.eraser_view:
                // Eraser counterpart of the alpha case, with the eraser's mode value.
                selectEraser();
                if (currentType != null) {
                    EditFragment fragment = fragmentsByType.get(currentType);
                    if (fragment instanceof StickerEditFragment) {
                        ((StickerEditFragment) fragment).changedAlphaLayout(3);
                    } else if (fragment instanceof ShapeEditFragment) {
                        ((ShapeEditFragment) fragment).changedAlphaLayout(3);
                    }
                }
                break;
            case R.id.layout_choose_photo: {
                // Opens the gallery for a result handled under requestGallery.
                Intent galleryIntent = new Intent(this, GalleryMainActivity.class);
                galleryIntent.putExtra("gallery_from", getClass().getSimpleName());
                galleryIntent.putExtra("showEffectInters", showInterstitial);
                startActivityForResult(galleryIntent, requestGallery);
                break;
            }
            case R.id.img_back: {
                // Same prompt-or-leave rule as reset outside a tool.
                if (hasUnsavedChanges() && !getIntent().hasExtra("gridFrom")) {
                    showExitDialog();
                } else {
                    onBackPressed();
                }
                break;
            }
            case R.id.save_share_button: {
                saveResult();
                break;
            }
            case R.id.beauty_relat_i_know: {
                // Dismissing the guide stores 2, which later launches read as already seen.
                PreferenceUtils.getLocalSettingShared(BeautyActivity.this).edit().putInt("beauty_gesture_guide", 2).apply();
                if (gestureGuideView != null) {
                    gestureGuideView.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * Compares Uri objects by reference, not with equals. It is false right after a gallery or
     * face-beauty result, where the same object goes to both, and true whenever the display holds
     * a different Uri object or beautyPip is set.
     */
    private boolean hasUnsavedChanges() {
        return (inputUri != magicImageDisplay.getmOriginBitmapUri()) || beautyPip;
    }


    /**
     * Swaps the fragment for a fresh instance of the first EditType whose class it belongs to. The
     * old one is removed from the manager if added, so the next showEdit places the new one
     * through replace. A fragment matching no type is ignored.
     */
    public void requestResetFragment(EditFragment fragment) {
        if (fragment != null) {
            EditType requestType = null;
            for (EditType editType : EditType.values()) {
                if (editType.fragmentClass.isInstance(fragment)) {
                    requestType = editType;
                    break;
                }
            }
            if (requestType == null) {
                return;
            }

            if (fragment.isAdded()) {
                getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            try {
                // A reflection failure is logged and keeps the old entry in the map.
                EditFragment newFragment = requestType.fragmentClass.newInstance();
                newFragment.setOnHideListener(editListener);
                fragmentsByType.put(requestType, newFragment);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shows an error toast, then leaves through the normal back routing before finishing.
     */
    private void failAndExit() {
        Toast.makeText(this, R.string.oops, Toast.LENGTH_SHORT).show();
        onBackPressed();
        finish();
    }

    @Override
    public void onBackPressed() {
        // External launches simply finish, with no analytics and no redirect.
        if (isExternalEditIntent(getIntent())) {
            finish();
        } else {
            // The same map is reused: first for the exit-count event, then cleared and refilled
            // once per entry in usedEdits.
            Map<String, String> params = new HashMap<>();
            if (AnalyticsUtils.isFirstLaunch(this)) {
                params.put("user_exit_firstLaunch", "exitWithActions:" + usedEdits.size());
            }
            params.put("user_exit", "exitWithActions:" + usedEdits.size());
            FlurryAgent.logEvent("v2_Beauty", params);

            for (String item : usedEdits) {
                params.clear();
                params.put("used_edit", item);
                FlurryAgent.logEvent("v2_Beauty", params);
            }

            // hasEdited chooses which exit event is logged; the first-launch variants are logged
            // in addition.
            if (!hasEdited) {
                if (AnalyticsUtils.isFirstLaunch(this)) {
                    AnalyticsUtils.logEvent(this, "\u7f16\u8f91-\u65e0\u64cd\u4f5c\u9000\u51fa-first");
                }
                AnalyticsUtils.logEvent(this, "\u7f16\u8f91-\u65e0\u64cd\u4f5c\u9000\u51fa");
            } else {
                if ("mediaPreviewFROM".equals(sourceFrom) || "LionRecentTakenFROM".equals(sourceFrom)) {
                    PreferenceUtils.getLocalVarShared(BeautyActivity.this).edit().putBoolean("preview_edit_guide_new", false).apply();
                }
                if (AnalyticsUtils.isFirstLaunch(this)) {
                    AnalyticsUtils.logEvent(this, "\u7f16\u8f91-\u7f16\u8f91\u540e\u9000\u51fa-first");
                }
                AnalyticsUtils.logEvent(this, "\u7f16\u8f91-\u7f16\u8f91\u540e\u9000\u51fa");
            }

            Map<String, String> params2 = new HashMap<>(1);
            params2.put("timeDuration", pageDuration((System.currentTimeMillis() - startTime) / 1000));
            AnalyticsUtils.logEvent(this, "\u7f16\u8f91-\u505c\u7559\u65f6\u957f", params2);

            // As the task root, going back relaunches the launch activity in a new cleared task
            // instead of leaving the app.
            if (isTaskRoot()) {
                Intent launcher = new Intent(this, AppLinks.launchActivity);
                launcher.putExtra("Splash", false);
                launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launcher);
                finish();
            } else {
                // Routing by entry source: the new-picture message also relaunches the launch
                // activity; preview, grid, main-page, folder-detail and shortcut entries just
                // finish.
                if ("msg-newpic-from".equals(sourceFrom)) {
                    Intent launcher = new Intent(this, AppLinks.launchActivity);
                    launcher.putExtra("Splash", false);
                    launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(launcher);
                    finish();
                } else if ("mediaPreviewFROM".equals(sourceFrom)) {
                    finish();
                } else {
                    if (getIntent().hasExtra("gridFrom") && "from_grid".equals(getIntent().getStringExtra("gridFrom"))) {
                        finish();
                    } else {
                        if ("mediaPreviewFROM".equals(sourceFrom)) {
                            finish();
                        } else {
                            if (((sourceFrom != null) && "mainPage_btn_abs".equals(sourceFrom)) || (isFrom("mainPage_btn"))) {
                                finish();
                            } else {
                                if (isFrom("gallery_folder_detail") || isFrom("lion_camera_shortcut")) {
                                    finish();
                                } else {
                                    // Any other source reopens the gallery and stays on this
                                    // screen; the pick comes back under requestGallery.
                                    Intent galleryIntent = new Intent(BeautyActivity.this, GalleryMainActivity.class);
                                    galleryIntent.putExtra("gallery_from", getClass().getSimpleName());
                                    startActivityForResult(galleryIntent, requestGallery);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the open tool to hide its panel; with no tool open or no fragment, nothing happens.
     */
    private void hideEditionPanel() {
        if (currentType != null) {
            EditFragment fragment = fragmentsByType.get(currentType);
            if (fragment != null)
                fragment.hideEdition();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // For main sticker or filter launches, back first dismisses a visible guide, then
                // finishes directly without the exit dialog or onBackPressed analytics.
                if (isFrom("main_sticker") || isFrom("main_filter")
                        || isEverFrom("main_sticker")
                        || isEverFrom("main_filter")) {
                    if (gestureGuideView != null && gestureGuideView.getVisibility() == View.VISIBLE) {
                        PreferenceUtils.getLocalSettingShared(BeautyActivity.this).edit().putInt("beauty_gesture_guide", 2).apply();
                        gestureGuideView.setVisibility(View.GONE);
                        return handled;
                    }
                    finish();
                } else {
                    // Otherwise back closes the open tool first, then a visible guide, and only
                    // then prompts or leaves.
                    if (currentType != null) {
                        hideEditionPanel();
                        return handled;
                    }
                    if (gestureGuideView != null && gestureGuideView.getVisibility() == View.VISIBLE) {
                        PreferenceUtils.getLocalSettingShared(BeautyActivity.this).edit().putInt("beauty_gesture_guide", 2).apply();
                        gestureGuideView.setVisibility(View.GONE);
                        return handled;
                    }
                    if (hasUnsavedChanges() && !getIntent().hasExtra("gridFrom")) {
                        showExitDialog();
                    } else {
                        onBackPressed();
                    }
                }
                // Back is always consumed here; other keys go to the superclass.
                return handled;
            }
            default:
                break;
        }
        handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BeautyActivity", "activityResult:" + requestCode);
        switch (requestCode) {
            // Repeats onCreate's setup once permission is granted; a denial shows a toast and
            // finishes.
            case requestPermission:
                if (checkPermission()) {
                    applyIntentParams(getIntent());
                    loadingDialog = new LoadingDialog(this);
                    if (!filterMarketChecker.check()) {
                        initFilterMarketData();
                    }
                    initImage();
                    createFragments();
                    bindClickListeners();
                    if (inputUri != null) {
                        applyDirectEdit(getIntent());
                    }

                    MagicPhotoApplication globalContext = (MagicPhotoApplication) getApplication();
                    globalContext.setFbInterstitialAd(null);
                    globalContext.setAdmobInterstitialAd(null);
                } else {
                    ToastUtils.show(getString(R.string.permission_denied_txt), Toast.LENGTH_LONG);
                    finish();
                }
                break;
            case requestGallery:
                // A pick restarts the stay timer, replaces the image, re-applies any direct edit
                // from the launch intent, and updates the blockers. A null data intent throws
                // inside the try, which is caught and logged, leaving the screen unchanged.
                if (resultCode == RESULT_OK) {
                    try {
                        startTime = System.currentTimeMillis();
                        inputUri = data.getData();
                        // A result without a Uri shows the chooser; one with a Uri hides it and
                        // starts the ad.
                        if (inputUri == null) {
                            findViewById(R.id.layout_choose_photo).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.layout_choose_photo).setVisibility(View.GONE);
                            initAd();
                        }
                        magicImageDisplay.setmOriginBitmapUri(inputUri);
                        magicImageDisplay.setImageBitmap(BitmapLoader.getLocalBitmap(BeautyActivity.this, inputUri), true);
                        applyDirectEdit(getIntent());
                        setFootBlockerVisible(magicImageDisplay.getmOriginBitmapUri() == null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Cancelling the gallery finishes the editor, except for the main-page button
                    // launch, which keeps its chooser.
                    if (!isFrom("mainPage_btn")) {
                        finish();
                    }
                }
                break;
            case requestFaceBeauty:
                // The retouched image from FaceBeautyActivity replaces the current one; a
                // cancelled retouch leaves it as it was.
                if (resultCode == RESULT_OK) {
                    try {
                        startTime = System.currentTimeMillis();
                        inputUri = data.getData();
                        magicImageDisplay.setmOriginBitmapUri(inputUri);
                        magicImageDisplay.setImageBitmap(BitmapLoader.getLocalBitmap(BeautyActivity.this, inputUri), true);
                        setFootBlockerVisible(magicImageDisplay.getmOriginBitmapUri() == null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // sticker update
            case 10: {
                // Request code 10: a returned sticker id is cached only when the sticker fragment
                // is already added.
                if (null != data) {
                    int stickerId = data.getIntExtra("use_sticker_id", -1);
                    if (stickerId != -1) {
                        StickerEditFragment fragment = StickerEditFragment.class.cast(fragmentsByType.get(EditType.Sticker));
                        if (fragment != null && fragment.isAdded()) {
                            fragment.setCacheTargetStickerId(stickerId);
                        }
                    }
                }
                break;
            }
            // filter update
            case 20: {
                // Request code 20: the returned filter code is cached only when the filter
                // fragment is already added.
                if (null != data) {
                    String filterApplyType = data.getStringExtra("apply_type");
                    Logger.d("BeautyActivity", "ActivityResult: REQUEST_FILTER_UPDATE:" + filterApplyType);
                    FilterEditFragment fragment = FilterEditFragment.class.cast(fragmentsByType.get(EditType.Filter));
                    if (fragment != null && fragment.isAdded()) {
                        fragment.setCacheFilterCode(filterApplyType);
                    }
                }
                break;
            }
            default:
                // Unknown request codes go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        Logger.e("BeautyActivity", "BeautyActivity destroy");
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (magicImageDisplay != null) {
            magicImageDisplay.onDestroy();
        }
        // The ad loader is released; clearing adItem makes late fill callbacks return early.
        if (adLoader != null) {
            adLoader.destroy();
        }
        adItem = null;
        // Drops pending result messages, including re-posted copies, so no result is delivered
        // after destroy.
        resultHandler.removeCallbacksAndMessages(null);
        Map<String, String> params = new HashMap<>(1);
        params.put("timeDuration-onDestroy", pageDuration((System.currentTimeMillis() - startTime) / 1000));
        AnalyticsUtils.logEvent(this, "\u7f16\u8f91-\u505c\u7559\u65f6\u957f", params);
        // Ends the timed event started in onCreate.
        EventLogger.endTimedEvent("edit - page - duration");
        super.onDestroy();
    }

    /**
     * Alpha and eraser are mutually exclusive selections.
     */
    public void selectAlpha() {
        eraserView.setSelected(false);
        alphaView.setSelected(true);
    }

    public void selectEraser() {
        eraserView.setSelected(true);
        alphaView.setSelected(false);
    }

    /**
     * Swaps the title text for the eraser and alpha buttons, with alpha selected by default.
     */
    public void showSettingBottom() {
        findViewById(R.id.edit_type_text).setVisibility(View.GONE);
        eraserView.setVisibility(View.VISIBLE);
        alphaView.setVisibility(View.VISIBLE);
        selectAlpha();
    }

    /**
     * Slides the title bar up by its own height over 400 ms, then sets it to GONE.
     */
    private void hideTitleBar() {
        final View v = findViewById(R.id.title_bar);
        ViewPropertyAnimator animator = v.animate();
        // Before layout the height is 0, so the bar only disappears at the end of the animation
        // without moving.
        animator.translationY(-v.getHeight());
        animator.setDuration(400);
        animator.setListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animation) {
            }

            // Reset and done are clickable again only once the slide finishes.
            public void onAnimationEnd(Animator animation) {
                resetView.setClickable(true);
                doneView.setClickable(true);
                v.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationStart(Animator animation) {
                // Reset and done ignore taps while the bar is sliding away.
                resetView.setClickable(false);
                doneView.setClickable(false);
            }

        });
        animator.start();
    }

    private void showTitleBar() {
        View v = findViewById(R.id.title_bar);
        // Made visible before animating back, because hideTitleBar left it GONE.
        v.setVisibility(View.VISIBLE);
        ViewPropertyAnimator animator = v.animate();
        animator.translationY(0);
        animator.setDuration(400);
        // ViewPropertyAnimator keeps its listener for later animations; clearing it stops the hide
        // listener from setting the bar GONE again when this slide ends.
        animator.setListener(null);
        animator.start();
    }

    /**
     * The last exit dialog built by showExitDialog.
     */
    private AlertDialogHelper confirmDialog;

    /**
     * Asks whether to save before leaving: the negative button leaves through onBackPressed, the
     * positive button saves.
     */
    private void showExitDialog() {
        AlertDialogHelper.DialogBuilder dialogBuilder = new AlertDialogHelper.DialogBuilder();
        confirmDialog = dialogBuilder.setContext(this)
                .setTitle(getString(R.string.tips))
                .setMessage(getString(R.string.sure_to_change))
                .setListener(new AlertDialogHelper.ConfirmDialogListener() {
                    @Override
                    public void negativeEvent() {
                        if (AnalyticsUtils.isFirstLaunch(BeautyActivity.this)) {
                            AnalyticsUtils.logEvent(BeautyActivity.this, "\u7f16\u8f91-\u5bf9\u8bdd\u6846-\u8fd4\u56de\u4e3b\u9875-first");
                        }
                        AnalyticsUtils.logEvent(BeautyActivity.this, "\u7f16\u8f91-\u5bf9\u8bdd\u6846-\u8fd4\u56de\u4e3b\u9875");
                        onBackPressed();
                    }

                    @Override
                    public void positiveEvent() {
                        if ("mediaPreviewFROM".equals(sourceFrom)
                                || "LionRecentTakenFROM".equals(sourceFrom)) {
                            PreferenceUtils.getLocalVarShared(BeautyActivity.this).edit().putBoolean("preview_edit_guide_new", false).apply();
                        }
                        // This save runs on the calling thread and does not stamp saveStartTime.
                        // The result goes through resultHandler with arg2 1, while saveResult uses
                        // 2.
                        Uri result = PictureSaver.savePNGResult(BeautyActivity.this, magicImageDisplay.getmOriginBitmapUri());
                        Message msg = new Message();
                        msg.obj = result;
                        msg.arg2 = 1;
                        resultHandler.sendMessage(msg);
                        if (AnalyticsUtils.isFirstLaunch(BeautyActivity.this)) {
                            AnalyticsUtils.logEvent(BeautyActivity.this, "\u7f16\u8f91-\u5bf9\u8bdd\u6846-\u4fdd\u5b58-isFirst");
                        }
                        AnalyticsUtils.logEvent(BeautyActivity.this, "\u7f16\u8f91-\u5bf9\u8bdd\u6846-\u4fdd\u5b58");
                    }
                })
                .isShowNegativeBtn(true)
                .isShowAd(true)
                .build();
        confirmDialog.show();
    }

    /**
     * Buckets a stay time in seconds, with each upper bound exclusive. Examples: 9 gives
     * "stay_10", 45 gives "stay_60", and 300 gives "stayLonger_300".
     */
    public static String pageDuration(long duration) {
        if (duration < 10) {
            return "stay_10";
        } else if (duration < 30) {
            return "stay_30";
        } else if (duration < 60) {
            return "stay_60";
        } else if (duration < 120) {
            return "stay_120";
        } else if (duration < 300) {
            return "stay_300";
        } else {
            return "stayLonger_300";
        }
    }

    /**
     * Grid launches hand the rendered bitmap back to the caller. All other launches save the
     * display's origin image in the background and deliver the Uri through ResultHandler no sooner
     * than five seconds after the save starts.
     */
    public void saveResult() {
        // Guards against a second save; saving is reset only in onResume or by a failed save, so
        // one save can run per resume.
        if (!saving) {
            // A finishing activity does not start a save.
            if (isFinishing()) {
                return;
            }
            if (getIntent().hasExtra("gridFrom")) {
                if ("from_grid".equals(sourceFrom)) {
                    // The grid copy is written to the same temp path in the edit folder each time.
                    String cachePath = FileUtils.encodeTempEditFolder(this) + File.separator + "grid_temp_file";
                    Uri pathUri = PictureSaver.savePicture(this, magicImageDisplay.getBitmap(), cachePath);
                    // This failure returns before saving is set, so the user can try again.
                    if (pathUri == null) {
                        Toast.makeText(this, R.string.oops, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent data = new Intent();
                    data.putExtra("grid_uri", pathUri);
                    setResult(RESULT_OK, data);
                    finish();
                    AnalyticsUtils.logEvent(this, "\u7f16\u8f91-\u62fc\u56fe\u4fdd\u5b58");
                }
            } else {
                // The dialog stays up until ResultHandler dismisses it, or until onPause does.
                loadingDialog.setLoadingText(getString(R.string.dialog_saving));
                loadingDialog.show();
                saveStartTime = System.currentTimeMillis();
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the display's origin Uri on the background thread; the result,
                        // possibly null, goes to the handler's thread through sendMessage.
                        Uri result = PictureSaver.savePNGResult(BeautyActivity.this, magicImageDisplay.getmOriginBitmapUri());
                        Message msg = new Message();
                        msg.obj = result;
                        msg.arg2 = 2;
                        resultHandler.sendMessage(msg);

                    }
                });
                if (AnalyticsUtils.isFirstLaunch(this)) {
                    AnalyticsUtils.logEvent(this, "\u7f16\u8f91-\u5b58\u50a8\u5206\u4eab-first");
                }
                AnalyticsUtils.logEvent(this, "\u7f16\u8f91-\u4fdd\u5b58\u5206\u4eab");
            }
            // Set for both branches, including a grid launch whose source is not "from_grid".
            saving = true;
        }
    }

    private void initAd() {
        // A null server config counts as ads disabled.
        boolean editAdEnabled = serverConfig != null ? serverConfig.editAdEnabled : false;
        if (editAdEnabled) {
            // The layout, filler and loader are each built once and reused; later calls only run
            // init again.
            if (adLayout == null) {
                adLayout = (FrameLayout) findViewById(R.id.edit_ad_layout);
            }
            if (adItem == null) {
                adItem = new AdViewFiller.AdViewBuilder().setContext(this).setBaseLayoutResId(R.layout.ad_mix_banner).build();
            }
            if (adLoader == null) {
                adLoader = new AdLoader.Builder().setLocation("EDIT_PAGE")
                        .setAdmobNativeId(GmsAdIds.EDIT_PAGE_NATIVE.id)
                        .setFillListener(adFillListener).build();
            }
            adLoader.init();
        }
    }

    /**
     * Skipped when the dialog is not yet created or the activity is finishing.
     */
    public void updateLoadingDialogCancelable(boolean isCanceledOnOutside){
        if (loadingDialog != null && !isFinishing()) {
            loadingDialog.setCanceledOnTouchOutside(isCanceledOnOutside);
        }
    }

    /**
     * Same guards as updateLoadingDialogCancelable.
     */
    public void dismissLoadingDialog(){
        if (loadingDialog != null && !isFinishing()) {
            loadingDialog.dismiss();
        }
    }
}
