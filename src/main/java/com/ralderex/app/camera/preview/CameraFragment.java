/*
 * Runs the camera screen. It shows a 3:4 live preview, takes pictures with the shutter, and offers
 * scene, filter and sticker panels under a three-tab bar. Lifecycle order matters: onCreate sizes
 * the preview and reads the last camera facing, and onViewCreated builds the controller before the
 * panels that use it. onResume applies any pending sticker or filter request from CameraActivity,
 * then resumes the camera. A capture is rotated on a background thread and handed back to the UI
 * thread through the fragment's handler. There it is either written to outputUri, or drawn
 * together with the current stickers, saved, and animated into a flying thumbnail.
 */
package com.ralderex.app.camera.preview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.lionmobi.cfilter.camera.CameraHelper;
import com.lionmobi.cfilter.controller.CameraController;
import com.lionmobi.cfilter.utils.ScreenUtils;
import com.lionmobi.cfilter.widget.LionCameraSurface;
import com.lionmobi.photoedit.sticker.StickerBean;
import com.lionmobi.photoedit.sticker.StickerDrawable;
import com.lionmobi.photoedit.sticker.StickerIcon;
import com.lionmobi.photoedit.sticker.StickerView;
import com.lionmobi.ucrop.callback.CropCallback;
import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.R;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.beauty.activity.FaceBeautyActivity;
import com.ralderex.app.beauty.sticker.StickerGroupPagerAdapter;
import com.ralderex.app.beauty.sticker.StickerTabPagerAdapter;
import com.ralderex.app.beauty.color.BeautyLevels;
import com.ralderex.app.camera.activity.BeautyCameraPreview2Activity;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.camera.core.config.ScreenConfig;
import com.ralderex.app.camera.util.scene.SceneManager;
import com.ralderex.app.common.model.CategoryInfo;
import com.ralderex.app.common.model.MarketCategory;
import com.ralderex.app.common.model.SceneContent;
import com.ralderex.app.common.model.SceneItem;
import com.ralderex.app.common.model.StickerCategory;
import com.ralderex.app.common.model.StickerGroup;
import com.ralderex.app.common.model.StickerItem;
import com.ralderex.app.common.ads.MarketRepository;
import com.ralderex.app.utils.PictureSaver;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.common.utils.analytics.EventLogger;
import com.ralderex.app.common.views.FilterPanel;
import com.ralderex.app.main.utils.BitmapLoader;
import com.ralderex.app.main.menu.MainMenu;
import com.ralderex.app.main.newgallery.GalleryMain2Activity;
import com.ralderex.app.market.activity.EffectStickerDetailActivity;
import com.ralderex.app.market.activity.EffectsActivity;
import com.ralderex.app.market.adapter.bean.LanguageGridCell;
import com.ralderex.app.matisse.Matisse;
import com.ralderex.app.matisse.MimeType;
import com.ralderex.app.matisse.filter.ImageFilter;
import com.ralderex.app.matisse.internal.entity.Album;
import com.ralderex.app.matisse.internal.model.AlbumLoader;
import com.ralderex.app.matisse.internal.utils.PathResolver;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.AppLinks;
import com.ralderex.app.util.BackgroundExecutor;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.util.Logger;
import com.ralderex.app.utils.MediaFileUtils;
import com.ralderex.app.util.ToastUtils;
import com.ralderex.app.util.transform.CircleTransform;
import com.ralderex.app.view.CircleImageView;
import com.ralderex.app.view.CompatHorizontalScrollView;
import com.ralderex.app.view.DotImageView;
import com.ralderex.app.view.indicator.TabIconPageIndicator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.StickerCameraView;

/**
 * Handler.Callback receives the messages this fragment posts to its own handler.
 * AlbumLoader.AlbumCallback delivers the album cursor that drives the recent-photo button. onClick
 * here is empty; real clicks go through the clickListener field.
 */
public class CameraFragment extends CameraRotationFragment implements Handler.Callback, View.OnClickListener, AlbumLoader.AlbumCallback {
    /**
     * MSG_CAMERA_ENABLED sets cameraReady back to true 3000 ms after a camera switch.
     * MSG_TOGGLE_FILTER_PANEL opens the filter tab with filterTypeCode.
     */
    private static final int MSG_CAMERA_ENABLED = 16;
    private static final int MSG_TOGGLE_FILTER_PANEL = 17;

    /**
     * Holds the bundled asset categories first, in stickerCategoryNames order, followed by the
     * fully downloaded folders. This object is handed to the sticker adapter in setupStickerPanel,
     * and updateViewFactory clears and refills this same list before notifying the adapter.
     */
    private List<StickerCategory> stickerCategories = new ArrayList<>();
    /**
     * Filled by listRecommends with at most six recommended market items, which the sticker
     * adapter shows as downloadable cells.
     */
    private List<LanguageGridCell> marketStickers = new ArrayList<>();
    /**
     * Market items loaded in onCreate; loadLocalStickers accepts a downloaded folder only when one
     * of these items has the same id and a matching total.
     */
    private List<StickerItem> marketSubCategories = new ArrayList<>();
    /**
     * Each resource's English text also names the assets folder its stickers are read from (see
     * addCategoryFromRes); the localized text is the tab title.
     */
    private static final int[] stickerCategoryNames = {
            R.string.sticker_emoji,
            R.string.sticker_animal,
            R.string.sticker_cartoon_emoji,
            R.string.sticker_cartoon_food
    };

    /**
     * Static, so a single pool of four threads is shared by every instance of this fragment.
     */
    private static Executor   executor          = Executors.newFixedThreadPool(4);

    /**
     * Built in onCreate with this fragment as its callback, on the thread running onCreate.
     * Runnables posted to it therefore run on the UI thread, which the capture flow relies on to
     * get back from the background rotation.
     */
    private Handler      handler;
    private CameraController cameraController;
    private LionCameraSurface cameraSurface;
    private TextView testInfoView;

    /**
     * Current beauty switch. showBeautyTips turns it into filter beauty level 1 or 0, and it is
     * stored through PreferenceUtils on each toggle.
     */
    private boolean beautyEnabled;
    /**
     * Becomes true on the first beauty tap and is persisted. That first tap also switches from the
     * back camera to the front one.
     */
    private boolean beautyUsed;
    private boolean beautySupported = true;

    /**
     * Facing id passed to every cameraController.onResume call. It is read from preferences in
     * onCreate and saved again after each switch.
     */
    private int cameraFacingId;

    private ImageView beautyButton;
    private ImageView shutterButton;
    private ImageView flashButton;
    private View      switchCamButton;
    private ImageView recentPhotoButton;
    private DotImageView exitView;
    private ImageView scaleButton;

    private View actionBar;
    private View previewLayout;
    private CircleImageView smallPhotoView;
    private ImageView photoView;
    FilterPanel filterPanel;

    private AnimatorSet shutterPressAnimator;
    private AnimatorSet shutterReleaseAnimator;

    /**
     * The switch-camera button needs this flag and clears it, so a second switch is blocked until
     * surfaceChanged or MSG_CAMERA_ENABLED sets it back.
     */
    private boolean cameraReady;
    private boolean switchedCamera = false;

    private View touchHintView;

    /**
     * Preview is full screen width with a 3:4 height; for example, a 1080 px wide screen gives
     * 1080 x 1440 (see onCreate).
     */
    private int previewWidth;
    private int previewHeight;

    private LinearLayout filterTabLayout;

    private View popupView;
    private ImageView animatedThumb;
    private View cropProgress;
    private boolean firstShow = true;
    private Toast toast;
    TextView toastText;
    MainMenu mainMenu;
    private String filterTypeCode;

    /**
     * Set to null in onDestroy; albumLoaderLoad builds a new one whenever it finds null.
     */
    private AlbumLoader albumLoader = new AlbumLoader();
    private MarketRepository marketRepository;

    private RelativeLayout stickerTypeLayout;
    private ViewPager stickerViewPager;
    private TabIconPageIndicator stickerIndicator;
    private StickerTabPagerAdapter stickerAdapter;
    private List<BeautyLevels> colorLevels;
    /**
     * Handle actions given to the sticker view in onViewCreated for manipulating placed stickers.
     */
    StickerIcon.Action[] stickerIcons = new StickerIcon.Action[]{StickerIcon.Action.Flip, StickerIcon.Action.ZoomIn,
            StickerIcon.Action.DownPerspective, StickerIcon.Action.UpPerspective,
            StickerIcon.Action.LeftPerspective, StickerIcon.Action.RightPerspective};
    private AssetManager assets;

    public interface RecentClickListener {
        void onRecentClick(Album album);
    }
    /**
     * Source tags stored on categories and StickerBeans. The sticker click handler opens
     * assetSrcType paths through AssetManager and fileSrcType paths as plain files; applySticker
     * matches only fileSrcType categories.
     */
    private final int assetSrcType = 16;
    private final int fileSrcType = 17;
    private StickerCameraView stickerCameraView;

    /**
     * When non-null, a capture is written to this URI's path and the activity finishes with
     * RESULT_OK, instead of going through the sticker and thumbnail flow.
     */
    public Uri outputUri = null;
    /**
     * Page last selected through the sticker indicator, -1 before any. Reselecting that same tab
     * toggles the pager instead of just showing it.
     */
    private int currentStickerPage = -1;

    ImageView resetButton;
    private CompatHorizontalScrollView indicatorScroll;
    TabLayout tabLayout;
    /**
     * sceneCategories and sceneTitles stay parallel. Entry 0 is always the "none" item added by
     * loadSceneCategories, and title i is the upper-cased title of scene i.
     */
    private List<SceneItem> sceneCategories = new ArrayList<>();
    private List<String> sceneTitles = new ArrayList<>();
    /**
     * Scene whose content was not yet local when applied. The download callbacks compare its id
     * with the finished download before re-applying.
     */
    private SceneItem pendingScene;
    /**
     * Last scene picked in the scene strip. The reset button re-applies it, which drops any user
     * changes to its stickers.
     */
    private SceneItem selectedScene;
    private JSONArray stickerNamesJson = null;
    /**
     * Set when the user changes a scene sticker and cleared by applyScene. Switching back to the
     * scene tab enables reset when it is set.
     */
    private boolean sceneChanged = false;
    /**
     * Hides the top action bar while a sticker is dragged and shows it again when released.
     * INVISIBLE keeps the bar's layout space, so the preview does not jump.
     */
    private StickerView.DragCallback stickerDragCallback = new StickerView.DragCallback() {
        @Override
        public void onStickerDragFree() {
            if(actionBar != null){ actionBar.setVisibility(View.VISIBLE); }
        }

        @Override
        public void onStickerDragging() {
            if(actionBar != null){ actionBar.setVisibility(View.INVISIBLE); }
        }
    };

    /**
     * Enables reset right away only when the scene tab (position 0) is selected; otherwise
     * sceneChanged alone records the edit for when that tab is reopened.
     */
    private StickerCameraView.SceneStickerListener sceneStickerListener = new StickerCameraView.SceneStickerListener() {
        @Override
        public void onSceneStickerChanged(String baseName) {
            sceneChanged = true;
            if(tabLayout != null && tabLayout.getSelectedTabPosition() == 0){ setResetEnabled(true); }
        }
    };

    public CameraFragment() {
    }

    /**
     * Callbacks from CameraController for camera errors, surface changes and finished captures.
     */
    private CameraController.CameraDisplayCallback cameraCallback = new CameraController.CameraDisplayCallback() {
        @Override
        public void onError() {
            // On a camera error the activity finishes with RESULT_OK; with no activity attached
            // nothing happens.
            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }

        @Override
        public void surfaceChanged() {
            // The view updates go through runOnUiThread so they run on the UI thread whatever
            // thread calls this. cameraReady is set at once, before they run, and an exception
            // from a detached fragment is only printed.
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d("camfrag", "- 1 - flashSupported:" + CameraHelper.isFlashSupported());
                        // Flash is shown only for the back camera and hidden when the helper
                        // reports no flash support. The beauty icon is refreshed only in the
                        // supported branch.
                        if(CameraHelper.isFlashSupported()){
                            if(CameraHelper.getmCameraID() == Camera.CameraInfo.CAMERA_FACING_FRONT){
                                flashButton.setVisibility(View.GONE);
                            }else if(CameraHelper.getmCameraID() == Camera.CameraInfo.CAMERA_FACING_BACK){
                                flashButton.setVisibility(View.VISIBLE);
                            }
                            updateFlashIcon(flashButton);
                            updateBeautyIcon();
                        }else{
                            flashButton.setVisibility(View.GONE);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            cameraReady = true;
        }

        @Override
        public void onPictureTaken(final Bitmap takenBitmap) {
            if(takenBitmap != null){
            try {
                ((CameraActivity)getActivity()).pictureTaken = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Logs a take_photo_way value chosen from two facts: whether the front camera was used
            // and whether beauty is on.
            HashMap<String, String> map = new HashMap<String, String>();
            // Any other id than the front camera's is logged as the back camera.
            if (CameraHelper.getmCameraID() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (beautyEnabled)
                    map.put("take_photo_way", "开启美颜-前置摄像头");
                else
                    map.put("take_photo_way", "关闭美颜-前置摄像头");
            }  else {
                if (beautyEnabled)
                    map.put("take_photo_way", "开启美颜-后置摄像头");
                else
                    map.put("take_photo_way", "关闭美颜-后置摄像头");

            }
            AnalyticsUtils.logEvent(getActivity(), "相机-拍照",map);

            HashMap<String, String> filterEventParams = new HashMap<String, String>();
            // Records the filter code active at capture time under the key "used".
            filterEventParams.put("used", filterPanel.getFilterTypeCode());
            AnalyticsUtils.logEvent(getActivity(), "CameraF",filterEventParams);

            // A scene event is logged only once the user has picked something in the scene strip,
            // the "none" entry included.
            if (selectedScene != null) {
                HashMap<String, String> sceneEventParams = new HashMap<>();
                sceneEventParams.put("key", "" + selectedScene.sceneId);
                EventLogger.logEvent("scene - select", sceneEventParams);
            }

            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Rotation runs on a background thread. Saving and finishing touch the
                    // activity, so they are posted back to the UI thread, where they are skipped
                    // once the fragment has left its activity.
                    final Bitmap bitmap = AppLinks.rotatePicture(getPhotoRotation(), takenBitmap);
                // If rotation returns null, nothing is saved and no thumbnail appears.
                if (bitmap != null) {
                    // Only the path component of outputUri is used as the save location. After
                    // saving, the activity returns RESULT_OK to its caller.
                    if (outputUri != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) return;
                                String path = outputUri.getPath();
                                Logger.d("camfrag", "path:::" + path);
                                PictureSaver.savePicture(getActivity(), bitmap, path);
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        });
                    } else {
                        // Without outputUri, the stickers on screen are drawn onto the photo, the
                        // result is saved as a JPEG, and its URI is kept in lastPhotoUri for the
                        // thumbnail click.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) return;
                                Bitmap photoWithStickers = stickerCameraView.createBitmapWithInitialScale(bitmap,0.0F);
                                lastPhotoUri = null;
                                lastPhotoUri = PictureSaver.saveShutterJPEGResult(getActivity(),photoWithStickers,false);
                                if(photoWithStickers != null){
                                    animatedThumb.setVisibility(View.INVISIBLE);
                                    Matrix matrix = new Matrix();
                                    // The thumbnail is a 15% copy; a 1080 x 1440 composite becomes
                                    // 162 x 216.
                                    final float scaleRatio = .15f;
                                    matrix.setScale(scaleRatio, scaleRatio);
                                    Bitmap thumbnail = Bitmap.createBitmap(photoWithStickers, 0, 0, photoWithStickers.getWidth(), photoWithStickers.getHeight(), matrix, false);
                                    animatedThumb.setImageBitmap(thumbnail);

                                    // After 200 ms the thumbnail starts its animation toward
                                    // direction 2, the lower right of the preview, and later flies
                                    // out to the right.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            animateThumb(2);
                                        }
                                    }, 200);
                                    // The thumbnail is a separate scaled bitmap, so the full
                                    // composite can be recycled once it has been made.
                                    photoWithStickers.recycle();
                                }
                                // Reloads albums so the recent-photo button can pick up the newly
                                // saved picture.
                                albumLoaderLoad();
                                // When the camera was opened from the main page's beauty button,
                                // the saved photo goes straight to FaceBeautyActivity.
                                if (((CameraActivity)getActivity()).fromSource != null && "mainPage_btn_beauty".equals(((CameraActivity)getActivity()).fromSource)) {
                                    FaceBeautyActivity.start(getActivity(), lastPhotoUri);
                                }
                            }
                        });
                    }
                }
                }
            });

            }
            // The shutter's take-picture flag, cleared on ACTION_DOWN, is set back 1800 ms later.
            // This happens only when the host activity implements RecentClickListener, and whether
            // or not the bitmap was null.
            if (getActivity() instanceof RecentClickListener) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CameraHelper.setSafeToTakePiture(true);
                    }
                }, 1800);
            }
        }

    };

    /**
     * URI of the last saved composite. Clicking the animated thumbnail opens it in BeautyActivity;
     * while it is null that click does nothing.
     */
    private Uri lastPhotoUri;
    private Album latestAlbum = null;

    /**
     * Set by onPause when it had to switch beauty off, so that onResume switches it back on.
     */
    private boolean resumedFromPause = false;

    // 裁剪返回
    CropCallback cropCallback = new CropCallback() {

        @Override
        public void onBitmapCropped(Uri resultUri, final int offsetX,
                                    final int offsetY, final Uri sourceUri) {
            //清除缓存
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String path = PathResolver.getPath(getActivity(), sourceUri);
                    if (path != null) {
                        File file = new File(path);
                        if (file.isFile() && file.exists()) {
                            if (file.delete()) {
                                Intent scanIntent = new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                scanIntent.setData(Uri.fromFile(file));
                                getActivity().sendBroadcast(scanIntent);
                            }
                        }
                    }
                }
            }).start();
            // The cropped image is loaded, saved as a shutter JPEG with the flag set to true, and
            // the recent button is refreshed. The progress bar is hidden and the camera preview
            // restarted.
            Bitmap bitmap = BitmapLoader.getLocalBitmap(getActivity(), resultUri);
            PictureSaver.saveShutterJPEGResult(getActivity(),bitmap,true);
            albumLoaderLoad();
            cropProgress.setVisibility(View.GONE);
            CameraHelper.getCamera().startPreview();

            // Routing follows the same source check as the capture flow. Otherwise, with beauty
            // on, a preference flag is set before the cropped result is opened in
            // BeautyCameraPreview2Activity and this activity finishes.
            if (((CameraActivity)getActivity()).fromSource != null && "mainPage_btn_beauty".equals(((CameraActivity)getActivity()).fromSource)) {
                FaceBeautyActivity.start(getActivity(), resultUri);
            } else if (beautyEnabled) {
                PreferenceUtils.getLocalVarShared(getActivity()).edit().putBoolean("edit_retouch_clicked", true).apply();
                BeautyCameraPreview2Activity.start(getActivity(), resultUri);
                getActivity().finish();
            }
        }

        @Override
        public void onCropFailure(Throwable t) {
        }
    };

    /**
     * While the popup is visible, Back runs the popup's own click listener instead of leaving the
     * screen.
     */
    public void onBackPress() {
        if (popupView != null && popupView.getVisibility() == View.VISIBLE) {
            popupView.callOnClick();
        } else {
            try {
                getActivity().onBackPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        previewWidth = ScreenConfig.screenWidth;
        // Integer 3:4 height from the screen width, for example 1080 gives 1080 / 3 * 4 = 1440.
        // The helper receives both values before the controller is created in onViewCreated.
        previewHeight = (int) (1f * ScreenConfig.screenWidth / 3f * 4f);
        CameraHelper.setMetricsWidth(previewWidth);
        CameraHelper.setMetricsHeight(previewHeight);
        handler = new Handler(this);

        // If reading the saved facing throws, the helper's current camera id is used instead.
        try {
            cameraFacingId = PreferenceUtils.getLastCameraFacingId(getActivity());
        } catch (Exception e) {
            cameraFacingId = CameraHelper.getmCameraID();
        }
        // Loaded here, before any view exists, so that loadLocalStickers can check downloaded
        // folders against it in onResume.
        marketRepository = new MarketRepository(getActivity());
        marketSubCategories.clear();
        marketSubCategories.addAll(marketRepository.initMarketSubCategoryData());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lion_camera, container, false);
    }

    /**
     * Releases the controller and the scene callback, then resets the helper's camera id to 0, the
     * value of CAMERA_FACING_BACK.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraController != null)
            cameraController.onDestroy();
        SceneManager.getInstance().removeSceneLoadCallback();
        CameraHelper.setmCameraID(0);

        albumLoader.onDestroy();

        // albumLoaderLoad builds a fresh loader if it is called after this.
        albumLoader = null;
    }

    /**
     * Always pushes beauty level 1 or 0 to the controller. A toast follows unless the first
     * argument is false, so calling with no argument shows it; the toast needs initToast to have
     * run.
     */
    protected void showBeautyTips(boolean... showTip) {
        boolean showToast = true;
        if (showTip != null && showTip.length > 0) {
            showToast = showTip[0];
        }
        cameraController.setFilterBeautyLevel(beautyEnabled ? 1 : 0);
        if (showToast) {
            toastText.setText(beautyEnabled ? R.string.beauty_on : R.string.beauty_off);
            toast.show();
        }
    }

    /**
     * Press shrinks the shutter to 80% over 200 ms; release grows it back to full size over 200
     * ms.
     */
    private void createShutterAnimators() {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(shutterButton, "scaleX", new float[] {1.0f, .8f});
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(shutterButton, "scaleY", new float[] {1.0f, .8f});
        shutterPressAnimator = new AnimatorSet();
        shutterPressAnimator.setDuration(200);
        shutterPressAnimator.playTogether(scaleX, scaleY);

        scaleX = ObjectAnimator.ofFloat(shutterButton, "scaleX", new float[] {.8f, 1f});
        scaleY = ObjectAnimator.ofFloat(shutterButton, "scaleY", new float[] {.8f, 1f});
        shutterReleaseAnimator = new AnimatorSet();
        shutterReleaseAnimator.setDuration(200);
        shutterReleaseAnimator.playTogether(scaleX, scaleY);
    }

    /**
     * Returning true for ACTION_DOWN keeps the later events of the gesture, including ACTION_UP,
     * coming to this view. Any touch also hides the touch hint.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            ((CameraActivity) getActivity()).hasOperated = true;
            boolean ret = false;

            if(touchHintView != null){ touchHintView.setVisibility(View.GONE); }

            switch(motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ret = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Each animator ends the opposite one before starting, so the two
                            // never drive the same scale properties at once.
                            shutterReleaseAnimator.end();
                            shutterPressAnimator.start();
                        }
                    });

                    // A capture starts only when the helper's take-picture flag is set. The flag
                    // is cleared first, so repeated presses do nothing until it is set again.
                    if (CameraHelper.isSafeToTakePiture())
                    {
                        CameraHelper.setSafeToTakePiture(false);
                        cameraController.savePicture(null, getPhotoRotation());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    ret = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            shutterPressAnimator.end();
                            shutterReleaseAnimator.start();
                        }
                    });
                    break;
                default:
                    ret = false;
                    break;
            }
            return ret;
        }
    };

    /**
     * Beauty icon reflects beautyEnabled; the button disappears entirely when beauty isn't
     * supported.
     */
    private void updateBeautyIcon() {
        if(!beautySupported){
            beautyButton.setVisibility(View.GONE);
        }else{
            beautyButton.setImageResource(beautyEnabled ? R.drawable.ic_beauty_on : R.drawable.ic_beauty_off);
        }
    }

    // Adds downloaded sticker folders whose file count matches the market data
    private void loadLocalStickers(){
        // The StringBuffer only gathers a text trace of folders and files.
        List<StickerCategory> diskAllStickers = new ArrayList<StickerCategory>();
        String path = MediaFileUtils.getFilesDirForSticker(getActivity());
        File root = new File(path);
        StringBuffer sb = new StringBuffer();
        // A missing sticker directory is created, and nothing is loaded on that call.
        if (!root.exists()) {
            root.mkdirs();
            sb.append("root.mkdir\n");
        } else {
            File[] fileList = root.listFiles();
            if (fileList != null && fileList.length > 0) {
                for (File f : fileList) {
                    String folderName = f.getName();
                    sb.append("--- " + folderName + ";" + " " + f.getAbsolutePath() + "\n");
                    if (folderName.contains("sticker_id")) {
                        // The id is the folder name with "sticker_id" removed, so "sticker_id42"
                        // gives 42.
                        int stickerId = Integer.valueOf(folderName.replace("sticker_id", ""));
                        boolean matchCount = false;
                        for (StickerItem item : marketSubCategories) {
                            // A downloaded folder is accepted only when its file count equals
                            // total of the market item with the same id. For example,
                            // "sticker_id118" holding 20 files needs an item with id 118 and
                            // total 20. Partly downloaded folders are left out.
                            if (item.id == stickerId && f.list().length == item.total) {
                                matchCount = true;
                            }
                        }
                        if (matchCount) {
                            StickerCategory category = new StickerCategory(folderName);
                            category.setSrcType(fileSrcType);
                            // The display name comes from the stickerNamesJson entry with the same
                            // id; if several match, the last one wins.
                            if (stickerNamesJson != null && stickerNamesJson.length() > 0) {
                                try {
                                    for (int i = 0; i < stickerNamesJson.length(); i++) {
                                        JSONObject nameEntry = (JSONObject) stickerNamesJson.get(i);
                                        if (nameEntry.getInt("id") == stickerId) {
                                            String name = nameEntry.getString("name");
                                            category.setLanName(name);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            // Each file in the folder becomes a StickerBean with its absolute path
                            // under the sticker directory.
                            String[] stickerList = f.list();
                            List<StickerBean> stickers = new ArrayList<StickerBean>();
                            for (String s : stickerList) {
                                StickerBean sticker = new StickerBean(folderName);
                                sticker.setName(s);
                                sticker.setPath(path + File.separator + folderName + File.separator + s);
                                sticker.setSrcType(fileSrcType);
                                stickers.add(sticker);
                                sb.append("------ " + s + "\n");
                            }
                            // A folder without files adds no category, even when a market item
                            // with total 0 matched it.
                            if (stickers.size() == 0) {
                                continue;
                            }
                            category.setList(stickers);
                            diskAllStickers.add(category);
                        }
                    } else {
                        continue;
                    }
                }
                int existingCount = stickerCategories.size();

                String newTitle = "", existingTitle = "";
                for(int i = 0;i<diskAllStickers.size();i++){
                    StickerCategory cate = diskAllStickers.get(i);
                    boolean has = false;
                    newTitle = cate.getCateName();
                    // Duplicates are checked only against categories that existed before this loop
                    // (existingCount). New entries are matched by category name.
                    for (int j = 0; j < existingCount; j++) {
                        existingTitle = stickerCategories.get(j).getCateName();
                        if (existingTitle.equals(newTitle)) {
                            has = true;
                        }
                    }
                    if(!has){
                        stickerCategories.add(cate);
                    }
                }
            } else {
                sb.append("root list none\n");
            }
        }
    }

    private void initPhotoViews() {
        smallPhotoView = (CircleImageView) getView().findViewById(R.id.img_photo_small);
        photoView = (ImageView) getView().findViewById(R.id.img_photo);
    }

    /**
     * The scale button toggles the scale panel between VISIBLE and GONE and marks the screen as
     * used.
     */
    private void setupScaleButton() {
        scaleButton = (ImageView) getView().findViewById(R.id.btn_scale);
        scalePanel = getView().findViewById(R.id.scale_panel);
        scaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CameraActivity) getActivity()).hasOperated = true;
                if(scalePanel.getVisibility() == View.VISIBLE){
                    scalePanel.setVisibility(View.GONE);
                }else {
                    scalePanel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private View scalePanel;
    /**
     * Must run after setupCameraSurface, because FilterPanel receives cameraController here and
     * would otherwise get null.
     */
    private void setupBottomControls() {
        shutterButton = (ImageView) getView().findViewById(R.id.btn_camera_shutter);
        shutterButton.setImageResource(R.drawable.ico_btn_camera);
        beautyButton = (ImageView) getView().findViewById(R.id.btn_camera_beauty);
        beautyButton.setOnClickListener(clickListener);
        switchCamButton = getView().findViewById(R.id.btn_switch_cam);
        switchCamButton.setOnClickListener(clickListener);

        getView().findViewById(R.id.filter_market).setOnClickListener(clickListener);

        exitView = (DotImageView) getView().findViewById(R.id.ic_exit);
        exitView.setOnClickListener(clickListener);

        getView().findViewById(R.id.sticker_market_iv).setOnClickListener(clickListener);

        flashButton = (ImageView) getView().findViewById(R.id.btn_flash);
        flashButton.setOnClickListener(clickListener);

        filterTabLayout = (LinearLayout) getView().findViewById(R.id.layout_filter_tab);
        filterPanel = new FilterPanel();
        filterPanel.setParams(getActivity(), cameraController);
        filterPanel.initFromCamera(getView());

        // Animators are built before the touch listener is attached, since it drives them on the
        // first press.
        createShutterAnimators();
        shutterButton.setOnTouchListener(touchListener);
    }

    private void setupCameraSurface() {
        previewLayout = getView().findViewById(R.id.ly_preview);
        RelativeLayout.LayoutParams previewLayoutParams = (RelativeLayout.LayoutParams) previewLayout.getLayoutParams();
        previewLayoutParams.width = previewWidth;
        previewLayoutParams.height = previewHeight;
        previewLayout.setLayoutParams(previewLayoutParams);
        cameraSurface = (LionCameraSurface) getView().findViewById(R.id.glsurfaceview_camera);
        RelativeLayout.LayoutParams layoutParams = new  RelativeLayout.LayoutParams(previewWidth, previewHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        cameraSurface.setLayoutParams(layoutParams);

        cameraController = new CameraController(getActivity(), cameraSurface);
        cameraController.setDisplayCallback(cameraCallback);
    }

    /**
     * Used after the bounce: once the bounce ends or is cancelled, the fly-out starts if it is not
     * already running.
     */
    Animator.AnimatorListener repeatListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            if (flyAnimator != null && !flyAnimator.isRunning()) {
                flyAnimator.start();
            }

        }

        @Override
        public void onAnimationCancel(Animator animator) {
            if (flyAnimator != null && !flyAnimator.isRunning()) {
                flyAnimator.start();
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * The helper switches to its next flash mode, and the icon is then read back from the helper.
     */
    private void toggleFlash(){
        CameraHelper.switchFlashMode();
        updateFlashIcon(flashButton);
    }

    private void updateFlashIcon(ImageView iv){
        String flashMode = CameraHelper.getFlashMode();
        Logger.d("camfrag","flashMode:"+ flashMode);
        // Modes are compared ignoring case. A mode other than auto, on or off leaves the icon as
        // it was.
        if(Camera.Parameters.FLASH_MODE_AUTO.equalsIgnoreCase(flashMode)){
            iv.setImageResource(R.drawable.ic_flash_auto);
        }else if(Camera.Parameters.FLASH_MODE_ON.equalsIgnoreCase(flashMode)) {
            iv.setImageResource(R.drawable.ic_flash_on);
        }else if(Camera.Parameters.FLASH_MODE_OFF.equalsIgnoreCase(flashMode)) {
            iv.setImageResource(R.drawable.ic_flash_off);
        }
    }
    /**
     * Position of the sticker tab, added third in setupTabs.
     */
    final int stickerTabIndex = 2;
    private void showView(View v){
        v.setVisibility(View.VISIBLE);
    }
    private void hideView(View v){
        v.setVisibility(View.GONE);
    }

    /**
     * Shared click handler for the action bar and bottom buttons, dispatched by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_camera_beauty: {
                    ((CameraActivity)getActivity()).hasOperated = true;
                    // The first beauty tap on the back camera also runs the switch button, so that
                    // tap can change to the front camera if the switch guards allow it.
                    beautyEnabled = !beautyEnabled;
                    if(!beautyUsed){
                        beautyUsed = true;
                        if(CameraHelper.getmCameraID() == Camera.CameraInfo.CAMERA_FACING_BACK){
                            switchCamButton.callOnClick();
                        }
                        PreferenceUtils.saveUsedCameraBeauty(getActivity(),beautyUsed);
                    }
                    // The level and toast are applied first, then the icon, then the new state is
                    // saved for the next visit.
                    showBeautyTips();
                    updateBeautyIcon();
                    PreferenceUtils.saveLastIsBeauty(getActivity(),beautyEnabled);

                    HashMap<String,String> sbEventParams = new HashMap<>();
                    sbEventParams.put("key", "" + beautyEnabled);
                    EventLogger.logEvent("camera - top - beauty", sbEventParams);
                    break;
                }

                case R.id.btn_switch_cam:
                    ((CameraActivity)getActivity()).hasOperated = true;
                    // The switch runs only when a capture can start and the previous switch has
                    // finished. cameraReady is cleared, and a 3000 ms message sets it back in case
                    // no surface change arrives.
                    if (CameraHelper.isSafeToTakePiture() && cameraReady){
                        cameraSurface.setSafeToTouchFocus(false);
                        cameraReady = false;
                        handler.sendEmptyMessageDelayed(MSG_CAMERA_ENABLED, 3000);
                        // The helper returns the new facing id, which is saved at once so the next
                        // visit opens the same camera.
                        cameraFacingId = CameraHelper.switchCamera();
                        PreferenceUtils.saveLastCameraFacingId(getActivity(), cameraFacingId);
                        if(!CameraHelper.isFlashSupported()){
                            flashButton.setVisibility(View.GONE);
                        }else{
                            // Flash shows only for the back camera, and its icon is refreshed from
                            // the helper's mode.
                            flashButton.setVisibility(cameraFacingId == Camera.CameraInfo.CAMERA_FACING_BACK ? View.VISIBLE : View.GONE);
                            updateFlashIcon(flashButton);
                        }
                        // The controller is restarted with the new id. Touch focus is allowed only
                        // for the back camera, both here and in every resume path.
                        cameraController.onResume(cameraFacingId);
                        if(cameraSurface != null){
                            cameraSurface.setSafeToTouchFocus(cameraFacingId == Camera.CameraInfo.CAMERA_FACING_BACK);
                        }
                        switchedCamera = !switchedCamera;
                        HashMap<String, String> sbEventParams = new HashMap<>();
                        sbEventParams.put("key", "" + cameraFacingId);
                        EventLogger.logEvent("camera - top - switch", sbEventParams);
                    }
                    break;

                case R.id.btn_reset:
                    // Re-applies the selected scene, which removes all stickers, clears
                    // sceneChanged and greys out reset again.
                    applyScene(selectedScene);
                    EventLogger.logEvent("camera - op - reset");
                    break;

                case R.id.btn_flash:
                    toggleFlash();
                    EventLogger.logEvent("camera - top - flash");
                    break;

                case R.id.filter_market: {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // Both market buttons open EffectsActivity; only the integer "from" extra
                        // differs.
                        Intent intent = new Intent(activity, EffectsActivity.class);
                        intent.putExtra("from", 64);
                        activity.startActivity(intent);
                    }
                    EventLogger.logEvent("camera - market - filter");
                    break;
                }
                case R.id.sticker_market_iv:
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(), EffectsActivity.class);
                        intent.putExtra("from", 83);
                        getActivity().startActivity(intent);
                    }
                    EventLogger.logEvent("camera - market - sticker");
                    break;

                case R.id.ic_exit:
                    // The no-operation event is logged only when hasOperated is still false. The
                    // splash activity is started with CLEAR_TOP only when the activity stack lacks
                    // it, and then this activity finishes.
                    if (!((CameraActivity) getActivity()).hasOperated) {
                        AnalyticsUtils.logEvent(getActivity(), "相机-无操作返回");
                    }
                    AnalyticsUtils.logEvent(getActivity(), "相机-左上角返回");
                    try {
                        if (!MagicPhotoApplication.activityStack.isContainActivity(AppLinks.splashActivity)) {
                            Intent splashIntent = new Intent(getActivity(), AppLinks.splashActivity);
                            splashIntent.putExtra("Splash", false);
                            splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(splashIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    getActivity().finish();
                    break;

                case R.id.recent_photo:
                // When opened from the main page's beauty button, the gallery opens. Otherwise the
                // host activity, if it implements RecentClickListener, gets latestAlbum, which may
                // be null.
                if (((CameraActivity)getActivity()).fromSource != null && "mainPage_btn_beauty".equals(((CameraActivity)getActivity()).fromSource)) {
                    GalleryMain2Activity.start(getActivity());
                } else {
                    ((CameraActivity)getActivity()).hasOperated = true;
                    if (getActivity() instanceof RecentClickListener)
                        ((RecentClickListener) getActivity()).onRecentClick(latestAlbum);
                }
                    EventLogger.logEvent("camera - op - recent");
                    break;

                default:
                    break;
            }
        }
    };



    /**
     * The English text of stringRes names the assets folder, and the localized text is the
     * category title. A file f in that folder gets the asset path name/f.
     */
    private void addCategoryFromRes(int stringRes) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String name = AnalyticsUtils.getLocalizedResources(activity, new Locale("en")).getString(stringRes);
        String displayName = activity.getString(stringRes);
        StickerCategory category = new StickerCategory(displayName);
        category.setSrcType(assetSrcType);

        try {
            String[] stickerList = assets.list(name);
            // A null listing adds no category, and any exception while listing is only printed.
            if (stickerList != null) {
                List<StickerBean> stickers = new ArrayList<StickerBean>();
                for (String s : stickerList) {
                    StickerBean sticker = new StickerBean(name);
                    sticker.setName(s);
                    sticker.setPath(name + File.separator + s);
                    sticker.setSrcType(assetSrcType);
                    sticker.setUseType(33);
                    stickers.add(sticker);
                }
                category.setList(stickers);
                stickerCategories.add(category);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the stickers and the changed state before anything else, so the preview shows no
     * stickers while the content is being downloaded.
     */
    private void applyScene(SceneItem scene) {
        // With no sticker view or no scene, the progress bar is hidden and nothing else changes.
        if(stickerCameraView == null || scene == null){
            cropProgress.setVisibility(View.GONE);
            return;
        }
        stickerCameraView.removeAllStickers();
        sceneChanged = false;
        setResetEnabled(false);
        // Content that isn't local is recorded as pending and downloaded; onSceneDownloadSuccess
        // re-applies it. Local content is copied into a new list for the sticker view.
        SceneContent item = SceneManager.getInstance().getSceneContent(scene.sceneId);
        if (item == null) {
            pendingScene = scene;
            downloadScene(scene);
        } else {
            List<StickerBean> beans = new ArrayList<StickerBean>();
            beans.addAll(item.stickers);
            stickerCameraView.setSceneElementList(beans);
            cropProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Enabling also makes the button visible. Disabling keeps its visibility but greys it out and
     * stops clicks.
     */
    private void setResetEnabled(boolean enabled) {
        if(enabled){
            resetButton.setVisibility(View.VISIBLE);
            resetButton.setImageResource(R.drawable.ico_reset_light);
            resetButton.setClickable(true);
        }else{
            resetButton.setImageResource(R.drawable.ico_reset_gray);
            resetButton.setClickable(false);
        }
    }

    private void downloadScene(SceneItem scene) {
        SceneManager.getInstance().tryDownloadScene(scene);
    }

    /**
     * Tab order is fixed: 0 scene, 1 filter, 2 sticker. The handler, applySticker and the scene
     * listener all rely on these positions.
     */
    private void setupTabs() {
        tabLayout = (TabLayout) getView().findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.scene_upper));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.filter_upper));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.sticker_upper));
        tabLayout.setSelectedTabIndicatorColor(getActivity().getResources().getColor(R.color.white));
        tabLayout.setTabTextColors(getActivity().getResources().getColor(R.color.gray), getActivity().getResources().getColor(R.color.white));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                switch (position){
                    case 0:
                        showView(indicatorScroll);
                        hideView(filterTabLayout);
                        hideView(stickerTypeLayout);
                        stickerViewPager.setVisibility(View.GONE);
                        resetButton.setVisibility(View.VISIBLE);
                        // Returning to the scene tab enables reset only if the scene was edited
                        // since it was last applied.
                        if(sceneChanged){ setResetEnabled(true); }
                        break;
                    case 1:
                        showView(filterTabLayout);
                        hideView(stickerTypeLayout);
                        hideView(indicatorScroll);
                        stickerViewPager.setVisibility(View.GONE);
                        setResetEnabled(false);
                        break;
                    // The sticker tab leaves the pager's visibility unchanged; the indicator shows
                    // the pager on selection.
                    case 2:
                        showView(stickerTypeLayout);
                        hideView(filterTabLayout);
                        hideView(indicatorScroll);
                        setResetEnabled(false);
                        break;
                    default:
                        break;
                }
                HashMap<String,String> sbEventParams = new HashMap<>();
                sbEventParams.put("key", "" + position);
                EventLogger.logEvent("camera - func - change", sbEventParams);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Posted so that the tab strip's children exist when margins are set on them.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                setIndicator(tabLayout, 10 , 10 , 10);
            }
        });
    }

    /**
     * Thumbnail animators kept across captures; thumbTarget is the point the thumbnail flies to
     * and bounces at.
     */
    ObjectAnimator bounceAnimator = null;
    ObjectAnimator flyAnimator = null;
    final int animDurationMs = 600;
    final int repeatDurationMs = 1500;
    PointF thumbTarget = null;
    /**
     * The target is recomputed on each call, but both animators are built only on the first one.
     * Later captures therefore reuse the paths and directions from the first capture.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void prepareThumbAnimation(int dir) {
        thumbTarget = computeThumbPoint(dir);

        if (bounceAnimator == null) {
            bounceAnimator = ObjectAnimator.ofFloat(animatedThumb, View.X, View.Y, buildBouncePath());
            // Repeat count 1 plays the bounce twice, 1500 ms each, at a linear pace.
            bounceAnimator.setRepeatCount(1);
            bounceAnimator.setDuration(repeatDurationMs);
            bounceAnimator.setInterpolator(new LinearInterpolator());
        }

        if (flyAnimator == null) {
            Path fly = new Path();
            fly.moveTo(thumbTarget.x, thumbTarget.y);
            switch (dir) {
                case 1:
                case 2:
                    // Directions 1 and 2 fly out past the right edge (previewWidth + 32 px); all
                    // others fly out 72 dp past the left edge, at the same height.
                    fly.lineTo(previewWidth + 32, thumbTarget.y);
                    break;
                default:
                    fly.lineTo(-DisplayUtils.dpToPx(getActivity(), 72), thumbTarget.y);
                    break;
            }
            flyAnimator = ObjectAnimator.ofFloat(animatedThumb, View.X, View.Y, fly);
            flyAnimator.setDuration(800);
            flyAnimator.setInterpolator(new DecelerateInterpolator());
        }
    }

    // Sets tab margins and bottom padding through the TabLayout's private tab strip
    public void setIndicator(final TabLayout tabs, final int leftDip, final int rightDip, final int bottomDip) {
        // getDeclaredField looks only at fields declared on the runtime class of tabs itself, so
        // the strip is found only when that class declares mTabStrip.
        Class<?> tabLayoutClass = tabs.getClass();
        Field tabStrip = null;
        try {
            tabStrip = tabLayoutClass.getDeclaredField("mTabStrip");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        tabStrip.setAccessible(true);
        LinearLayout tabStripLayout = null;
        try {
            tabStripLayout = (LinearLayout) tabStrip.get(tabs);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Dip values become pixels using the system display density; 10 dp at density 3 gives 30
        // px.
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftDip, Resources.getSystem().getDisplayMetrics());
        int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightDip, Resources.getSystem().getDisplayMetrics());
        int bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomDip, Resources.getSystem().getDisplayMetrics());

        for (int i = 0; i < tabStripLayout.getChildCount(); i++) {
            View child = tabStripLayout.getChildAt(i);
            child.setPadding(0, 0, 0, 0);
            // Width 0 with weight 1 gives every tab an equal share of the strip. The earlier zero
            // padding is then replaced by bottom padding only.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = left;
            params.rightMargin = right;
            child.setPadding(0, 0, 0, bottom);
            child.setLayoutParams(params);
            child.invalidate();
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        // Every message is reported as handled, known codes or not.
        switch (msg.what) {
            case MSG_CAMERA_ENABLED:
                cameraReady = true;
                break;

            case MSG_TOGGLE_FILTER_PANEL:
                showView(filterTabLayout);
                hideView(stickerTypeLayout);
                hideView(indicatorScroll);
                // Selecting tab 1 also fires the tab listener. Any failure, such as a missing tab,
                // is ignored.
                try {
                    tabLayout.getTabAt(1).select();
                } catch (Exception e) {
                }
                // The panel reloads with the code set by onResume from the activity's filter
                // request, or saved in onPause.
                filterPanel.reloadData(filterTypeCode);
                filterTabLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        return true;
    }

    // Path that dips below the target point and comes back up
    private Path buildBouncePath() {
        // The dip is 28.8 px deep. For a target (100, 200) the path curves down to (100, 228.8)
        // through (92, 218) and back up through (108, 210.8).
        float verticalOffset = 1.6f * 18;
        float controlOffset = 8;
        PointF start = new PointF(thumbTarget.x, thumbTarget.y);
        PointF down = new PointF(start.x, start.y + verticalOffset);
        PointF downCtrl = new PointF(start.x - controlOffset, start.y + 18);
        PointF upCtrl = new PointF(down.x + controlOffset, down.y - 18);
        Path bounce = new Path();
        bounce.moveTo(start.x, start.y);
        bounce.quadTo(downCtrl.x, downCtrl.y, down.x, down.y);
        // Starting a new contour at the low point keeps the two curves as separate contours.
        bounce.moveTo(down.x, down.y);
        bounce.quadTo(upCtrl.x, upCtrl.y, start.x, start.y);
        return bounce;
    }

    /**
     * Straight line from the view origin (0, 0) to thumbTarget, used for the fly-in.
     */
    private Path buildStartPath() {
        PointF start = new PointF(0, 0);
        Path startPath = new Path();
        startPath.moveTo(start.x, start.y);
        startPath.lineTo(thumbTarget.x, thumbTarget.y);
        return startPath;
    }

    private PointF computeThumbPoint(int dir) {
        float x = 0, y = 0;
        // 0: top left, 1: top right, 2: bottom right, 3: bottom left, other: beside the preview center
        switch (dir) {
            // With a 1080 x 1440 preview at density 3, case 2 gives x = 1080 - 264 = 816 and y =
            // 1440 - 360 = 1080.
            case 0:
                x = DisplayUtils.dpToPx(getActivity(), 24);
                y = DisplayUtils.dpToPx(getActivity(), 24);
                break;
            case 1:
                x = previewLayout.getMeasuredWidth() - DisplayUtils.dpToPx(getActivity(), 88);
                y = DisplayUtils.dpToPx(getActivity(), 24);
                break;
            case 2:
                x = previewLayout.getMeasuredWidth() - DisplayUtils.dpToPx(getActivity(), 88);
                y = previewLayout.getMeasuredHeight() - DisplayUtils.dpToPx(getActivity(), 120);
                break;
            case 3:
                x = DisplayUtils.dpToPx(getActivity(), 24);
                y = previewLayout.getMeasuredHeight() - DisplayUtils.dpToPx(getActivity(), 120);
                break;
            default:
                // The default case places the point a quarter of the way across the width left
                // over after 184 dp, vertically centred less 24 dp, offset by the parent's
                // position.
                View parent = getView().findViewById(R.id.camera_preview_layout);
                float bx = (parent.getMeasuredWidth() - DisplayUtils.dpToPx(getActivity(), 184)) / 4;
                float by = (parent.getMeasuredHeight() - DisplayUtils.dpToPx(getActivity(), 90)) / 2 - DisplayUtils.dpToPx(getActivity(), 24);
                x = bx + View.X.get(parent);
                y = View.Y.get(parent) + by;
                break;
        }
        return new PointF(x, y);
    }

    /**
     * Builds one reusable centred toast with a custom view. toastText is set for each message in
     * showBeautyTips.
     */
    protected void initToast() {
        toast = new Toast(getActivity());
        toast.setDuration(Toast.LENGTH_SHORT);
        View toastView = LayoutInflater.from(getActivity()).inflate(R.layout.toast_transparent, null);
        toastText = (TextView) toastView.findViewById(R.id.text);
        toast.setView(toastView);
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    private void setupScenePanel() {
        resetButton = (ImageView) getView().findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(clickListener);

        indicatorScroll = (CompatHorizontalScrollView) getView().findViewById(R.id.recycle_scene);
        indicatorScroll.setItemSelectListener(new CompatHorizontalScrollView.OnItemSelectListener() {
            @Override
            public void onSelectItemClick(int index) {
                // Picking entry 0 ("none") only clears stickers and greys out reset. Other entries
                // show progress until applyScene or a download callback hides it.
                cropProgress.setVisibility(View.GONE);
                SceneItem scene = sceneCategories.get(index);
                if(scene == null) { return; }
                selectedScene = scene;
                if(index == 0){
                    if(stickerCameraView != null){ stickerCameraView.removeAllStickers(); }
                    setResetEnabled(false);
                }else {
                    cropProgress.setVisibility(View.VISIBLE);
                    applyScene(scene);
                }
            }
        });

        SceneManager.getInstance().setSceneLoadCallback(new SceneManager.SceneLoadListener() {
            @Override
            public void onSceneIndexUpdated() {
                // Scene manager callbacks are posted to the UI thread and dropped while the
                // fragment has no activity.
                if(getActivity() != null){ getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadSceneCategories();
                    }
                }); }
            }

            @Override
            public void onSceneDownloadSuccess(final int sceneId) {
                if(getActivity() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(pendingScene != null){
                                // The scene is applied only when both the pending scene and the
                                // currently selected one have the finished id. A download that
                                // ends after the user moved on therefore leaves the new choice
                                // alone.
                                if(pendingScene.stickerItem.id == sceneId && selectedScene.stickerItem.id == sceneId){
                                    applyScene(selectedScene);
                                }
                            }else {
                                // With nothing pending the progress bar is simply hidden.
                                cropProgress.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }

            @Override
            public void onSceneDownloadFail(final int sceneId) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The failure toast and hiding of the progress bar happen only when
                            // the failed id is still the pending and selected one.
                            if (pendingScene != null && pendingScene.stickerItem.id == sceneId && selectedScene.stickerItem.id == sceneId) {
                                ToastUtils.show(getActivity(), pendingScene.stickerItem.name + "下载失败", Toast.LENGTH_SHORT);
                                cropProgress.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
        // Loads whatever index is available now; later index updates arrive through
        // onSceneIndexUpdated and rebuild the strip.
        SceneManager.getInstance().loadData();
        loadSceneCategories();
    }

    private void loadSceneCategories(){
        List<SceneItem> defaultCategories = SceneManager.getInstance().getSceneCatList();
        // Rebuilds both lists from scratch with the "none" item first, so scene indexes match
        // strip positions.
        sceneCategories.clear();
        StickerItem noneItem = new StickerItem();
        noneItem.name = getString(R.string.scene_none);
        noneItem.id = 0;
        SceneItem scene = new SceneItem(noneItem);
        sceneCategories.add(scene);
        if(defaultCategories != null && defaultCategories.size() > 0){
            sceneCategories.addAll(defaultCategories);
        }
        sceneTitles.clear();
        for(SceneItem item : sceneCategories){
            sceneTitles.add(item.title.toUpperCase());
        }
        indicatorScroll.setIndicatorData(sceneTitles);
    }

    private void animateThumb(final int photoAxisDirection) {
        // Below Lollipop nothing animates, and the thumbnail stays invisible as the capture flow
        // left it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            prepareThumbAnimation(photoAxisDirection);
            // The thumbnail starts at full preview size and shrinks; for example 64 dp at density
            // 3 is 192 px, and 192 / 1080 gives a scale of about 0.178.
            RelativeLayout.LayoutParams slp = (RelativeLayout.LayoutParams) animatedThumb.getLayoutParams();
            slp.width = previewWidth;
            slp.height = previewHeight;
            animatedThumb.setLayoutParams(slp);

            animatedThumb.setVisibility(View.VISIBLE);

            float scale = DisplayUtils.dpToPx(getActivity(), 64) * 1.0f / previewWidth;
            AnimatorSet as = new AnimatorSet();
            // A pivot at the top-left corner makes the shrink keep the view's X/Y position as the
            // point the path moves it to.
            animatedThumb.setPivotX(0);
            animatedThumb.setPivotY(0);
            animatedThumb.setAlpha(0.0f);
            ObjectAnimator scx = ObjectAnimator.ofFloat(animatedThumb, "scaleX", new float[]{1.0f, scale});
            ObjectAnimator scy = ObjectAnimator.ofFloat(animatedThumb, "scaleY", new float[]{1.0f, scale});
            ObjectAnimator sa = ObjectAnimator.ofFloat(animatedThumb, "alpha", new float[]{0.0f, 1.0f});
            scx.setDuration(animDurationMs);
            scy.setDuration(animDurationMs);
            sa.setDuration(animDurationMs * 14 / 10);

            ObjectAnimator flyAnim = ObjectAnimator.ofFloat(animatedThumb, View.X, View.Y, buildStartPath());
            flyAnim.setDuration(animDurationMs);
            flyAnim.setRepeatMode(ObjectAnimator.REVERSE);
            as.playTogether(scx, scy, sa, flyAnim);
            // Setting 600 ms on the set applies that duration to every child, the longer alpha
            // animation included.
            as.setDuration(600);
            as.start();

            // Chain of animations: the fly-in ends, the bounce plays twice, and repeatListener
            // then starts the fly-out.
            flyAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (thumbTarget != null && bounceAnimator != null && !bounceAnimator.isRunning()) {
                        bounceAnimator.addListener(repeatListener);
                        bounceAnimator.start();
                    }

                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    if (thumbTarget != null && bounceAnimator != null && bounceAnimator.isRunning()) {
                        bounceAnimator.addListener(repeatListener);
                        bounceAnimator.start();
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    /**
     * Wires the sticker pager to its adapter and to the tab indicator; categories are filled later
     * by updateViewFactory.
     */
    private void setupStickerPanel(){
        stickerTypeLayout = (RelativeLayout) getView().findViewById(R.id.type_list_rl);
        stickerViewPager = (ViewPager) getView().findViewById(R.id.sticker_view_pager);
        assets = getActivity().getAssets();

        colorLevels = new ArrayList<BeautyLevels>();
        stickerViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            int scrolledPosition;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                scrolledPosition = position;
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        stickerIndicator = (TabIconPageIndicator) getView().findViewById(R.id.sticker_main_indicator);
        // The adapter gets the name resources and the two shared lists. Sticker picks and download
        // requests come back through the two listeners below.
        stickerAdapter = new StickerTabPagerAdapter(getActivity(),stickerCategoryNames,stickerCategories,marketStickers);
        stickerAdapter.setOnStickerItemClickedListener(stickerItemListener);
        stickerAdapter.setOnDownloadClickListener(downloadListener);
        stickerViewPager.setAdapter(stickerAdapter);
        stickerIndicator.setOnTabReselectedListener(new TabIconPageIndicator.OnTabReselectedListener() {
            @Override
            public void onTabReselected(int position) {
                // Tapping a different tab shows the pager; tapping the current one toggles it
                // between shown and hidden.
                if(position != currentStickerPage){
                    stickerViewPager.setVisibility(View.VISIBLE);
                }else{
                    if(stickerViewPager.getVisibility() == View.GONE) {
                        stickerViewPager.setVisibility(View.VISIBLE);
                    }else{
                        stickerViewPager.setVisibility(View.GONE);
                    }
                }
                stickerViewPager.setCurrentItem(position);
            }
        });
        stickerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a page always shows the pager and records it for the reselect toggle.
                stickerViewPager.setVisibility(View.VISIBLE);
                currentStickerPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Opens the sticker tab and then looks for the downloaded category with this id. The first
     * match is shown on the pager after 1200 ms, giving updateViewFactory's refresh time to reach
     * the adapter.
     */
    public void applySticker(int stickerId) {
        showView(stickerTypeLayout);
        hideView(filterTabLayout);
        hideView(indicatorScroll);
        try {
            tabLayout.getTabAt(2).select();
        } catch (Exception e) {
        }
        for (final StickerCategory category : stickerCategories) {
            String cateName = category.getCateName();
            // Only downloaded categories are compared. Their names have the form "sticker_id" plus
            // the id, so "sticker_id98" matches 98.
            if (category.getSrcType() == fileSrcType && !TextUtils.isEmpty(cateName)
                    && stickerId == Integer.valueOf(cateName.replace("sticker_id", "")).intValue()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stickerViewPager.setVisibility(View.VISIBLE);
                        stickerViewPager.setCurrentItem(stickerAdapter.getItemPosition(category));
                    }
                }, 1200);
                break;
            }
        }
    }

    /**
     * Recommendations are rebuilt only when the stored server and current sticker versions are
     * equal and cached market data exists for the app language. Otherwise the previous list is
     * kept.
     */
    protected void listRecommends(){
        int offset = 0;
        String keyLan = "market_data_" + AnalyticsUtils.getInAppLanguage(getActivity());
        String marketData = PreferenceUtils.getLocalStickerDataShared(getActivity()).getString(keyLan, "");
        if(PreferenceUtils.getLocalStatShared(getActivity()).getString("server_market_version", "0").equals(PreferenceUtils.getLocalStatShared(getActivity()).getString("current_sticker_version", "0"))
                && !TextUtils.isEmpty(marketData)){
            // Only the market category at index 1 is scanned. offset counts groups from 1 and
            // index counts them from 0.
            MarketCategory mainCategory = marketRepository.getMarketCategory(marketData).get(1);
            marketStickers.clear();
            int index = 0;
            for(StickerGroup group : mainCategory.groups){
                offset++;
                List<StickerItem> subStickers = group.items;
                int id;
                for(StickerItem sticker : subStickers){
                    id = sticker.id;
                    // Only items with one of these five ids are recommended, and collection stops
                    // as soon as six have been gathered.
                    if(id == 118 || id == 98 || id == 143 || id == 122 || id == 99){
                        marketStickers.add(new LanguageGridCell(2,index,offset,sticker));
                    }
                    if(marketStickers.size() >= 6){
                        return;
                    }
                }
                if(marketStickers.size() >= 6){
                    return;
                }
                index++;
            }
        }
    }

    private StickerTabPagerAdapter.OnDownloadClickListener downloadListener = new StickerTabPagerAdapter.OnDownloadClickListener(){
        @Override
        public void onDownload(int type, LanguageGridCell cate) {
            // Copies the cell's item into a CategoryInfo for the detail screen. The activity, not
            // this fragment, starts it with request code 10, so the activity's onActivityResult
            // receives the result.
            CategoryInfo item = new CategoryInfo();
            item.id = cate.info.id;
            item.name = cate.info.name;
            item.iconUrl = cate.info.iconUrl;
            item.total = cate.info.total;
            Intent intent = new Intent(getActivity(), EffectStickerDetailActivity.class);
            intent.putExtra("from", "cameraRecommend");
            intent.putExtra("cate_info", item);
            getActivity().startActivityForResult(intent, 10);
        }
    };

    private StickerGroupPagerAdapter.OnStickerItemClickListener stickerItemListener = new StickerGroupPagerAdapter.OnStickerItemClickListener(){
        @Override
        public void onClick(int parent, StickerBean sticker){
            // Picking a sticker hides the pager. Asset stickers are decoded from an asset stream,
            // file stickers from their path, and a drawable that fails to decode adds nothing.
            stickerViewPager.setVisibility(View.GONE);

            if(stickerCameraView != null) {
                if (assetSrcType == sticker.getSrcType()) {
                    try {
                        InputStream is = getActivity().getAssets().open(sticker.getPath());
                        Drawable useDrawable = AnalyticsUtils.InputStream2Drawable(is);
                        if(useDrawable != null){
                            stickerCameraView.addSticker(new StickerDrawable(useDrawable, sticker));
                        }

                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (fileSrcType == sticker.getSrcType()) {
                    Drawable useDrawable = Drawable.createFromPath(sticker.getPath());
                    if(useDrawable != null){
                        stickerCameraView.addSticker(new StickerDrawable(useDrawable, sticker));
                    }
                }
            }
        }
    };

    /**
     * Rebuild order sets the category order: bundled asset categories, then downloaded folders,
     * then recommendations.
     */
    public void updateViewFactory() {
        if (stickerCategories == null) {
            stickerCategories = new ArrayList<StickerCategory>();
        } else {
            stickerCategories.size();
            stickerCategories.clear();
        }

        for(int i = 0;i<stickerCategoryNames.length;i++){
            addCategoryFromRes(stickerCategoryNames[i]);
        }

        loadLocalStickers();
        listRecommends();
        if (colorLevels == null) {
            colorLevels = new ArrayList<BeautyLevels>();
        } else {
            colorLevels.clear();
        }

        // Tab widths step with title length: under 9 characters LEVEL_LOW, under 15 LEVEL_MEDIUM,
        // else LEVEL_HIGH. A 12-character title gets the medium width, and only the first entry
        // starts selected.
        for (int i = 0; i < stickerCategories.size(); ++i) {
            BeautyLevels bcl = new BeautyLevels();
            bcl.title = stickerCategories.get(i).getCateName();
            bcl.selected = i == 0;
            if(bcl.title.length() < 9){
                bcl.width = ScreenUtils.dpToPx(getActivity(), BeautyLevels.LEVEL_LOW);
            }else if(bcl.title.length() < 15){
                bcl.width = ScreenUtils.dpToPx(getActivity(), BeautyLevels.LEVEL_MEDIUM);
            }else {
                bcl.width = ScreenUtils.dpToPx(getActivity(), BeautyLevels.LEVEL_HIGH);
            }
            colorLevels.add(bcl);
        }
        {
            Iterator<LanguageGridCell> iterator = marketStickers.iterator();
            while (iterator.hasNext()) {
                LanguageGridCell item = iterator.next();
                if (stickerCategories.contains(item)) {
                    iterator.remove();
                }
            }
        }
        // Before setupStickerPanel has run there is no adapter, so only the data is rebuilt.
        if(stickerAdapter != null){
            stickerAdapter.notifyDataSetChanged();
            stickerIndicator.setViewPager(stickerViewPager);
            stickerIndicator.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Beauty state comes from preferences before setupBottomControls and showBeautyTips use
        // it.
        beautyUsed = PreferenceUtils.getUsedCameraBeauty(getActivity());
        beautyEnabled = PreferenceUtils.getLastIsBeauty(getActivity());
        cropProgress = view.findViewById(R.id.progress_bar_crop);
        actionBar = view.findViewById(R.id.ly_actionbar);

        testInfoView = (TextView) view.findViewById(R.id.test_info);
        animatedThumb = (ImageView) getView().findViewById(R.id.iv_test);
        animatedThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lastPhotoUri != null) {
                    Intent intent = new Intent(getActivity(), BeautyActivity.class);
                    intent.putExtra("beauty_input_uri", lastPhotoUri);
                    intent.putExtra("from", "lion_camera_shortcut");
                    getActivity().startActivity(intent);

                    EventLogger.logEvent("camera - thumb - click");
                }
            }
        });

        // Order matters: the surface creates cameraController, which setupBottomControls and
        // showBeautyTips use. initToast runs before any toast can be shown.
        setupCameraSurface();
        setupBottomControls();
        initToast();
        // The beauty setting remembered from the last visit is applied to the new controller.
        showBeautyTips(false);
        setupScaleButton();

        setupTabs();
        setupScenePanel();
        setupStickerPanel();
        initPhotoViews();

        recentPhotoButton = (ImageView) view.findViewById(R.id.recent_photo);
        recentPhotoButton.setOnClickListener(clickListener);

        Matisse.from(getActivity())
                .choose(MimeType.ofImage())
                .showSingleMediaType(true)
                .addFilter(new ImageFilter(MimeType.ofNeedImage()));

        // Albums load at once; onAlbumLoad fills the recent-photo button.
        albumLoader.onCreate((CameraActivity) getActivity(), this);
        albumLoader.loadAlbums();

        // Counts camera visits in preferences: the first visit moves 1 to 2, the second shows the
        // dot on the exit button and moves to 3, and later visits change nothing.
        if (PreferenceUtils.getLocalVarShared(getActivity()).getInt("login_camera_num", 1) == 1) {
            PreferenceUtils.getLocalVarShared(getActivity()).edit().putInt("login_camera_num", 2).apply();
        } else if (PreferenceUtils.getLocalVarShared(getActivity()).getInt("login_camera_num", 1) == 2) {
            exitView.setShowDot(true);
            exitView.invalidate();
            PreferenceUtils.getLocalVarShared(getActivity()).edit().putInt("login_camera_num", 3).apply();
        }

        if (PreferenceUtils.getIsFirstCamera(getActivity())) {
        }

        updateBeautyIcon();
        // The sticker view is set up last. Capture, scene and sticker code before this point
        // checks it for null, or needs a capture that cannot happen before it exists.
        stickerCameraView = (StickerCameraView) view.findViewById(R.id.sticker_view_camera);
        stickerCameraView.setStickerIcons(getActivity(), stickerIcons);
        stickerCameraView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        stickerCameraView.setStickerViewLocked(false);
        stickerCameraView.setStickerViewConstrained(false);
        stickerCameraView.setStickerDragCallback(stickerDragCallback);
        stickerCameraView.setSceneStickerListener(sceneStickerListener);
    }

    /**
     * Loads localized sticker names for the app language. If the stored text does not parse as a
     * JSON array, the previous stickerNamesJson stays.
     */
    public void reLoadStickerData(boolean needUpdateView){
        try {
            String stickerNamesText = PreferenceUtils.getLocalStickerDataShared(getActivity()).getString("market_sticker_names_" + AnalyticsUtils.getInAppLanguage(getActivity()), "");
            stickerNamesJson = new JSONArray(stickerNamesText);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if(needUpdateView){ updateViewFactory(); }
    }

    @Override
    public void onResume() {
        super.onResume();
        reLoadStickerData(true);
        try {
            // A sticker or filter request left on CameraActivity is applied once and then cleared,
            // so a later resume does not repeat it.
            String applyType = ((CameraActivity) getActivity()).applyType;
            String applyFilterCode = ((CameraActivity) getActivity()).applyFilterCode;
            int applyStickerId = ((CameraActivity) getActivity()).applyStickerId;
            if ("sticker".equals(applyType)) {
                if (applyStickerId != -1) {
                    applySticker(applyStickerId);
                }
            } else if ("filter".equals(applyType) && applyFilterCode != null) {
                filterTypeCode = applyFilterCode;
                // The filter panel opens 1000 ms later through the handler.
                handler.sendEmptyMessageDelayed(MSG_TOGGLE_FILTER_PANEL, 1000);
            }
            ((CameraActivity) getActivity()).applyType = null;
            ((CameraActivity) getActivity()).applyFilterCode = null;
            ((CameraActivity) getActivity()).applyStickerId = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (cameraController != null) {
                // The camera is resumed now and again 1200 ms later if the fragment is still
                // resumed, each time with the same facing id and focus rule.
                cameraController.onResume(cameraFacingId);
                if (cameraSurface != null) {
                    cameraSurface.setSafeToTouchFocus(cameraFacingId == Camera.CameraInfo.CAMERA_FACING_BACK);
                }
                hideSystemUi();
                // Beauty that onPause turned off is turned back on here without a toast.
                if (resumedFromPause) {
                    beautyEnabled = true;
                    showBeautyTips(false);
                    updateBeautyIcon();
                }
                updateFlashIcon(flashButton);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraController != null && isResumed()) {
                            cameraController.onResume(cameraFacingId);
                            if (cameraSurface != null) {
                                cameraSurface.setSafeToTouchFocus(cameraFacingId == Camera.CameraInfo.CAMERA_FACING_BACK);
                            }
                        }
                    }
                }, 1200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Refreshes the recent button; resumedFromPause is reset so only the next pause can set
        // it.
        albumLoaderLoad();
        resumedFromPause = false;
    }

    @Override
    public void onPause() {
        // Beauty is turned off before the camera pauses and remembered through resumedFromPause.
        // The filter code is kept in filterTypeCode for the filter panel message.
        super.onPause();
        if (toast != null) {
            toast.cancel();
        }
        mainMenu = null;

        if (cameraController != null) {
            if(beautyEnabled){
                beautyEnabled = false;
                showBeautyTips(false);

                updateBeautyIcon();
                resumedFromPause = true;
            }
            cameraController.onPause();
        }

        filterTypeCode = filterPanel.getFilterTypeCode();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again resumes the camera like onResume does, but it does not
        // restore beauty. The beauty toast appears unless the popup is showing.
        if (!hidden) {
            hideSystemUi();
            if (cameraController != null) {
                cameraController.onResume(cameraFacingId);
                if(cameraSurface != null){
                    cameraSurface.setSafeToTouchFocus(cameraFacingId == Camera.CameraInfo.CAMERA_FACING_BACK);
                }
            }
            updateFlashIcon(flashButton);
            albumLoaderLoad();
            updateBeautyIcon();
            if (popupView == null || popupView.getVisibility() == View.GONE) {
                showBeautyTips();
            }
        } else {
            // Hiding the fragment cancels the toast and pauses the camera, without changing the
            // beauty state.
            if (toast != null) {
                toast.cancel();
            }
            mainMenu = null;
            if (cameraController != null) {
                cameraController.onPause();
            }
        }
    }

    /**
     * A missing loader is built and loads at once; an existing one restarts its load after 200 ms
     * on a new Handler for the calling thread.
     */
    private void albumLoaderLoad(){
        if(albumLoader == null){
            albumLoader = new AlbumLoader();
            albumLoader.onCreate((CameraActivity) getActivity(), this);
            albumLoader.loadAlbums();
        }else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(albumLoader != null){ albumLoader.restartLoadAlbums(); }
                }
            }, 200);
        }
    }

    private void hideSystemUi() {
        try {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {

        }
    }

    private float pageOffset = 0;

    /**
     * Picks the first album whose bucket id isn't "-1" and whose cover sits directly in
     * /storage/emulated/0/DCIM/Camera. In "/storage/emulated/0/DCIM/Camera/a.jpg" the last slash
     * is at index 31; a deeper subfolder moves it further along.
     */
    @Override
    public void onAlbumLoad(Cursor cursor) {
            latestAlbum = null;
            List<Album> albums = new ArrayList<>();
            while (cursor.moveToNext()) {
                Album album = Album.valueOf(cursor);
                albums.add(album);
                String bucketId = album.getId();
                String cover = album.getCoverPath();
                int index = cover.lastIndexOf("/");
                if (!bucketId.equals("-1") && cover.contains("/storage/emulated/0/DCIM/Camera") && index == 31) {
                    latestAlbum = album;
                    break;
                }
            }
            // With a usable cover the button shows it through Glide, centre-cropped into a circle,
            // and becomes clickable; otherwise its image is cleared and clicks are ignored.
            if (latestAlbum != null && latestAlbum.getCoverPath() != null && !"".equals(latestAlbum.getCoverPath())) {
                recentPhotoButton.setClickable(true);
                recentPhotoButton.setVisibility(View.VISIBLE);

                Uri uri = new Uri.Builder().scheme("file").path(latestAlbum.getCoverPath()).build();
                Glide.with(this).load(uri).centerCrop()
                        .transform(new BitmapTransformation[]{new CircleTransform(getActivity())})
                        .into(recentPhotoButton);

                recentPhotoButton.setVisibility(View.VISIBLE);
            } else {
                recentPhotoButton.setClickable(false);
                recentPhotoButton.setImageBitmap(null);
            }
        }

    @Override
    public void onAlbumReset() {

    }

}
