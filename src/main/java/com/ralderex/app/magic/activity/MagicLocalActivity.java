/*
 * Lets the user apply one of a row of bundled art styles to a photo, blend the original back over
 * the styled result with a slider, and save the outcome. A photo comes in through the intent or
 * from a gallery screen started for result. onResume rebuilds the style list from assets. A tap on
 * a style posts messages to a main-thread Handler, which either shows a cached result file or asks
 * MagicTaskManager to run the model. The same Handler drives stepped progress ticks in a
 * ProgressLoadingDialog for both rendering and saving. The flags rendering, hasResult, saving and
 * saveInProgress decide what taps and the back key do at each moment.
 */
package com.ralderex.app.magic.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.R;
import com.ralderex.app.album.activity.MediaPreviewActivity;
import com.ralderex.app.common.activity.BaseActivity;
import com.ralderex.app.common.activity.GeneralResultActivity;
import com.ralderex.app.common.ads.AdLoader;
import com.ralderex.app.common.ads.AdViewFiller;
import com.ralderex.app.common.model.LocalServerConfig;
import com.ralderex.app.common.preload.PreAdManager;
import com.ralderex.app.common.utils.AdIds;
import com.ralderex.app.common.utils.callback.ResultCallback;
import com.ralderex.app.utils.PictureSaver;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.common.views.AlertDialogHelper;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.AppLinks;
import com.ralderex.app.util.BackgroundExecutor;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.util.ToastUtils;
import com.ralderex.app.util.stash.UriStash;
import com.ralderex.app.magic.style.adapter.StyleAdapter;
import com.ralderex.app.magic.model.style.MagicStyleInfo;
import com.ralderex.app.magic.task.MagicTaskManager;
import com.ralderex.app.magic.process.MagicFileUtils;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.main.activity.NewMainActivity;
import com.ralderex.app.main.utils.BitmapLoader;
import com.ralderex.app.market.activity.EffectArtActivity;
import com.ralderex.app.market.adapter.bean.SerializableInt;
import com.ralderex.app.view.load.ProgressLoadingDialog;
import com.ralderex.app.widget.BubbleSeekBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for the save and cancel views only; onClick ignores any other id.
 */
public class MagicLocalActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Value of the "from" string extra. Back handling and save compare it with two fixed source
     * names to decide whether to clear the preview guide flag.
     */
    String sourceFrom;
    AdLoader adLoader;
    /**
     * Rows of the style strip. StyleAdapter is given this same list, so initData changes it in
     * place with clear and add. Value 2 rows are MagicStyleInfo styles; value 3 opens the
     * effect-art screen.
     */
    private List<SerializableInt> items;
    private StyleAdapter adapter;
    /**
     * Filesystem path of the source photo. It stays null when no photo came with the intent, which
     * makes onCreate open the gallery.
     */
    private String imagePath;
    /**
     * Digest of the source photo, used in result names of the form "<style>_<digest>.jpg". Picking
     * the same style on the same photo again therefore finds the same name.
     */
    private String imageMd5;
    private MagicTaskManager magicRenderTask;
    /**
     * Styled image currently on screen. It is the base layer of a blended save and the first
     * choice of saveResultImage.
     */
    private Bitmap resultBitmap;
    /**
     * Source photo. It is shown in both image views, sits under the slider as originalImage, and
     * is drawn over the result in a blended save.
     */
    private Bitmap originalBitmap;
    private ProgressLoadingDialog loadingDialog;
    /**
     * Output of blendBitmaps. It is written and then read on the same background save run.
     */
    private Bitmap blendedBitmap;
    /**
     * Set only by a successful model render. saveResultImage decodes the file at this uri when
     * resultBitmap is null.
     */
    private Uri resultUri;
    private long startTime;
    /**
     * Style from the "data" extra, to be selected once initData has built the list. selectStyle
     * clears it, so the automatic selection happens once.
     */
    private MagicStyleInfo pendingData;
    private Toast toast;
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread, so its
     * cases may touch views. The codes are: 1001 show cached result, 1002 run the model, 1004
     * render progress tick, 1005 render done, 1006 render failed, 1007 save progress tick, 1008
     * plain save done, 1009 blended save done.
     */
    @SuppressLint("HandlerLeak")
    Handler handler;
    ImageView magicImage;
    ImageView originalImage;
    View cancelView;
    View saveView;
    RecyclerView recyclerView;
    RelativeLayout alphaControlLayout;
    BubbleSeekBar alphaSeekBar;
    AdLoader.AdFillListener adFillListener;
    /**
     * Daily cap for splash interstitials, read from the local server config.
     */
    int splashInterstitialLimit;
    /**
     * Delay in milliseconds applied to the 1002 model-render message. cachedRenderDelay does the
     * same for the 1001 cached-result message.
     */
    int renderDelay;
    int cachedRenderDelay;
    int previewDelay;
    /**
     * Request codes matched in onActivityResult. A final int initialised with a literal is a
     * constant, which lets these serve as case labels.
     */
    private final int requestPickImage = 1;
    private final int requestEffectArt = 2;
    /**
     * Suffix of every result name, both when checking for a cached file and when passing the name
     * to the render task.
     */
    private String fileExtension = ".jpg";
    /**
     * True from a style tap until a result, a failure or a cancel. While it is set, style taps
     * only show a waiting toast, save is refused, and back or cancel stop the task instead of
     * leaving.
     */
    public boolean rendering = false;
    /**
     * Set once any result has been shown. After that, back asks for confirmation, and a failed
     * render no longer hides the save button.
     */
    private boolean hasResult = false;
    /**
     * Counts style taps that started a render, cached or not. It is logged as successCount when
     * the user leaves through the confirm dialog.
     */
    private int renderCount = 0;
    /**
     * Outcome of the last model render. A new tap resets both fields, and onFailure sets them.
     */
    private boolean renderFailed = false;
    private int failCode = -1;
    /**
     * Quantized model in the app assets. It is passed with styleCount and the parsed style index
     * to the render task.
     */
    private String modelPath = "file:///android_asset/stylize_quantized.pb";
    /**
     * Number of styles passed to the render task. The chosen index comes from the digits in the
     * style name.
     */
    private int styleCount = 26;
    /**
     * Blocks repeated saves. It is set once a save starts, and cleared in onResume and when a save
     * ends without a uri.
     */
    private boolean saveInProgress = false;
    /**
     * Set by any style tap. It picks the exit analytics event and whether the preview guide flag
     * is cleared.
     */
    public boolean hasUserAction = false;
    private int unusedCounter = 0;
    /**
     * Alpha of the original photo over the result, always 255 minus the slider progress. A value
     * of 0 makes save skip blending.
     */
    private int overlayAlpha = 255;
    /**
     * True from the start of a save until 1008 or the 1009 runnable ends it. While it is set, the
     * dialog's back-key branch does nothing.
     */
    private boolean saving = false;
    boolean showEffectInterstitial = false;
    public StyleAdapter.OnItemClickListener styleClickListener;
    /**
     * Name of the style whose result is displayed, or "" when there is none. initData and
     * updateItemState use it to mark that row.
     */
    private String currentStyle;
    private final int maxProgress;
    /**
     * Shared counter behind both the render ticks (1004) and the save ticks (1007). The 1005, 1006
     * and 1008 cases, the 1009 runnable and dialogExitClick reset it to 0.
     */
    private int progressTick;

    /**
     * Builds the style listener, the Handler and the ad fill listener. Their bodies read items,
     * the views and loadingDialog, which onCreate creates.
     */
    public MagicLocalActivity() {
        this.styleClickListener = new StyleAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(View view, int idx) {
                // idx is a position in items. selectStyle also calls this with a computed index
                // and a null view.
                SerializableInt item = MagicLocalActivity.this.items.get(idx);
                MagicLocalActivity.this.hasUserAction = true;
                // Value 2 is a style row. A render starts only if none is running.
                if (item.value == 2) {
                    if (!MagicLocalActivity.this.rendering) {
                        MagicLocalActivity.this.rendering = true;
                        MagicLocalActivity.this.renderFailed = false;
                        MagicLocalActivity.this.failCode = -1;
                        MagicStyleInfo magicStyleInfo = (MagicStyleInfo) item;
                        // Cached result name; for example, style "style3" with digest "ab12" gives
                        // "style3_ab12.jpg".
                        StringBuffer targetFilename = new StringBuffer(magicStyleInfo.name);
                        targetFilename.append("_").append(MagicLocalActivity.this.imageMd5).append(MagicLocalActivity.this.fileExtension);
                        // An existing file with that name means this style was already rendered
                        // for this photo. In that case 1001 just loads it after cachedRenderDelay;
                        // otherwise 1002 runs the model after renderDelay. Both paths first show
                        // the dialog, count the render and start the ticks.
                        if (MagicFileUtils.isFileExit(MagicLocalActivity.this, targetFilename.toString())) {
                            MagicLocalActivity.this.loadingDialog.show();
                            MagicLocalActivity.this.loadingDialog.setLoadingText(MagicLocalActivity.this.getString(R.string.magic_rendering), null);
                            MagicLocalActivity.this.loadingDialog.refreshProgress();
                            ++MagicLocalActivity.this.renderCount;
                            Message progressMsg = new Message();
                            // Starts the self-repeating progress tick at 1%. The 1004 case keeps
                            // re-posting it until 1005 or 1006 clears the queue.
                            progressMsg.what = 1004;
                            progressMsg.arg1 = 1;
                            MagicLocalActivity.this.handler.sendMessage(progressMsg);
                            Message renderMsg = new Message();
                            renderMsg.what = 1001;
                            renderMsg.arg1 = idx;
                            MagicLocalActivity.this.handler.sendMessageDelayed(renderMsg, MagicLocalActivity.this.cachedRenderDelay);
                        } else {
                            MagicLocalActivity.this.loadingDialog.show();
                            MagicLocalActivity.this.loadingDialog.setLoadingText(MagicLocalActivity.this.getString(R.string.magic_rendering), null);
                            MagicLocalActivity.this.loadingDialog.refreshProgress();
                            ++MagicLocalActivity.this.renderCount;
                            Message progressMsg = new Message();
                            progressMsg.what = 1004;
                            progressMsg.arg1 = 1;
                            MagicLocalActivity.this.handler.sendMessage(progressMsg);
                            Message renderMsg = new Message();
                            renderMsg.what = 1002;
                            renderMsg.arg1 = idx;
                            // arg2 is the model style index taken from the name, so "style7"
                            // becomes 7. A name that is not "style" followed by digits throws
                            // NumberFormatException here.
                            renderMsg.arg2 = Integer.valueOf(magicStyleInfo.name.replace("style", ""));
                            MagicLocalActivity.this.handler.sendMessageDelayed(renderMsg, MagicLocalActivity.this.renderDelay);
                        }

                        if (AnalyticsUtils.isFirstLaunch(MagicLocalActivity.this)) {
                            AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法—渲染中-first");
                        }

                        AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法—渲染中");
                    } else {
                        MagicLocalActivity.this.showToast(MagicLocalActivity.this.getString(R.string.magic_waiting));
                    }
                } else if (item.value == 3) {
                    if (!TextUtils.isEmpty(MagicLocalActivity.this.imagePath)) {
                        Uri imageUri = (new Uri.Builder()).scheme("file").path(MagicLocalActivity.this.imagePath).build();
                        if (imageUri != null) {
                            UriStash.stash(imageUri);
                        }
                    }

                    Intent effectArtIntent = new Intent(MagicLocalActivity.this, EffectArtActivity.class);
                    effectArtIntent.putExtra("from", 96);
                    MagicLocalActivity.this.startActivityForResult(effectArtIntent, MagicLocalActivity.this.requestEffectArt);
                }

            }
        };
        this.currentStyle = "";
        this.maxProgress = 100;
        this.progressTick = 0;
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Shows a cached result: it loads the file from the temp folder path, sets it
                    // as the result, moves the row mark and finishes through 1005. No render task
                    // runs on this path.
                    case 1001:
                        int idx = msg.arg1;
                        MagicStyleInfo magicStyleInfo = (MagicStyleInfo) MagicLocalActivity.this.items.get(idx);
                        StringBuffer targetFilename = new StringBuffer(magicStyleInfo.name);
                        targetFilename.append("_").append(MagicLocalActivity.this.imageMd5).append(MagicLocalActivity.this.fileExtension);
                        String path = MagicFileUtils.getTempFolderPath(MagicLocalActivity.this) + File.separator + targetFilename.toString();
                        Uri uri = (new Uri.Builder()).scheme("file").path(path).build();
                        MagicLocalActivity.this.resultBitmap = BitmapLoader.getLocalBitmap(MagicLocalActivity.this, uri);
                        MagicLocalActivity.this.magicImage.setImageBitmap(MagicLocalActivity.this.resultBitmap);
                        MagicLocalActivity.this.rendering = false;
                        MagicLocalActivity.this.cancelView.setVisibility(View.VISIBLE);
                        MagicLocalActivity.this.saveView.setVisibility(View.VISIBLE);
                        MagicLocalActivity.this.hasResult = true;
                        // Unmarks the previous style before currentStyle is replaced; 1005 then
                        // marks the new one.
                        MagicLocalActivity.this.updateItemState(MagicLocalActivity.this.currentStyle, false);
                        MagicLocalActivity.this.currentStyle = magicStyleInfo.name;
                        MagicLocalActivity.this.handler.sendEmptyMessage(1005);
                        break;
                    case 1002:
                        // Model rendering runs only on Lollipop and later; older systems get just
                        // a toast.
                        if (AnalyticsUtils.getSDKVersionNumber() >= Build.VERSION_CODES.LOLLIPOP) {
                            final int idx1 = msg.arg1;
                            // The Flurry parameter is the list position idx1, not the model index
                            // in arg2.
                            Map<String, String> params = new HashMap();
                            params.clear();
                            params.put("dostyle", "" + idx1);
                            FlurryAgent.logEvent("MagicDone", params);
                            final MagicStyleInfo magicStyleInfo1 = (MagicStyleInfo) MagicLocalActivity.this.items.get(idx1);
                            StringBuffer targetFilename1 = new StringBuffer(magicStyleInfo1.name);
                            targetFilename1.append("_").append(MagicLocalActivity.this.imageMd5).append(MagicLocalActivity.this.fileExtension);
                            int styleIndex = msg.arg2;
                            Log.d("devuser", "TF: " + styleIndex);
                            // This local startTime shadows the field of the same name. The costs
                            // below therefore measure only the render, not the time spent on the
                            // screen.
                            final long startTime = System.currentTimeMillis();
                            AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法-startConvert");
                            // Passes the cache name, the photo path, the model asset path, the
                            // style count and the style index to the render task. The callback
                            // receives the result or an error code.
                            MagicLocalActivity.this.magicRenderTask.getMagicPhotofromTF(targetFilename1.toString(), MagicLocalActivity.this.imagePath, MagicLocalActivity.this.modelPath, MagicLocalActivity.this.styleCount, styleIndex, new ResultCallback<Map>() {
                                @Override
                                public void onSuccess(Map resultMap) {
                                    // The result map carries the bitmap under changed_photo and
                                    // its file uri under changed_photo_uri.
                                    MagicLocalActivity.this.resultBitmap = (Bitmap) resultMap.get("changed_photo");
                                    MagicLocalActivity.this.resultUri = (Uri) resultMap.get("changed_photo_uri");
                                    MagicLocalActivity.this.magicImage.setImageBitmap(MagicLocalActivity.this.resultBitmap);
                                    MagicLocalActivity.this.rendering = false;
                                    MagicLocalActivity.this.saveView.setVisibility(View.VISIBLE);
                                    MagicLocalActivity.this.cancelView.setVisibility(View.VISIBLE);
                                    MagicLocalActivity.this.hasResult = true;
                                    MagicLocalActivity.this.updateItemState(MagicLocalActivity.this.currentStyle, false);
                                    MagicLocalActivity.this.currentStyle = magicStyleInfo1.name;
                                    MagicLocalActivity.this.handler.sendEmptyMessage(1005);
                                    Map<String, String> analyticsMap = new HashMap();
                                    // Cost in whole seconds, by integer division of the elapsed
                                    // milliseconds. For example, 12,345 ms logs "12" and bucket
                                    // "less_20".
                                    analyticsMap.put("magic_success_cost", String.valueOf((int) (System.currentTimeMillis() - startTime) / 1000));
                                    analyticsMap.put("magic_success", MagicLocalActivity.this.toSuccessBucket((System.currentTimeMillis() - startTime) / 1000L));
                                    if (AnalyticsUtils.isFirstLaunch(MagicLocalActivity.this)) {
                                        analyticsMap.put("magic_success_first", MagicLocalActivity.this.toSuccessBucket((System.currentTimeMillis() - startTime) / 1000L));
                                    }

                                    AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法", analyticsMap);
                                }

                                @Override
                                public void onFailure(int errCode, String errMsg) {
                                    // A failure keeps any earlier result on screen. Save is hidden
                                    // only when no result was ever shown.
                                    MagicLocalActivity.this.renderFailed = true;
                                    MagicLocalActivity.this.rendering = false;
                                    MagicLocalActivity.this.failCode = errCode;
                                    if (!MagicLocalActivity.this.hasResult) {
                                        MagicLocalActivity.this.saveView.setVisibility(View.GONE);
                                    }

                                    Map<String, String> analyticsMap = new HashMap();
                                    analyticsMap.put("magic_fail_cost", String.valueOf((int) (System.currentTimeMillis() - startTime) / 1000));
                                    analyticsMap.put("magic_fail", MagicLocalActivity.this.toSuccessBucket((System.currentTimeMillis() - startTime) / 1000L));
                                    if (AnalyticsUtils.isFirstLaunch(MagicLocalActivity.this)) {
                                        analyticsMap.put("magic_fail_first", MagicLocalActivity.this.toSuccessBucket((System.currentTimeMillis() - startTime) / 1000L));
                                    }

                                    AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法", analyticsMap);
                                    // 1006 puts the dialog in its failed state and stops the tick
                                    // loop.
                                    MagicLocalActivity.this.handler.sendEmptyMessage(1006);
                                }
                            });
                        } else {
                            ToastUtils.customShow(MagicLocalActivity.this, MagicLocalActivity.this.getResources().getString(R.string.system_version_is_too_low));
                        }
                        break;
                    case 1004:
                        // When progressTick starts at 0, shown values run 1, 1, 2, 3 and so on,
                        // because the first tick carries arg1 1 and each tick posts
                        // ++progressTick. Ticks stop once arg1 reaches 100, so the bar stops at
                        // 99% until 1005 sets 100. At 200 ms per tick, that takes about 20 s.
                        int progress = msg.arg1;
                        if (MagicLocalActivity.this.loadingDialog != null && progress < 100) {
                            MagicLocalActivity.this.loadingDialog.updateProgress(progress);
                            MagicLocalActivity.this.loadingDialog.setLoadingText(MagicLocalActivity.this.getString(R.string.magic_rendering), progress + "%");
                            Message message = new Message();
                            message.what = 1004;
                            message.arg1 = ++MagicLocalActivity.this.progressTick;
                            MagicLocalActivity.this.handler.sendMessageDelayed(message, 200L);
                        }
                        break;
                    case 1005:
                        // Render finished. It fills the bar, shows the complete state with the
                        // cancel button as its close action, marks the style row, and reveals the
                        // slider and the original overlay.
                        MagicLocalActivity.this.progressTick = 0;
                        if (MagicLocalActivity.this.loadingDialog != null) {
                            MagicLocalActivity.this.loadingDialog.setCancelBtnVisibility(View.VISIBLE);
                            MagicLocalActivity.this.loadingDialog.updateProgress(100);
                            MagicLocalActivity.this.loadingDialog.setComplete(true, R.string.magic_render_complete);
                        }

                        MagicLocalActivity.this.rendering = false;

                        // An exception in these view updates is only logged, so the queue clear
                        // below still runs.
                        try {
                            MagicLocalActivity.this.updateItemState(MagicLocalActivity.this.currentStyle, true);
                            MagicLocalActivity.this.alphaControlLayout.setVisibility(View.VISIBLE);
                            MagicLocalActivity.this.originalImage.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Drops every pending message, including the next 1004 tick, which ends
                        // the progress loop.
                        MagicLocalActivity.this.handler.removeCallbacksAndMessages(null);
                        break;
                    case 1006:
                        MagicLocalActivity.this.progressTick = 0;
                        if (MagicLocalActivity.this.loadingDialog != null) {
                            MagicLocalActivity.this.loadingDialog.setCancelBtnVisibility(View.VISIBLE);
                            MagicLocalActivity.this.loadingDialog.setCompleteFailed();
                        }

                        MagicLocalActivity.this.rendering = false;
                        MagicLocalActivity.this.handler.removeCallbacksAndMessages(null);
                        break;
                    case 1007:
                        // Same loop as 1004 with the save text, every 60 ms. From progressTick 0
                        // it takes about 6 s to reach 99%.
                        int saveProgress = msg.arg1;
                        if (MagicLocalActivity.this.loadingDialog != null && saveProgress < 100) {
                            MagicLocalActivity.this.loadingDialog.updateProgress(saveProgress);
                            MagicLocalActivity.this.loadingDialog.setLoadingText(MagicLocalActivity.this.getString(R.string.save_the_picture), saveProgress + "%");
                            Message saveTick = new Message();
                            saveTick.what = 1007;
                            saveTick.arg1 = ++MagicLocalActivity.this.progressTick;
                            MagicLocalActivity.this.handler.sendMessageDelayed(saveTick, 60L);
                        }
                        break;
                    case 1008:
                        // Ends a plain save started by saveResultImage. It fills the bar, closes
                        // the dialog, stops the tick loop and clears saving.
                        MagicLocalActivity.this.progressTick = 0;
                        if (MagicLocalActivity.this.loadingDialog != null) {
                            MagicLocalActivity.this.loadingDialog.updateProgress(100);
                            MagicLocalActivity.this.loadingDialog.setComplete(true, R.string.save_the_picture_success);
                            MagicLocalActivity.this.loadingDialog.dismiss();
                        }

                        MagicLocalActivity.this.handler.removeCallbacksAndMessages(null);
                        MagicLocalActivity.this.saving = false;
                        break;
                    case 1009:
                        // msg.obj is the uri from the blended save in onClick, or null when the
                        // blend or the write failed.
                        final Uri savedUri = (Uri) msg.obj;
                        if (AnalyticsUtils.isFirstLaunch(MagicLocalActivity.this)) {
                            AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法-保存分享-first");
                        }

                        // After the analytics, the final step runs 1 s later on a new Handler on
                        // the main looper. Clearing this.handler's queue, as onDestroy does, does
                        // not remove it.
                        AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法-保存分享");
                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MagicLocalActivity.this.progressTick = 0;
                                if (MagicLocalActivity.this.loadingDialog != null) {
                                    MagicLocalActivity.this.loadingDialog.updateProgress(100);
                                    MagicLocalActivity.this.loadingDialog.setComplete(true, R.string.save_the_picture_success);
                                    MagicLocalActivity.this.loadingDialog.dismiss();
                                }

                                MagicLocalActivity.this.handler.removeCallbacksAndMessages(null);
                                MagicLocalActivity.this.saving = false;
                                // With no uri the screen stays, and saveInProgress is cleared so
                                // save can be tried again.
                                if (savedUri == null) {
                                    ToastUtils.show(MagicLocalActivity.this.getResources().getString(R.string.oops), Toast.LENGTH_SHORT);
                                    MagicLocalActivity.this.saveInProgress = false;
                                    return;
                                }
                                // On success it opens the result screen, raises the edited-photo
                                // counter, finishes this activity, closes every activity above
                                // NewMainActivity, and asks PreAdManager for a preloaded ad.
                                String pendingAnalyticsFromPage = MagicLocalActivity.this.from();
                                GeneralResultActivity.start(MagicLocalActivity.this, savedUri, GeneralResultActivity.ResultType.ART, pendingAnalyticsFromPage);
                                ToastUtils.show(MagicLocalActivity.this.getResources().getString(R.string.result_saved_txt), Toast.LENGTH_SHORT);
                                SharedPreferences preferences1 = PreferenceUtils.getLocalSettingShared(MagicLocalActivity.this);
                                // Read-modify-write of editedphotosnum119. A missing key counts as
                                // 0, so the first save stores 1.
                                long editedPhotosNum1 = preferences1.getLong("editedphotosnum119", 0L);
                                PreferenceUtils.getLocalSettingShared(MagicLocalActivity.this).edit().putLong("editedphotosnum119", editedPhotosNum1 + 1L).apply();
                                MagicLocalActivity.this.finish();
                                MagicPhotoApplication.activityStack.finishActivityAboveClassName(NewMainActivity.class);
                                PreAdManager.getInstance().tryShowPreAd();
                            }
                        }, 1000L);
                        break;
                    default:
                        break;
                }

            }
        };
        // Puts a loaded native ad into the loading dialog, but only while that dialog is on
        // screen; otherwise the ad is ignored.
        this.adFillListener = new AdLoader.AdFillListener() {
            @Override
            public void fillAd(Object ad) {
                if (MagicLocalActivity.this.loadingDialog != null && MagicLocalActivity.this.loadingDialog.isShowing()) {
                    MagicLocalActivity.this.loadingDialog.fillAdView(ad);
                }

            }
        };
    }

    /**
     * Maps seconds to a label with upper bounds 10, 20, 35 and 50. For example, 9 gives less_10,
     * exactly 10 gives less_20, and 50 or more gives longer_50.
     */
    private String toSuccessBucket(long duration) {
        return duration < 10L ? "less_10" : (duration < 20L ? "less_20" : (duration < 35L ? "less_35" : (duration < 50L ? "less_50" : "longer_50")));
    }

    /**
     * Reads "from" and "data" from getIntent() and "showEffectInters" from the intent passed in.
     * onCreate passes getIntent(), so all three come from the same intent.
     */
    private void readIntentExtras(Intent intent) {
        if (this.getIntent().hasExtra("from")) {
            this.sourceFrom = this.getIntent().getStringExtra("from");
            HashMap<String, String> params = new HashMap<>();
            params.put("from", this.sourceFrom);
            FlurryAgent.logEvent("MagicLocal", params);
        }

        if (this.getIntent().hasExtra("data")) {
            this.pendingData = (MagicStyleInfo) this.getIntent().getSerializableExtra("data");
        }

        if (intent.hasExtra("showEffectInters")) {
            this.showEffectInterstitial = intent.getBooleanExtra("showEffectInters", false);
        }

    }

    // Draws the overlay scaled to the background's size with the given alpha into blendedBitmap.
    private void blendBitmaps(Bitmap bgBitmap, Bitmap overlayBitmap, int opacity) {
        // The output takes the background's size and config. The input bitmaps are only read.
        Bitmap outputBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), bgBitmap.getConfig());
        Canvas canvas = new Canvas(outputBitmap);
        float scaledWidth = bgBitmap.getWidth();
        float scaledHeight = bgBitmap.getHeight();
        Matrix transformation = new Matrix();
        // The overlay is stretched to the background's size with float division. For example, a
        // 1000x800 result with a 500x400 original gives scale 2.0 by 2.0, and different aspect
        // ratios are stretched rather than cropped.
        transformation.setScale(scaledWidth / overlayBitmap.getWidth(), scaledHeight / overlayBitmap.getHeight());
        Paint paint = new Paint();
        paint.setAlpha(opacity);
        // The background is drawn opaque first, then the overlay with the paint alpha. At 127 the
        // output is roughly half of each; at 255 the overlay covers the background wherever it is
        // opaque.
        canvas.drawBitmap(bgBitmap, 0.0F, 0.0F, null);
        canvas.drawBitmap(overlayBitmap, transformation, paint);
        this.blendedBitmap = outputBitmap;
    }

    /**
     * Finds the row whose name equals data.name. The loop keeps the last match and stays at 0 when
     * nothing matches, so an unknown style selects the first row. It then acts like a tap on that
     * row, scrolls to it, and clears pendingData.
     */
    private void selectStyle(MagicStyleInfo data) {
        int idx = 0;

        for (SerializableInt item : this.items) {
            idx = item instanceof MagicStyleInfo && ((MagicStyleInfo) item).name.equals(data.name) ? this.items.indexOf(item) : idx;
        }

        this.styleClickListener.onItemClicked(null, idx);
        this.recyclerView.scrollToPosition(idx);
        this.pendingData = null;
    }

    /**
     * Cancels the previous toast, so repeated messages replace it rather than queue behind it.
     */
    private void showToast(String text) {
        if (this.toast != null) {
            this.toast.cancel();
        }

        this.toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        this.toast.show();
    }

    /**
     * Sets visible on the first style row named sourceName and redraws only that row. An empty
     * name, meaning no style yet, does nothing.
     */
    private void updateItemState(String sourceName, boolean visibility) {
        if (!TextUtils.isEmpty(sourceName)) {
            Iterator<SerializableInt> iterator = this.items.iterator();

            while (iterator.hasNext()) {
                SerializableInt item = iterator.next();
                if (item instanceof MagicStyleInfo && sourceName.equals(((MagicStyleInfo) item).name)) {
                    ((MagicStyleInfo) item).visible = visibility;
                    this.adapter.notifyItemChanged(this.items.indexOf(item));
                    break;
                }
            }
        }

    }

    /**
     * Stay-time label with bounds of 10, 30, 60, 120 and 300 seconds. For example, 45 s gives
     * stay_60 and 300 s gives stayLonger_300.
     */
    private String toStayBucket(long duration) {
        return duration < 10L ? "stay_10" : (duration < 30L ? "stay_30" : (duration < 60L ? "stay_60" : (duration < 120L ? "stay_120" : (duration < 300L ? "stay_300" : "stayLonger_300"))));
    }

    /**
     * Builds the daily counter keyed by daily_splash_interstitial_show_count_ with
     * splashInterstitialLimit and asks isAvailable2Call. loadServerConfig must run first so that
     * the limit is set.
     */
    private void checkSplashInterstitial() {
        SharedPreferences localVarShared = PreferenceUtils.getLocalVarShared(this);
        PreferenceUtils.InterstitialCounter counter = new PreferenceUtils.InterstitialCounter(localVarShared, "daily_splash_interstitial_show_count_", this.splashInterstitialLimit);
        boolean availtoShow = counter.isAvailable2Call();
        if (!availtoShow) {
        }

    }

    /**
     * Copies the daily limit and the delays from the local server config. onCreate calls it before
     * anything reads these fields.
     */
    private void loadServerConfig() {
        LocalServerConfig localServerConfig = DisplayUtils.getLocalServerConfiguration(this);
        this.splashInterstitialLimit = localServerConfig.dailyInterstitialLimit;
        this.renderDelay = localServerConfig.renderDelay;
        this.cachedRenderDelay = localServerConfig.cachedRenderDelay;
        this.previewDelay = localServerConfig.previewDelay;
    }

    /**
     * Must run after setContentView and before initMagicPreview, which sets bitmaps on these
     * views.
     */
    private void bindViews() {
        this.magicImage = (ImageView) this.findViewById(R.id.img_magic_img);
        this.originalImage = (ImageView) this.findViewById(R.id.img_original_img);
        this.cancelView = this.findViewById(R.id.rl_magic_cancel);
        this.saveView = this.findViewById(R.id.ll_magic_save);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler_list);
        this.alphaControlLayout = (RelativeLayout) this.findViewById(R.id.alpha_control_layout);
        this.alphaSeekBar = (BubbleSeekBar) this.findViewById(R.id.sticker_alpha_seek_bar);
    }

    /**
     * Saves the styled image without blending. It takes the first available of resultBitmap, the
     * file at resultUri, or the bitmap in magicImage, and writes it as PNG on the calling thread.
     * One second later it closes the dialog and, on success, opens the preview screen.
     */
    private void saveResultImage() {
        this.loadingDialog.show();
        this.loadingDialog.refreshProgress();
        this.loadingDialog.setLoadingText(this.getString(R.string.save_the_picture), null);
        this.loadingDialog.setCancelBtnVisibility(View.GONE);
        this.loadingDialog.setCancelTextVisibility(View.GONE);
        this.saving = true;
        Message msg = new Message();
        msg.what = 1007;
        msg.arg1 = 1;
        // The first tick is queued, so when this runs on the main thread it is handled only after
        // the method returns.
        this.handler.sendMessage(msg);

        Uri savedUri = null;
        try {
            Bitmap bitmap = null;
            if (resultBitmap != null) {
                bitmap = resultBitmap;
            } else if (resultUri != null) {
                bitmap = BitmapFactory.decodeFile(resultUri.getPath());
            } else {
                bitmap = ((BitmapDrawable) magicImage.getDrawable()).getBitmap();
            }
            if (bitmap != null) {
                savedUri = PictureSaver.savePNGResult(this, bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (AnalyticsUtils.isFirstLaunch(this)) {
            AnalyticsUtils.logEvent(this, "魔法-保存分享-first");
        }

        AnalyticsUtils.logEvent(this, "魔法-保存分享");
        // The runnable sends 1008 to close the dialog. It then either toasts a failure and
        // re-enables save, or opens MediaPreviewActivity in save-result mode, raises the
        // edited-photo counter, and closes this activity and every activity above NewMainActivity.
        final Uri finalUri = savedUri;
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                MagicLocalActivity.this.handler.sendEmptyMessage(1008);
                // finalUri is null if the write failed or no bitmap was found; the screen stays.
                if (finalUri == null) {
                    ToastUtils.show(MagicLocalActivity.this.getResources().getString(R.string.oops), Toast.LENGTH_SHORT);
                    MagicLocalActivity.this.saveInProgress = false;
                    return;
                }
                Intent intent = new Intent(MagicLocalActivity.this, MediaPreviewActivity.class);
                intent.putExtra("image_uri", finalUri);
                intent.putExtra("from", "_from_magic_local");
                intent.putExtra("start_type", MediaPreviewActivity.ResultMode.SaveResult);
                ToastUtils.show(MagicLocalActivity.this.getResources().getString(R.string.result_saved_txt), Toast.LENGTH_SHORT);
                MagicLocalActivity.this.startActivity(intent);
                SharedPreferences preferences1 = PreferenceUtils.getLocalSettingShared(MagicLocalActivity.this);
                long editedPhotosNum1 = preferences1.getLong("editedphotosnum119", 0L);
                PreferenceUtils.getLocalSettingShared(MagicLocalActivity.this).edit().putLong("editedphotosnum119", editedPhotosNum1 + 1L).apply();
                MagicLocalActivity.this.finish();
                MagicPhotoApplication.activityStack.finishActivityAboveClassName(NewMainActivity.class);
            }
        }, 1000L);
    }

    /**
     * Builds the ad loader once, with the art-processing native ids and the dialog fill listener;
     * init runs on every call.
     */
    private void loadNativeAd() {
        if (this.adLoader == null) {
            this.adLoader = (new AdLoader.Builder())
                    .setContext(this)
                    .setLocation("MARKET_DETAIL_COVER_AD")
                    .setFbNativeID(AdIds.FbAdIds.ART_PROCESSING_NATIVE.id)
                    .setAdmobNativeId(AdIds.GmsAdIds.ART_PROCESSING_NATIVE.id)
                    .setMopubID(null)
                    .setFillListener(this.adFillListener)
                    .build();
        }

        this.adLoader.init();
    }

    /**
     * Deletes the entries directly inside path and keeps the folder itself. A non-empty subfolder
     * cannot be deleted this way, so nested content stays. A path that is not a directory is left
     * alone.
     */
    public void deleteDirectory(File path) {
        if (path.isDirectory()) {
            File[] files = path.listFiles();

            // listFiles returns null when the directory cannot be read, which would throw here;
            // the caller in onCreate catches and logs it.
            for (int i = 0; i < files.length; ++i) {
                files[i].delete();
            }
        }

    }

    /**
     * Rebuilds the style rows from the files in the magicthumbnails asset folder. The row matching
     * currentStyle keeps its mark, and the adapter is told the whole list changed. A pending style
     * from the intent is then selected, which starts its render.
     */
    public void initData() {
        try {
            // The list is cleared in place because the adapter holds this same list object.
            this.items.clear();
            List<String> fakeArts = AnalyticsUtils.getFakeLocalArts(this);
            String[] list = this.getResources().getAssets().list("magicthumbnails");
            if (list != null && list.length > 0) {
                for (int fileIndex = 0; fileIndex < list.length; ++fileIndex) {
                    MagicStyleInfo info = new MagicStyleInfo(2);
                    // The text before the first dot is the style name. For example, "style7.jpg"
                    // gives "style7" and the asset uri of that thumbnail.
                    info.name = list[fileIndex].split("\\.")[0];
                    info.uri = "file:///android_asset/magicthumbnails/" + list[fileIndex];
                    if (this.currentStyle.equals(info.name)) {
                        info.visible = true;
                    }

                    // The id is the name without "style": ids up to 2 are always listed, and
                    // higher ones only when getFakeLocalArts contains the name. A name that is not
                    // "style" plus digits throws NumberFormatException, which the IOException
                    // catch does not handle.
                    int styleId = Integer.valueOf(list[fileIndex].split("\\.")[0].replace("style", "")).intValue();
                    if (styleId <= 2) {
                        this.items.add(info);
                    } else if (fakeArts.contains(info.name)) {
                        this.items.add(info);
                    }
                }
            }

            this.adapter.notifyDataSetChanged();
            if (this.pendingData != null) {
                this.selectStyle(this.pendingData);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the photo from the "uri" extra, sets imagePath and the digest, and shows the bitmap in
     * both image views.
     */
    public void initMagicPreview() {
        // The uri_string extra is parsed only when a "uri" extra exists but is null. An empty or
        // missing string returns early and leaves imagePath null.
        if (this.getIntent().hasExtra("uri")) {
            Uri imageUri = this.getIntent().getParcelableExtra("uri");
            if (imageUri != null) {
                this.imagePath = imageUri.getPath();
                this.imageMd5 = DisplayUtils.getFileMD5(this, imageUri);
                this.originalBitmap = BitmapLoader.getLocalBitmap(this, imageUri);
                this.magicImage.setImageBitmap(this.originalBitmap);
                this.originalImage.setImageBitmap(this.originalBitmap);
            } else if (this.getIntent().hasExtra("uri_string")) {
                String uriString = this.getIntent().getStringExtra("uri_string");
                if (uriString == null || "".equals(uriString)) {
                    return;
                }

                imageUri = Uri.parse(uriString);
                this.imagePath = imageUri.getPath();
                this.imageMd5 = DisplayUtils.getFileMD5(this, imageUri);
                this.originalBitmap = BitmapLoader.getLocalBitmap(this, imageUri);
                this.magicImage.setImageBitmap(this.originalBitmap);
                this.originalImage.setImageBitmap(this.originalBitmap);
            }
        }

    }

    /**
     * A picked photo replaces the source and clears currentStyle, so nothing is marked as rendered
     * for it. A cancelled pick finishes the screen, since there is no photo to work on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case requestPickImage:
                if (resultCode == RESULT_OK) {
                    try {
                        this.checkSplashInterstitial();
                        // A null data or uri throws here. The exception is only logged, and
                        // earlier state is kept.
                        this.imagePath = data.getData().getPath();
                        this.imageMd5 = DisplayUtils.getFileMD5(this, data.getData());
                        this.originalBitmap = BitmapLoader.getLocalBitmap(this, data.getData());
                        this.magicImage.setImageBitmap(this.originalBitmap);
                        this.originalImage.setImageBitmap(this.originalBitmap);
                        this.currentStyle = "";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    this.finish();
                }
                break;
            case requestEffectArt:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Back has three states: during a render it cancels the task and stays; with a result it asks
     * before leaving; with neither it logs and leaves at once.
     */
    @Override
    public void onBackPressed() {
        if (this.rendering) {
            this.magicRenderTask.cancelTask();
            this.rendering = false;
        } else if (this.hasResult) {
            (new AlertDialogHelper.DialogBuilder())
                    .setContext(this)
                    .setTitle(this.getString(R.string.tips))
                    .setMessage(this.getString(R.string.sure_leave))
                    .isShowNegativeBtn(false)
                    .setListener(new AlertDialogHelper.ConfirmDialogListener() {
                        @Override
                        public void negativeEvent() {
                        }

                        @Override
                        public void positiveEvent() {
                            // Clears the preview guide flag only when the user tapped a style and
                            // came from one of the two preview sources.
                            if (MagicLocalActivity.this.hasUserAction && ("mediaPreviewFROM".equals(MagicLocalActivity.this.sourceFrom) || "LionRecentTakenFROM".equals(MagicLocalActivity.this.sourceFrom))) {
                                PreferenceUtils.getLocalVarShared(MagicLocalActivity.this).edit().putBoolean("preview_magic_guide_new", false).apply();
                            }

                            // Stay time on screen, in seconds since onCreate, bucketed by
                            // toStayBucket, together with the number of renders started.
                            HashMap params = new HashMap();
                            params.put("magic_duration", MagicLocalActivity.this.toStayBucket((System.currentTimeMillis() - MagicLocalActivity.this.startTime) / 1000L));
                            if (AnalyticsUtils.isFirstLaunch(MagicLocalActivity.this)) {
                                AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法-完成渲染—取消-first");
                                params.put("magic_duration_first", MagicLocalActivity.this.toStayBucket((System.currentTimeMillis() - MagicLocalActivity.this.startTime) / 1000L));
                                params.put("successCount-first", String.valueOf(MagicLocalActivity.this.renderCount));
                            }

                            AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法-完成渲染—取消");
                            params.put("successCount", String.valueOf(MagicLocalActivity.this.renderCount));
                            AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法", params);
                            if (MagicLocalActivity.this.isTaskRoot()) {
                                Intent intent = new Intent(MagicLocalActivity.this, AppLinks.launchActivity);
                                intent.putExtra("Splash", false);
                                // When this activity is the task root, finishing would leave the
                                // app, so the launch activity is started first.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                MagicLocalActivity.this.startActivity(intent);
                                MagicLocalActivity.this.finish();
                            } else if ("mediaPreviewFROM".equals(MagicLocalActivity.this.sourceFrom)) {
                                MagicLocalActivity.this.finish();
                            } else {
                                MagicLocalActivity.this.finish();
                            }

                        }
                    }).build()
                    .show();
        } else {
            // Leaving without any style tap logs the no-action exit; otherwise the guide flag rule
            // above applies.
            if (!this.hasUserAction) {
                if (AnalyticsUtils.isFirstLaunch(this)) {
                    AnalyticsUtils.logEvent(this, "魔法-无操作退出-first");
                }

                AnalyticsUtils.logEvent(this, "魔法-无操作退出");
            } else if ("mediaPreviewFROM".equals(this.sourceFrom) || "LionRecentTakenFROM".equals(this.sourceFrom)) {
                PreferenceUtils.getLocalVarShared(this).edit().putBoolean("preview_magic_guide_new", false).apply();
            }

            if (this.isTaskRoot()) {
                Intent intent = new Intent(this, AppLinks.launchActivity);
                intent.putExtra("Splash", false);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                this.finish();
            } else if ("mediaPreviewFROM".equals(this.sourceFrom)) {
                this.finish();
            } else {
                this.finish();
            }
        }

    }

    /**
     * Save is refused while a render runs and ignored while a save is in progress. Cancel either
     * stops a render or behaves like back.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_magic_save:
                if (!this.saveInProgress) {
                    if (this.rendering) {
                        this.showToast(this.getString(R.string.magic_waiting));
                    } else {
                        if ("mediaPreviewFROM".equals(this.sourceFrom) || "LionRecentTakenFROM".equals(this.sourceFrom)) {
                            PreferenceUtils.getLocalVarShared(this).edit().putBoolean("preview_magic_guide_new", false).apply();
                        }

                        // With the original visible and a styled bitmap present, it blends and
                        // saves in the Runnable given to BackgroundExecutor. Otherwise it saves
                        // the styled image unchanged through saveResultImage.
                        if (this.overlayAlpha != 0 && this.resultBitmap != null) {
                            this.loadingDialog.show();
                            this.loadingDialog.setLoadingText(this.getString(R.string.save_the_picture), null);
                            this.loadingDialog.refreshProgress();
                            this.loadingDialog.setCancelBtnVisibility(View.GONE);
                            this.loadingDialog.setCancelTextVisibility(View.GONE);
                            this.saving = true;
                            Message progressMsg = new Message();
                            progressMsg.what = 1007;
                            progressMsg.arg1 = 1;
                            this.handler.sendMessage(progressMsg);
                            // The blend and the PNG write run here; the outcome returns to the
                            // handler through the delayed 1009 message.
                            BackgroundExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Uri uri = null;
                                        try {
                                            MagicLocalActivity.this.blendBitmaps(MagicLocalActivity.this.resultBitmap, MagicLocalActivity.this.originalBitmap, MagicLocalActivity.this.overlayAlpha);

                                            Bitmap bitmap = null;
                                            if (MagicLocalActivity.this.blendedBitmap != null) {
                                                bitmap = MagicLocalActivity.this.blendedBitmap;
                                            }

                                            if (bitmap != null) {
                                                uri = PictureSaver.savePNGResult(MagicLocalActivity.this, bitmap);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        Message savedMsg = new Message();
                                        savedMsg.what = 1009;
                                        savedMsg.obj = uri;
                                        // This is sent even when the blend or write failed, with
                                        // a null uri. The 2 s delay plus the 1 s inside 1009 keeps the
                                        // save dialog up for about 3 s after the write.
                                        MagicLocalActivity.this.handler.sendMessageDelayed(savedMsg, 2000L);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        } else {
                            this.saveResultImage();
                        }

                        // Set only once a save has started, not after the waiting toast. Only a
                        // failed save or onResume clears it, so later taps do nothing until then.
                        this.saveInProgress = true;
                    }
                }
                break;
            case R.id.rl_magic_cancel:
                // If nothing is rendering, cancel takes the back path, including the leave
                // confirmation when a result exists.
                if (this.rendering) {
                    this.magicRenderTask.cancelTask();
                    this.rendering = false;
                } else {
                    this.onBackPressed();
                }
                break;
            default:
                break;
        }

    }

    /**
     * The order of steps matters: config before the interstitial check, views before the preview
     * load, and items, adapter and dialog before onResume runs initData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_magic);
        this.loadServerConfig();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clears the entries left in magic_temp_folder under the app files directory
                    // on a separate thread; any failure is only logged.
                    File tempFolder = new File(MagicLocalActivity.this.getFilesDir().getAbsolutePath() + "/magic_temp_folder");
                    MagicLocalActivity.this.deleteDirectory(tempFolder);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        })).start();
        this.renderCount = 0;
        this.readIntentExtras(this.getIntent());
        this.bindViews();
        this.checkSplashInterstitial();
        this.initMagicPreview();
        if (this.imagePath == null) {
            // No picture came with the intent: the gallery picks one and answers in onActivityResult.
            Intent pick = new Intent(this, GalleryMainActivity.class);
            pick.putExtra("gallery_from", MagicLocalActivity.class.getSimpleName());
            this.startActivityForResult(pick, this.requestPickImage);
        }
        // items is created after the gallery request is sent. The result of that request is
        // delivered only after onCreate returns, so the list exists by then.
        this.items = new ArrayList();
        this.magicRenderTask = new MagicTaskManager(this);
        // Dialog buttons: the cancel button cancels the task and closes the dialog; the cancel
        // text flips to the exit-confirm layout; the dialog's own cancel flips back; and exit
        // cancels the render, drops every queued message and closes.
        this.loadingDialog = (new ProgressLoadingDialog.LoadingDialogBuilder(this)).setListener(new ProgressLoadingDialog.LoadingDialogListener() {
            @Override
            public void cancelBtnClick() {
                MagicLocalActivity.this.magicRenderTask.cancelTask();
                MagicLocalActivity.this.rendering = false;
                MagicLocalActivity.this.loadingDialog.dismiss();
                if (AnalyticsUtils.isFirstLaunch(MagicLocalActivity.this)) {
                    AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法-渲染完成-关闭-first");
                }

                AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法-渲染完成-关闭");
            }

            @Override
            public void cancelTextClick() {
                MagicLocalActivity.this.loadingDialog.setPrgressLayoutVisibility(View.GONE);
                MagicLocalActivity.this.loadingDialog.setDialogLayoutVisibility(View.VISIBLE);
                if (AnalyticsUtils.isFirstLaunch(MagicLocalActivity.this)) {
                    AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法-渲染中-取消-first");
                }

                AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法-渲染中-取消");
            }

            @Override
            public void dialogCancelClick() {
                MagicLocalActivity.this.loadingDialog.setPrgressLayoutVisibility(View.VISIBLE);
                MagicLocalActivity.this.loadingDialog.setDialogLayoutVisibility(View.GONE);
                if (AnalyticsUtils.isFirstLaunch(MagicLocalActivity.this)) {
                    AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法-渲染中-返回-取消-first");
                }

                AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法-渲染中-返回-取消");
            }

            @Override
            public void dialogExitClick() {
                MagicLocalActivity.this.magicRenderTask.cancelTask();
                // Clearing the queue stops the tick loop and removes a pending 1001 or 1002 before
                // it can run.
                MagicLocalActivity.this.handler.removeCallbacksAndMessages(null);
                MagicLocalActivity.this.rendering = false;
                MagicLocalActivity.this.progressTick = 0;
                MagicLocalActivity.this.loadingDialog.dismiss();
                if (AnalyticsUtils.isFirstLaunch(MagicLocalActivity.this)) {
                    AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法-渲染中-返回-退出-first");
                }

                AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法-渲染中-返回-退出");
            }
        }).build();
        this.loadingDialog.setAdInflater((new AdViewFiller.AdViewBuilder()).setContext(this).setBaseLayoutResId(R.layout.ad_base_native_dialog).setAdmobLayoutResId(R.layout.ad_admob_native_dialog).build());
        // Neither outside touches nor the back key close the dialog; the key listener below
        // handles back instead.
        this.loadingDialog.setCanceledOnTouchOutside(false);
        this.loadingDialog.setCancelable(false);
        this.loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Only ACTION_DOWN counts, so one press switches the dialog to its
                        // exit-confirm layout once. While saving, or once the render is done, the
                        // key has no effect.
                        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && !MagicLocalActivity.this.saving && MagicLocalActivity.this.rendering) {
                            MagicLocalActivity.this.loadingDialog.setPrgressLayoutVisibility(View.GONE);
                            MagicLocalActivity.this.loadingDialog.setDialogLayoutVisibility(View.VISIBLE);
                            if (AnalyticsUtils.isFirstLaunch(MagicLocalActivity.this)) {
                                AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法-渲染中-返回键-first");
                            }

                            AnalyticsUtils.logEvent(MagicLocalActivity.this, "魔法-渲染中-返回键");
                        }
                    // The back case falls through to here, so every key, back included, is
                    // consumed by the dialog.
                    default:
                        return true;
                }
            }
        });
        // One horizontal span, so the styles scroll sideways in a single row.
        this.recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        this.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every item gets 12 dp on top,
                // bottom and right, and only the first also gets 12 dp on the left, so gaps
                // between items stay 12 dp rather than 24.
                int _6dp = DisplayUtils.dpToPx(MagicLocalActivity.this, 6);
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.set(_6dp * 2, _6dp * 2, _6dp * 2, _6dp * 2);
                } else {
                    outRect.set(0, _6dp * 2, _6dp * 2, _6dp * 2);
                }

            }
        });
        // The adapter gets the same list and listener that initData and selectStyle use.
        this.adapter = new StyleAdapter(this, this.items, this.styleClickListener);
        this.recyclerView.setAdapter(this.adapter);
        this.saveView.setOnClickListener(this);
        this.cancelView.setOnClickListener(this);
        this.startTime = System.currentTimeMillis();
        this.alphaSeekBar.setShowBubbleIndicator(false);
        // The slider starts at 128 and the original at alpha 127, which matches the listener's
        // rule of 255 minus progress. The first view therefore shows a half blend.
        this.alphaSeekBar.setProgress(128);
        this.originalImage.setAlpha(127);
        this.overlayAlpha = 127;
        this.alphaSeekBar.setOnBubbleSeekBarChangeListener(new BubbleSeekBar.OnBubbleProgressListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 200 gives alpha 55 on the original, and the same value is
                // used in the saved blend.
                MagicLocalActivity.this.originalImage.setAlpha(255 - progress);
                MagicLocalActivity.this.overlayAlpha = 255 - progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Releases the render task and the ad loader, and drops queued messages so no tick reaches the
     * dialog. The dialog is then dismissed and nulled; the handler cases check it for null.
     */
    @Override
    protected void onDestroy() {
        if (this.magicRenderTask != null) {
            this.magicRenderTask.destroy();
        }

        if (this.adLoader != null) {
            this.adLoader.destroy();
        }

        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }

        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerHomeReceiver in onResume.
        this.unregisterHomeReceiver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // saveInProgress is reset here and after a failed save. initData also runs here, so
        // returning to the screen rebuilds the style list.
        this.saveInProgress = false;
        this.registerHomeReceiver(this, "魔法");
        this.initData();
    }
}
