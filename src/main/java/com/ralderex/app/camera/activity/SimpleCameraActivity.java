/*
 * Full-screen camera that previews through a camera controller, takes a photo, saves it on a
 * background thread, then opens a picture-in-picture editor or a style editor chosen by the
 * "beauty_type" extra given to start. A picture picked from the gallery through the recent-photo
 * thumbnail goes to the same editors via onActivityResult. After permission is granted, it loads
 * albums and shows the cover of the DCIM/Camera album as that thumbnail. Camera id, flash icon and
 * beauty level are pushed to the controller on resume, on camera switch and on toggle. The
 * controller, loader and tip toast are released in onDestroy.
 */
package com.ralderex.app.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lionmobi.cfilter.camera.CameraHelper;
import com.lionmobi.cfilter.controller.CameraController;
import com.lionmobi.cfilter.widget.LionCameraSurface;
import com.ralderex.app.R;
import com.ralderex.app.camera.core.config.ScreenConfig;
import com.ralderex.app.utils.PictureSaver;
import com.ralderex.app.magic.activity.MagicLocalActivity;
import com.ralderex.app.magic.model.style.MagicStyleInfo;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.market.activity.EffectPIPActivity;
import com.ralderex.app.matisse.Matisse;
import com.ralderex.app.matisse.MimeType;
import com.ralderex.app.matisse.filter.ImageFilter;
import com.ralderex.app.matisse.internal.entity.Album;
import com.ralderex.app.matisse.internal.model.AlbumLoader;
import com.ralderex.app.util.AppLinks;
import com.ralderex.app.util.BackgroundExecutor;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.util.Logger;
import com.ralderex.app.util.ToastUtils;
import com.ralderex.app.util.image.ImageLoader;

import java.io.File;

public class SimpleCameraActivity extends BaseCameraActivity {

	private LionCameraSurface cameraSurface;
	private ImageView recentPhotoView;
	private ImageView flashButton;
	private ImageView switchCameraButton;
	private CameraController cameraController;
	private AlbumLoader albumLoader;
	private Album coverAlbum;
	/**
	 * Id passed to the controller on every resume; read from CameraHelper at startup and replaced
	 * after each accepted switch.
	 */
	private int cameraId;
	/**
	 * Written on the background thread after saving, then read on the UI thread when building the
	 * editor intent.
	 */
	private Uri savedPhotoUri;
	private MagicStyleInfo magicStyle;

	/**
	 * Request code that onActivityResult uses to recognize a picture picked from the gallery.
	 */
	private final int recentRequestCode = 16;
	private ImageView beautyButton;
	private boolean beautyEnabled;
	private Toast tipToast;
	private TextView tipText;
	/**
	 * Time in milliseconds of the last accepted camera switch, used by doSwitchCam to ignore rapid
	 * repeats.
	 */
	private long lastSwitchTime;


	private Handler uiHandler = new Handler();

	private CameraController.CameraDisplayCallback cameraCallback = new CameraController.CameraDisplayCallback() {

		@Override
		public void surfaceChanged() {
			// Touches views, so the work is posted to the UI thread. The flash button shows only
			// when flash is supported and the back camera is active.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (CameraHelper.isFlashSupported()) {
						flashButton.setVisibility(CameraHelper.getmCameraID() == Camera.CameraInfo.CAMERA_FACING_BACK ? View.VISIBLE : View.GONE);
						updateFlashIcon(flashButton);
					} else {
                        flashButton.setVisibility(View.GONE);
					}
                }
			});
		}

		@Override
		public void onError() {
		}

		@Override
		public void onPictureTaken(final Bitmap picture) {
			// A null picture ends here silently: nothing is saved and no message is shown.
			if (picture == null) return;

			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// Rotation and saving run off the UI thread. The rotation is read again here,
					// when the task runs, not reused from the shutter press.
					Bitmap rotatedBitmap = AppLinks.rotatePicture(getPhotoRotation(), picture);
					savedPhotoUri = PictureSaver.saveShutterJPEGResult(SimpleCameraActivity.this , rotatedBitmap, false);

					if (savedPhotoUri!=null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Only "pip" and "art" lead anywhere; any other or missing type
								// keeps the user on the camera, with the photo already saved.
								String beauty_type = getIntent().getStringExtra("beauty_type");
								if (!TextUtils.isEmpty(beauty_type)) {
									if (TextUtils.equals(beauty_type, "pip")) {
										Intent intent = new Intent(SimpleCameraActivity.this, EffectPIPActivity.class);
										String zipName = getIntent().getStringExtra("zipFileName");
										intent.putExtra("from", "simple_camera");
										if (!TextUtils.isEmpty(zipName)) {
											intent.putExtra("zipFileName", zipName);
										}
										intent.putExtra("imgUri", savedPhotoUri.toString());
										startActivity(intent);
									} else if (TextUtils.equals(beauty_type, "art")) {
										Intent intent = new Intent(SimpleCameraActivity.this, MagicLocalActivity.class);
										intent.putExtra("from", "simple_camera");
										intent.putExtra("uri", savedPhotoUri);
										intent.putExtra("data", magicStyle);
										startActivity(intent);
									}
                                }
                            }
						});
					} else {
						// uiHandler was created with the activity on its thread, so the failure
						// message reaches the UI thread just as runOnUiThread does above.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								ToastUtils.show(getString(R.string.take_pic_failed), Toast.LENGTH_LONG);
							}
						});
					}
				}
			});
		}
	};

    private void updateFlashIcon(ImageView icon) {
        // The mode is compared without regard to case; any value other than auto, on or off leaves
        // the icon as it was.
        String flashMode = CameraHelper.getFlashMode();
        Logger.d("mbrown", "flashMode:" + flashMode);
        if ("auto".equalsIgnoreCase(flashMode)) {
            icon.setImageResource(R.drawable.ic_flash_auto);
        } else if ("on".equalsIgnoreCase(flashMode)) {
            icon.setImageResource(R.drawable.ic_flash_on);
        } else if ("off".equalsIgnoreCase(flashMode)) {
            icon.setImageResource(R.drawable.ic_flash_off);
        }
    }

    private AlbumLoader.AlbumCallback albumCallback = new AlbumLoader.AlbumCallback() {
        @Override
        public void onAlbumLoad(Cursor cursor) {
            // Picks the first album, other than id "-1", whose cover file sits directly in
            // DCIM/Camera; for example, a cover at <DCIM>/Camera/a.jpg has the parent
            // <DCIM>/Camera and matches.
            String phoneCameraPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + File.separator + "Camera";
            cursor.moveToFirst();
            while (cursor.moveToNext()) {
                Album album = Album.valueOf(cursor);
                String id = album.getId();
                String coverPath = album.getCoverPath();
                File file = new File(coverPath);
                if (!id.equals("-1") && phoneCameraPath.equals(file.getParent())) {
                    coverAlbum = album;
                    break;
                }
            }

            // The thumbnail is clickable only when a matching album with a non-empty cover path
            // was found; the cover is loaded as a circular image from a file URI.
            if (coverAlbum != null && !TextUtils.isEmpty(coverAlbum.getCoverPath())) {
                recentPhotoView.setClickable(true);
                Uri coverPath = new Uri.Builder().scheme("file").path(coverAlbum.getCoverPath()).build();
                ImageLoader.loadCircleImage(SimpleCameraActivity.this, coverPath, recentPhotoView);
            } else {
                recentPhotoView.setClickable(false);
            }
        }

        @Override
        public void onAlbumReset() {
            Log.d("mbrown", "onALbumLoad.onAlbumReset");
        }
    };


	private void readApplyStyle() {
		Intent intent = getIntent();
		// Null when the activity was started without a style; it is passed unchanged to the style
		// editor.
		magicStyle = (MagicStyleInfo) intent.getSerializableExtra("apply_style");
	}

	private void initScreenSize() {
		// The screen size goes into static ScreenConfig fields, so they hold whatever this
		// activity measured last.
		DisplayMetrics dm = DisplayUtils.getScreenPix(this);
		ScreenConfig.screenWidth = dm.widthPixels;
		ScreenConfig.screenHeight = dm.heightPixels;
		cameraId = CameraHelper.getmCameraID();
	}

	private void initViews() {
		cameraSurface = (LionCameraSurface) findViewById(R.id.simple_cs);
		recentPhotoView = (ImageView) findViewById(R.id.simple_recent_photo);
		flashButton = (ImageView) findViewById(R.id.btn_flash);
		switchCameraButton = (ImageView) findViewById(R.id.btn_switch_cam);
		beautyButton = (ImageView) findViewById(R.id.btn_camera_beauty);

        // The controller is bound to the surface and callback here, in onCreate, before onResume
        // asks it to open the camera.
        cameraController = new CameraController(this, cameraSurface);
        cameraController.setDisplayCallback(cameraCallback);

        // One reusable toast with a centered custom view; showBeautyTips only changes its text and
        // shows it again.
        tipToast = new Toast(this);
        tipToast.setDuration(Toast.LENGTH_SHORT);
        View view = LayoutInflater.from(this).inflate(R.layout.toast_transparent, null);
        tipText = (TextView) view.findViewById(R.id.text);
        tipToast.setView(view);
        tipToast.setGravity(Gravity.CENTER, 0, 0);
        updateBeautyButton();
	}

	private void updateBeautyButton() {
		beautyButton.setImageResource(beautyEnabled ?
				R.drawable.ic_beauty_on : R.drawable.ic_beauty_off);
	}

	/**
	 * Returns false and starts nothing when activity is null; beautyType decides which editor
	 * opens after a shot.
	 */
	public static boolean start(Activity activity, MagicStyleInfo item, String beautyType) {
		boolean result = false;
		if(activity != null){
			Intent intent = new Intent(activity, SimpleCameraActivity.class);
			intent.putExtra("apply_style", item);
			intent.putExtra("beauty_type", beautyType);
			activity.startActivity(intent);
			result = true;
		}
		return result;
	}

	public void doBeauty(View view){
		beautyEnabled = !beautyEnabled;
		showBeautyTips();
		updateBeautyButton();
	}

	public void doClose(View view) {
		onBackPressed();
	}

	public void doOpenRecent(View view) {
		Intent intent = new Intent(this, GalleryMainActivity.class);
		intent.putExtra("gallery_from", getClass().getSimpleName());
		startActivityForResult(intent, recentRequestCode);
	}
	public void doShutter(View view) {
		if (CameraHelper.isSafeToTakePiture()) {
			// The flag is cleared before capture, so repeated taps do nothing until it is set true
			// again.
			CameraHelper.setSafeToTakePiture(false);
			cameraController.savePicture(null, getPhotoRotation());
		}
	}
	public void doSwitchCam(View view) {
		// Ignored while a capture is pending, or within 3000 ms of the last accepted switch.
		// Example: last switch at 10000 ms and a tap at 12500 gives 2500 ≤ 3000, so it is ignored;
		// a tap at 13001 passes.
		if(!CameraHelper.isSafeToTakePiture() || System.currentTimeMillis() - lastSwitchTime <= 3 * 1000) {
            return;
        }
		lastSwitchTime = System.currentTimeMillis();
		// Touch focus is off during the switch and comes back only for the back camera.
		cameraSurface.setSafeToTouchFocus(false);
        cameraId = CameraHelper.switchCamera();

        if (!CameraHelper.isFlashSupported()) {
            flashButton.setVisibility(View.GONE);
        } else {
            flashButton.setVisibility(View.VISIBLE);
            updateFlashIcon(flashButton);
        }

        // Reopens the preview on the newly selected camera.
        cameraController.onResume(cameraId);

        if(cameraSurface != null){
            cameraSurface.setSafeToTouchFocus(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK);
        }
    }

    public void doSwitchFlashMode(View view) {
        CameraHelper.switchFlashMode();
        updateFlashIcon(flashButton);
	}

	@Override
	public void initAfterPermissionGranted() {
		Matisse.from(this)
				.choose(MimeType.ofImage())
				.showSingleMediaType(true)
				.addFilter(new ImageFilter(MimeType.ofNeedImage()));

		// Albums are loaded only after the permission check succeeds, since reading the media
		// store needs storage access.
		albumLoader = new AlbumLoader();
		albumLoader.onCreate(this, albumCallback);
        albumLoader.loadAlbums();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case recentRequestCode:
				if (resultCode == RESULT_OK) {
					// A picked image goes through the same "beauty_type" routing as a freshly
					// taken photo.
					Uri uri = data.getData();
					if (uri != null) {
						String beauty_type = getIntent().getStringExtra("beauty_type");
						if (TextUtils.equals(beauty_type, "pip")) {
							Intent intent = new Intent(SimpleCameraActivity.this, EffectPIPActivity.class);
							intent.putExtra("from", "simple_camera");
							String zipName = getIntent().getStringExtra("zipFileName");
							if (!TextUtils.isEmpty(zipName)) {
								intent.putExtra("zipFileName", zipName);
							}
							intent.putExtra("imgUri", uri.toString());
							startActivity(intent);
						} else if (TextUtils.equals(beauty_type, "art")) {
							Intent intent = new Intent(SimpleCameraActivity.this, MagicLocalActivity.class);
							intent.putExtra("from", "simple_camera");
							intent.putExtra("uri", uri);
							intent.putExtra("data", magicStyle);
							startActivity(intent);
						}
                    }
                }
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Base onCreate runs first and may already have started album loading; views are bound
		// afterwards by initViews.
		super.onCreate(savedInstanceState);

        initScreenSize();
        readApplyStyle();
		setContentView(R.layout.activity_simple_camera);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the controller, the album loader and the toast. Loader and toast are nulled, so
		// the lifecycle methods' null checks skip them later.
		if (cameraController != null) {
			cameraController.onDestroy();
		}
		if (albumLoader !=null) {
			albumLoader.onDestroy();
			albumLoader = null;
		}

		if (tipToast != null) {
			tipToast.cancel();
			tipToast = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (cameraController != null) {
			// The camera is released on pause and reopened in onResume with the stored cameraId,
			// so a switched camera stays selected.
			cameraController.onPause();
		}
		if (tipToast != null) {
			tipToast.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Refreshes the flash icon on every resume from the mode CameraHelper reports.
        updateFlashIcon(flashButton);
		if (cameraController != null) {
			cameraController.onResume(cameraId);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (tipToast != null) {
			tipToast.cancel();
		}
	}
	protected void showBeautyTips(boolean... shows) {
		// With no argument the tip is shown; showBeautyTips(false) only applies the level. The
		// level is 1 when beauty is enabled and 0 otherwise.
		boolean show = (shows != null && shows.length > 0) ? shows[0] : true;

		// 渲染开关
		cameraController.setFilterBeautyLevel(beautyEnabled ? 1 : 0);

		if (show) {
			tipText.setText(beautyEnabled ? R.string.beauty_on : R.string.beauty_off);
			tipToast.show();
		}
	}
}
