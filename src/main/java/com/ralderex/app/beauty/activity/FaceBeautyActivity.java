/*
 * Runs a face retouching editor: an image from the launch intent or a gallery pick goes into an
 * OpenGL ImageRenderer, and the user applies one tool at a time from swappable bottom panels.
 * currentMode names the active tool (0 main menu, 1 level, 2 lipstick, 3 hair, 4 whitening, 5
 * dermabrasion, 6 tooth whitening, 7 eye-color stickers). onClick enters a tool, done() commits it
 * and reset() cancels it. Modes 1 to 6 swap the renderer's effect, while mode 7 overlays stickers
 * on a StickerPhotoView and bakes them into the renderer's source bitmap. Saving writes that
 * bitmap off the UI thread, then returns it or opens a preview.
 */
package com.ralderex.app.beauty.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lionmobi.cfilter.utils.ScreenUtils;
import com.lionmobi.photoedit.sticker.BitmapSticker;
import com.lionmobi.photoedit.sticker.Sticker;
import com.lionmobi.photoedit.sticker.StickerBean;
import com.lionmobi.photoedit.sticker.StickerIcons;
import com.ralderex.app.R;
import com.ralderex.app.album.activity.MediaPreviewActivity;
import com.ralderex.app.beauty.panel.BasePanel;
import com.ralderex.app.beauty.panel.BeautyLevelPanel;
import com.ralderex.app.beauty.panel.BlendColorPanel;
import com.ralderex.app.beauty.panel.WhitenPanel;
import com.ralderex.app.beauty.render.BeautyFilter;
import com.ralderex.app.beauty.render.BrushEffect;
import com.ralderex.app.beauty.render.EraserFilter;
import com.ralderex.app.beauty.render2.ColorPresets;
import com.ralderex.app.beauty.render2.ImageRenderer;
import com.ralderex.app.beauty.color.BeautyLevels;
import com.ralderex.app.beauty.color.ColorOption;
import com.ralderex.app.beauty.sticker.StickerGroupPagerAdapter;
import com.ralderex.app.beauty.sticker.StickerPagerAdapter;
import com.ralderex.app.common.model.StickerCategory;
import com.ralderex.app.utils.PictureSaver;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.common.views.AlertDialogHelper;
import com.ralderex.app.common.views.HairGuideDialog;
import com.ralderex.app.common.views.edit.sticker.EraserSeekBar;
import com.ralderex.app.main.newgallery.GalleryMain2Activity;
import com.ralderex.app.main.utils.BitmapLoader;
import com.ralderex.app.market.adapter.ItemClickListener;
import com.ralderex.app.market.adapter.bean.LanguageGridCell;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.BackgroundExecutor;
import com.ralderex.app.util.Logger;
import com.ralderex.app.util.ToastUtils;
import com.ralderex.app.view.load.LoadingDialog;
import com.ralderex.app.widget.BubbleSeekBar;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import uk.co.senab.photoview.StickerPhotoView;

/**
 * Acts as the one OnClickListener for the activity's own buttons and for the buttons inside every
 * bottom panel, dispatching on view id in onClick.
 */
public class FaceBeautyActivity extends BeautyBaseActivity implements View.OnClickListener {

	/**
	 * Each entry is a string resource whose English text names an asset folder and whose localized
	 * text becomes the group title; updateViewFactory loads one sticker group per entry.
	 */
	private static final int[] stickerIds = new int[]{R.string.sticker_eye};
	public LoadingDialog loadingDialog = null;

	private final int startMode = 1;
	/**
	 * done() and reset() both switch on this value, and each tool button in onClick sets it after
	 * showing its panel, so a new tool needs matching cases in both switches.
	 */
	private int currentMode = 0;
	/**
	 * Set by any done() call, including a mode 0 save; onBackPressed asks for confirmation only
	 * once it is true, and no path sets it back to false.
	 */
	private boolean hasEdited = false;
	/**
	 * Request code for the gallery pick started from the choose-photo layout; onActivityResult
	 * acts only on this code.
	 */
	private final int galleryRequestCode = 1;

	GLSurfaceView glSurfaceView;

	ImageRenderer beautyRenderer;
	Uri imageUri;
	LinearLayout choosePhotoLayout;
	FrameLayout bottomViewContainer;
	BasePanel mainBottomView;
	BeautyLevelPanel levelBottomView;
	BasePanel seekBarBottomView;
	BlendColorPanel colorSelectView;
	WhitenPanel toothBottomView;
	View doneView;
	private TextView editTypeText;
	View paintView;
	View colorEraserView;
	EraserSeekBar brushSizeSeekBar;
	BubbleSeekBar whiteSeekBar;
	View sizePanel;
	/**
	 * Default effect for levels, whitening and dermabrasion; it is reinstalled on the renderer
	 * whenever a lipstick, hair or tooth tool is cancelled.
	 */
	BeautyFilter beautyFilter;
	/**
	 * Created on the first lipstick or hair entry and reused after that, only recolored.
	 */
	BrushEffect brushFilter;
	/**
	 * Created on the first tooth whitening entry and reused after that.
	 */
	EraserFilter eraserFilter;
	private StickerPhotoView stickerView;
	private View alphaControlLayout;
	private SeekBar alphaSeekBar;
	private View stickerEraserLayout;
	private View eraserOpLayout;
	private View undoView;
	private View recoverView;
	private EraserSeekBar eraserSizeSeekBar;
	private View eraserModeLayout;
	private View hardEraserView;
	private View softEraserView;
	private ViewPager stickerPager;
	private StickerPagerAdapter stickerAdapter;
	/**
	 * Handed to the sticker pager adapter; updateViewFactory refills this same instance in place
	 * rather than assigning a new list, then notifies that adapter.
	 */
	private List<StickerCategory> stickerGroups = new ArrayList<>();
	private List<LanguageGridCell> marketBeans = new ArrayList<>();
	HairGuideDialog guideDialog;
	/**
	 * Launch source from the "from" extra, -1 when absent; 10, 11 and 12 change what happens after
	 * a save or after a gallery pick.
	 */
	private int fromSource;
	private View eraserButton;
	private View alphaButton;
	BasePanel eyeBottomView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_face_beauty);

		fromSource = getIntent().getIntExtra("from", -1);

		sizePanel = findViewById(R.id.fragment_beauty_size);
		paintView = findViewById(R.id.paint_view);
		paintView.setOnClickListener(this);
		colorEraserView = findViewById(R.id.color_eraser_view);
		colorEraserView.setOnClickListener(this);
		paintView.setSelected(true);

		doneView = findViewById(R.id.done_view);
		doneView.setOnClickListener(this);

		loadingDialog = new LoadingDialog(this);

		brushSizeSeekBar = (EraserSeekBar) findViewById(R.id.seekbar);
		// Brush size for lipstick and hair: the position is scaled to 0..3 of the bar's max, so
		// with a max of 100, position 50 gives a brush scale of 1.5. Nothing happens until the
		// first color tool creates brushFilter.
		brushSizeSeekBar.setOnSeekPositionListener(new EraserSeekBar.OnSeekPositionListener() {
			@Override
			public void onSeek(int position) {
				if (brushFilter != null) {
					brushFilter.setkBrushScale(position / (float) brushSizeSeekBar.getMax() * 3.0F);
				}
			}
		});

		editTypeText = (TextView) findViewById(R.id.edit_type_text);
		bottomViewContainer = (FrameLayout) findViewById(R.id.bottom_view_container);

		// The main panel must exist before showBottomView, which compares against mainBottomView
		// to decide the done button's selected state.
		initMainBottomView();
		showBottomView(mainBottomView);

		imageUri = getIntent().getData();

		findViewById(R.id.reset_view).setOnClickListener(this);

		glSurfaceView = (GLSurfaceView) findViewById(R.id.glsurfaceview);
		beautyRenderer = new ImageRenderer(this, glSurfaceView);

		// Runs reset(false) on the UI thread whenever the renderer reports a result, closing the
		// active tool without cancel analytics; this is how modes 1 to 6 leave their panel after
		// done().
		beautyRenderer.setOnGetResultBitmap(new ImageRenderer.OnResultBitmapListener() {
			@Override
			public void onGetResultBitmap(final Bitmap resultBitmap) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reset(false);
					}
				});
			}
		});

		beautyFilter = new BeautyFilter();
		boolean needChoosePhoto = false;
		// With a URI, the default BeautyFilter is installed before loading; a failed load or a
		// missing URI leaves the choose-photo layout visible so another image can be picked.
		if (imageUri != null) {
			beautyRenderer.setBeautyFunction(beautyFilter);
			if (!beautyRenderer.setBitmapUri(imageUri)) {
				needChoosePhoto = true;
			}
			if (needChoosePhoto) {
				ToastUtils.show("图片设置失败", Toast.LENGTH_SHORT);
			}
			beautyRenderer.requestRender();
		} else {
			needChoosePhoto = true;
		}
		choosePhotoLayout = (LinearLayout) findViewById(R.id.layout_choose_photo);
		choosePhotoLayout.setOnClickListener(this);
		if (needChoosePhoto) {
			choosePhotoLayout.setVisibility(View.VISIBLE);
		}
		// The blockers cover the tool bar until an image URI is set; their clicks only show a
		// toast.
		setFootBlockersVisible(imageUri == null);

		// Order matters: initEyeColorView creates stickerView and the undo/recover views, and
		// initEyeBottomView creates the opacity and eraser controls; changedAlphaLayout and
		// onClick read fields from both.
		initEyeColorView();
		initEyeBottomView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case galleryRequestCode:
			if (resultCode == RESULT_OK) {
				// data is read only when resultCode is RESULT_OK; the pick reinstalls BeautyFilter
				// and repeats the load steps from onCreate, hiding the chooser on success.
				imageUri = data.getData();
				beautyRenderer.setBeautyFunction(beautyFilter);
				boolean needChoosePhoto = false;
				if (!beautyRenderer.setBitmapUri(imageUri)) {
					needChoosePhoto = true;
				}
				if (needChoosePhoto) {
					ToastUtils.show("图片设置失败", Toast.LENGTH_SHORT);
				}
				if (choosePhotoLayout != null) {
					if (needChoosePhoto) {
						choosePhotoLayout.setVisibility(View.VISIBLE);
					} else {
						choosePhotoLayout.setVisibility(View.GONE);
						beautyRenderer.requestRender();
					}
				}
				setFootBlockersVisible(imageUri == null);
				// 11: opened for hair color, 12: opened for lipstick
				if (fromSource != -1 && fromSource == 11) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mainBottomView.findViewById(R.id.btn_hair).performClick();
						}
					}, 700L);
				} else if (fromSource != -1 && fromSource == 12) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mainBottomView.findViewById(R.id.btn_lip).performClick();
						}
					}, 700L);
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		// Tool buttons follow one pattern: set the title text, clear any eye-color stickers with
		// cancelEyeColor, show their panel, and set currentMode last.
		switch (view.getId()) {
		case R.id.layout_choose_photo:
			Intent intent = new Intent(FaceBeautyActivity.this, GalleryMain2Activity.class);
			intent.putExtra("gallery_from", getClass().getSimpleName());
			startActivityForResult(intent, galleryRequestCode);
			break;
		case R.id.done_view:
			done();
			break;
		case R.id.reset_view:
			reset(true);
			break;
		case R.id.btn_one_key_beauty:
			editTypeText.setText(getString(R.string.retouch_text));
			cancelEyeColor();
			// The level panel is created on first use and reused afterwards.
			if (levelBottomView == null) {
				initLevelBeautyView();
			}
			showBottomView(levelBottomView);
			currentMode = 1;
			break;
		case R.id.beauty_level_mind:
			// The three buttons map to beauty levels 1, 3 and 5; level 0 is used only by reset()
			// to clear the level.
			setBeautyLevel(view, 1);
			break;
		case R.id.beauty_level_natural:
			setBeautyLevel(view, 3);
			break;
		case R.id.beauty_level_perfect:
			setBeautyLevel(view, 5);
			break;
		case R.id.btn_lip:
			editTypeText.setText(getString(R.string.lipstick_text));
			cancelEyeColor();
			// Lipstick and hair share one color panel and one BrushEffect; switchBlendColor loads
			// the preset list and starts with its first color, and the simulated paint click
			// returns the brush to paint mode.
			sizePanel.setVisibility(View.VISIBLE);
			switchBlendColor(ColorPresets.LipstickColor.values());
			paintView.callOnClick();
			currentMode = 2;
			break;
		case R.id.btn_hair:
			editTypeText.setText(getString(R.string.hair_text));
			// The guide keeps appearing on each hair entry until the user closes it or presses
			// back inside it, both of which store hair_guide_show.
			if (!PreferenceUtils.getLocalVarShared(this).getBoolean("hair_guide_show", false)) {
				showHairGuide();
			}
			cancelEyeColor();
			sizePanel.setVisibility(View.VISIBLE);
			switchBlendColor(ColorPresets.HairColor.values());
			paintView.callOnClick();
			currentMode = 3;
			break;
		case R.id.btn_tooth_whitening:
			editTypeText.setText(getString(R.string.tooth_whiten));
			cancelEyeColor();
			if (toothBottomView == null) {
				initWTBottomView();
			}
			showBottomView(toothBottomView);
			// Tooth whitening uses its own EraserFilter, created once and set back to paint mode
			// on every entry.
			toothBottomView.setPaintSelected();
			if (eraserFilter == null) {
				eraserFilter = new EraserFilter();
			}
			eraserFilter.setEraser(false);
			beautyRenderer.setBeautyFunction(eraserFilter);
			beautyRenderer.requestRender();
			currentMode = 6;
			break;
		case R.id.btn_whitening:
			editTypeText.setText(getString(R.string.whitenimg_text));
			cancelEyeColor();
			// Whitening and dermabrasion share the seekbar panel; its listener picks which
			// parameter to write from currentMode when a drag stops.
			showSeekBarView();
			currentMode = 4;
			break;
		case R.id.btn_dermabrasion:
			editTypeText.setText(getString(R.string.smooth_text));
			cancelEyeColor();
			showSeekBarView();
			currentMode = 5;
			break;
		case R.id.btn_eye:
			editTypeText.setText(getString(R.string.eyecolor_text));
			// Eye color shows a StickerPhotoView over the render with the renderer's current
			// source bitmap as background; changedAlphaLayout(1) opens the sticker pager, set to
			// its first page.
			stickerView.setBackgroundImageBitmap(beautyRenderer.getSrcBitmap());
			stickerView.setVisibility(View.VISIBLE);
			doneView.setSelected(true);
			changedAlphaLayout(1);
			stickerPager.setCurrentItem(0);
			currentMode = 7;
			break;

		// Paint and eraser toggle the BrushEffect between adding and removing color; brushFilter
		// stays null until a color tool has run.
		case R.id.paint_view:
			paintView.setSelected(true);
			colorEraserView.setSelected(false);
			if (brushFilter != null) {
				brushFilter.setEraser(false);
			}
			break;
		case R.id.color_eraser_view:
			colorEraserView.setSelected(true);
			paintView.setSelected(false);
			if (brushFilter != null) {
				brushFilter.setEraser(true);
			}
			break;
		case R.id.eraser_view: {
			// These two buttons switch sticker editing between erasing (layout 3) and opacity
			// (layout 2).
			selectEraser();
			changedAlphaLayout(3);
			break;
		}
		case R.id.alpha_view: {
			selectAlpha();
			changedAlphaLayout(2);
			break;
		}
		case R.id.btn_undo: {
			// Undo and recover step through the sticker eraser history, then refresh which of the
			// two buttons is enabled.
			stickerView.undoEraser();
			updateUndoAndRecoverEnable();
			break;
		}
		case R.id.btn_recover: {
			stickerView.recoverEraser();
			updateUndoAndRecoverEnable();
			break;
		}
		case R.id.whiten_paint_view:
			// These buttons live only in the tooth panel, which is shown after eraserFilter has
			// been created, so eraserFilter is set whenever they can be clicked.
			toothBottomView.setPaintSelected();
			eraserFilter.setEraser(false);
			break;
		case R.id.whiten_eraser_view:
			toothBottomView.setEraserSelected();
			eraserFilter.setEraser(true);
			break;
		case R.id.foot_blocker:
		case R.id.foot_blocker1:
			ToastUtils.show(this, getString(R.string.please_select_picture), Toast.LENGTH_SHORT);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Leaves directly unless done() has run at least once; then the exit dialog offers to save
		// first.
		if (hasEdited) {
			showExitDialog();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses the loading dialog so it is not left attached to a destroyed activity.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sticker groups and their title cells are rebuilt on every resume, including the first
		// one after onCreate.
		updateViewFactory();
	}

	private AlertDialogHelper exitDialog;

	/**
	 * Built once and reused; the negative button discards edits and finishes, and the positive one
	 * saves through saveAndJumpToResult.
	 */
	protected void showExitDialog() {
		if (exitDialog == null) {
			exitDialog = new AlertDialogHelper.DialogBuilder().setContext(this)
					.setTitle(getString(R.string.tips))
					.setMessage(getString(R.string.sure_to_change))
					.setListener(new AlertDialogHelper.ConfirmDialogListener() {
						@Override
						public void negativeEvent() {
							exitDialog.dismiss();
							finish();
						}

						@Override
						public void positiveEvent() {
							exitDialog.dismiss();
							saveAndJumpToResult();
						}
					}).isShowNegativeBtn(true).isShowAd(true).build();
		}
		exitDialog.show();
	}

	/**
	 * Saves the renderer's current source bitmap as PNG on BackgroundExecutor, then on the UI
	 * thread waits 1.5 s before dismissing the loading dialog. A null URI only shows an error
	 * toast and keeps the editor open; otherwise the activity finishes, either with the URI as its
	 * result or after starting MediaPreviewActivity.
	 */
	protected void saveAndJumpToResult() {
		loadingDialog.setLoadingText(getString(R.string.dialog_saving));
		loadingDialog.show();
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread; the URI is kept in a final local so the UI-thread
				// callbacks can read it.
				final Uri savedUri = PictureSaver.savePNGResult(FaceBeautyActivity.this, beautyRenderer.getSrcBitmap());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								loadingDialog.dismiss();
								if (savedUri == null) {
									Toast.makeText(FaceBeautyActivity.this, R.string.oops, Toast.LENGTH_SHORT).show();
									return;
								}
								// 10: opened by a caller that expects the saved image back
								if (fromSource != -1 && fromSource == 10) {
									Intent data = new Intent();
									data.setData(savedUri);
									setResult(RESULT_OK, data);
									finish();
								} else {
									Intent intent = new Intent(FaceBeautyActivity.this, MediaPreviewActivity.class);
									intent.putExtra("image_uri", savedUri);
									intent.putExtra("from", "_from_beauty");
									intent.putExtra("start_type", MediaPreviewActivity.ResultMode.SaveResult);
									Toast.makeText(FaceBeautyActivity.this, R.string.result_saved_txt, Toast.LENGTH_SHORT).show();
									startActivity(intent);
									finish();
								}
							}
						}, 1500);
					}
				});
			}
		});
	}

	/**
	 * Commits the current tool. Mode 0 saves the image; modes 1 to 6 log analytics and request an
	 * off-screen render, leaving the panel switch to the renderer's result callback; mode 7 is
	 * handled here directly. Mode 5 logs no event.
	 */
	protected void done() {
		hasEdited = true;
		HashMap<String, String> data = new HashMap<>();
		switch (currentMode) {
		case 0:
			AnalyticsUtils.logEvent(this, "编辑-美颜-保存");
			saveAndJumpToResult();
			break;
		case 1:
			data.clear();
			data.put("beauty_type", "save");
			AnalyticsUtils.logEvent(this, "编辑-美颜-自动", data);
			beautyRenderer.renderOffScreen();
			break;
		case 2:
			data.clear();
			data.put("beauty_type", "save");
			AnalyticsUtils.logEvent(this, "编辑-美颜-口红", data);
			beautyRenderer.renderOffScreen();
			break;
		case 3:
			data.clear();
			data.put("beauty_type", "save");
			AnalyticsUtils.logEvent(this, "编辑-美颜-发色", data);
			beautyRenderer.renderOffScreen();
			break;
		case 4:
			data.clear();
			data.put("beauty_type", "save");
			AnalyticsUtils.logEvent(this, "编辑-美颜-美白", data);
			beautyRenderer.renderOffScreen();
			break;
		case 5:
			beautyRenderer.renderOffScreen();
			break;
		case 6:
			data.clear();
			data.put("beauty_type", "save");
			AnalyticsUtils.logEvent(this, "编辑-美颜-美白牙齿", data);
			beautyRenderer.renderOffScreen();
			break;
		case 7:
			// Inside opacity or eraser editing, done only saves that sticker operation and returns
			// to the main panel while staying in mode 7; otherwise stickers are baked into the
			// image, or with none the tool simply closes.
			if (stickerView.isInOtherSetting()) {
				stickerView.saveOperate();
				showBottomView(mainBottomView);
				doneView.setSelected(true);
				eraserOpLayout.setVisibility(View.INVISIBLE);
				eraserModeLayout.setVisibility(View.GONE);
			} else {
				editTypeText.setText(getString(R.string.retouch_text));
				if (stickerView.getStickerCount() > 0) {
					saveEyeColor();
				} else {
					changedAlphaLayout(4);
					stickerView.setVisibility(View.GONE);
					showBottomView(mainBottomView);
					currentMode = 0;
				}
				data.clear();
				data.put("beauty_type", "save");
				AnalyticsUtils.logEvent(this, "编辑-美颜-美瞳", data);
			}
			break;
		}
	}

	/**
	 * logCancel is true from the reset button, where cancel analytics are logged, and false after
	 * a finished render. In mode 0 reset acts like back.
	 */
	protected void reset(boolean logCancel) {
		HashMap<String, String> data = new HashMap<>();
		// Each case undoes its tool's live effect, restores the main panel and title, and sets
		// mode 0; the exception is mode 7 during opacity or eraser editing, which cancels that
		// operation and stays in mode 7.
		switch (currentMode) {
		case 0:
			if (logCancel) {
				AnalyticsUtils.logEvent(this, "编辑-美颜-取消");
				data.clear();
				if (AnalyticsUtils.isFirstLaunch(FaceBeautyActivity.this)) {
					data.put("user_exit_firstLaunch", "exitWithActions:1");
				}
				data.put("user_exit", "exitWithActions:1");
				AnalyticsUtils.logEvent(this, "v2_Beauty", data);
				data.clear();
				data.put("used_edit", "BeautyView");
				AnalyticsUtils.logEvent(this, "v2_Beauty", data);
			}
			// Reset in mode 0 goes through onBackPressed, so edits committed earlier bring up the
			// exit dialog.
			onBackPressed();
			break;
		case 1:
			if (logCancel) {
				data.clear();
				data.put("beauty_type", "cancel");
				AnalyticsUtils.logEvent(this, "编辑-美颜-自动", data);
			}
			// Level 0 with a null view deselects all level buttons and clears the level on the
			// filter.
			setBeautyLevel(null, 0);
			editTypeText.setText(getString(R.string.retouch_text));
			showBottomView(mainBottomView);
			currentMode = 0;
			break;
		case 2:
			if (logCancel) {
				data.clear();
				data.put("beauty_type", "cancel");
				AnalyticsUtils.logEvent(this, "编辑-美颜-口红", data);
			}
			sizePanel.setVisibility(View.GONE);
			editTypeText.setText(getString(R.string.retouch_text));
			showBottomView(mainBottomView);
			// Reselects the first color and reinstalls BeautyFilter, so the BrushEffect is no
			// longer the renderer's function.
			colorSelectView.setSelectIndex(0);
			beautyRenderer.setBeautyFunction(beautyFilter);
			beautyRenderer.requestRender();
			currentMode = 0;
			break;
		case 3:
			if (logCancel) {
				data.clear();
				data.put("beauty_type", "cancel");
				AnalyticsUtils.logEvent(this, "编辑-美颜-发色", data);
			}
			sizePanel.setVisibility(View.GONE);
			editTypeText.setText(getString(R.string.retouch_text));
			showBottomView(mainBottomView);
			colorSelectView.setSelectIndex(0);
			beautyRenderer.setBeautyFunction(beautyFilter);
			beautyRenderer.requestRender();
			currentMode = 0;
			break;
		case 4:
			if (logCancel) {
				data.clear();
				data.put("beauty_type", "cancel");
				AnalyticsUtils.logEvent(this, "编辑-美颜-美白", data);
			}
			// {1, 1, 0, 0} matches seekbar progress 0: 1 - 0/150 and 1 - 0/270 both give 1.0 for
			// indices 0 and 1.
			beautyFilter.setBeautyParam(new float[]{1.0f, 1.0f, 0.0f, 0.0f});
			beautyRenderer.requestRender();
			editTypeText.setText(getString(R.string.retouch_text));
			showBottomView(mainBottomView);
			currentMode = 0;
			break;
		case 5:
			beautyFilter.setBeautyParam(new float[]{1.0f, 1.0f, 0.0f, 0.0f});
			beautyRenderer.requestRender();
			editTypeText.setText(getString(R.string.retouch_text));
			showBottomView(mainBottomView);
			currentMode = 0;
			break;
		case 6:
			editTypeText.setText(getString(R.string.retouch_text));
			showBottomView(mainBottomView);
			beautyRenderer.setBeautyFunction(beautyFilter);
			beautyRenderer.requestRender();
			currentMode = 0;
			break;
		case 7:
			// Hides every eye-color control before either branch runs.
			changedAlphaLayout(4);
			if (stickerView.isInOtherSetting()) {
				stickerView.cancelOperate();
				showBottomView(mainBottomView);
				doneView.setSelected(true);
			} else {
				stickerView.removeAllStickers();
				stickerView.setVisibility(View.GONE);
				if (logCancel) {
					data.clear();
					data.put("beauty_type", "cancel");
					AnalyticsUtils.logEvent(this, "编辑-美颜-美瞳", data);
				}
				editTypeText.setText(getString(R.string.retouch_text));
				showBottomView(mainBottomView);
				beautyRenderer.requestRender();
				currentMode = 0;
			}
			break;
		}
	}

	/**
	 * A null view deselects every level button; otherwise only the tapped one is selected.
	 * levelBottomView must already exist, which holds because mode 1 builds it on entry.
	 */
	protected void setBeautyLevel(View view, int level) {
		if (view == null) {
			levelBottomView.unselectedAll();
		} else {
			levelBottomView.setViewSelected(view);
		}
		beautyFilter.setBeautyLevel(level);
		beautyRenderer.requestRender();
	}

	/**
	 * Click listeners are attached only when the blockers are shown; hiding them leaves earlier
	 * listeners in place.
	 */
	private void setFootBlockersVisible(boolean show) {
		if (show) {
			findViewById(R.id.foot_blocker).setVisibility(View.VISIBLE);
			findViewById(R.id.foot_blocker1).setVisibility(View.VISIBLE);
			findViewById(R.id.foot_blocker).setOnClickListener(this);
			findViewById(R.id.foot_blocker1).setOnClickListener(this);
		} else {
			findViewById(R.id.foot_blocker).setVisibility(View.GONE);
			findViewById(R.id.foot_blocker1).setVisibility(View.GONE);
		}
	}

	/**
	 * Every main-menu button routes to onClick, where its id selects the tool.
	 */
	protected void initMainBottomView() {
		mainBottomView = new BasePanel(this, R.layout.layout_beauty_bottom);
		mainBottomView.findViewById(R.id.btn_one_key_beauty).setOnClickListener(this);
		mainBottomView.findViewById(R.id.btn_dermabrasion).setOnClickListener(this);
		mainBottomView.findViewById(R.id.btn_whitening).setOnClickListener(this);
		mainBottomView.findViewById(R.id.btn_lip).setOnClickListener(this);
		mainBottomView.findViewById(R.id.btn_hair).setOnClickListener(this);
		mainBottomView.findViewById(R.id.btn_tooth_whitening).setOnClickListener(this);
		mainBottomView.findViewById(R.id.btn_eye).setOnClickListener(this);
	}

	protected void initLevelBeautyView() {
		levelBottomView = new BeautyLevelPanel(this, R.layout.layout_level_beauty_bottom_view);
		levelBottomView.findViewById(R.id.beauty_level_mind).setOnClickListener(this);
		levelBottomView.findViewById(R.id.beauty_level_natural).setOnClickListener(this);
		levelBottomView.findViewById(R.id.beauty_level_perfect).setOnClickListener(this);
	}

	/**
	 * values must be non-empty, since its first color seeds the brush. BrushEffect is created once
	 * and only recolored on later calls, then installed on the renderer.
	 */
	protected void switchBlendColor(ColorOption[] values) {
		if (colorSelectView == null) {
			initColorSelectView();
		}
		showBottomView(colorSelectView);
		colorSelectView.setBlendColors(values);
		colorSelectView.notifyDataSetChanged();
		if (brushFilter == null) {
			brushFilter = new BrushEffect(values[0].getColor());
		} else {
			brushFilter.setBrushColor(values[0].getColor());
		}
		beautyRenderer.setBeautyFunction(brushFilter);
		beautyRenderer.requestRender();
	}

	protected void initColorSelectView() {
		colorSelectView = new BlendColorPanel(this, R.layout.fragment_color_blend);
		colorSelectView.setOnItemClickListener(new ItemClickListener<ColorOption>() {
			@Override
			public void onItemCLickListener(ColorOption item, int position) {
				colorSelectView.setSelectIndex(position);
				colorSelectView.notifyDataSetChanged();
				// A color tap updates the brush only while BrushEffect is the renderer's active
				// function; otherwise only the highlighted item changes.
				if (brushFilter != null && beautyRenderer.getBeautyFunction() == brushFilter) {
					brushFilter.setBrushColor(item.getColor());
					brushFilter.setRefreshMode(1);
					beautyRenderer.requestRender();
				}
			}
		});
	}

	/**
	 * The done button shows as selected for every panel except the main one; the container holds
	 * one panel at a time.
	 */
	protected void showBottomView(BasePanel bottomView) {
		doneView.setSelected(bottomView != mainBottomView);
		bottomViewContainer.removeAllViews();
		bottomViewContainer.addView(bottomView.getView());
	}

	/**
	 * The seekbar panel and its listener are created once; the bar is set back to 0 on each entry
	 * so both tools start from the neutral value 1.0.
	 */
	protected void showSeekBarView() {
		if (seekBarBottomView == null) {
			seekBarBottomView = new BasePanel(this, R.layout.layout_bottom_seekbar);
			whiteSeekBar = (BubbleSeekBar) seekBarBottomView.findViewById(R.id.fragment_beauty_white_seekbar);
			whiteSeekBar.setOnBubbleSeekBarChangeListener(new BubbleSeekBar.OnBubbleProgressListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					try {
						// Whitening writes fWhite and dermabrasion fSmooth, only when the drag
						// stops. For example, progress 54 gives 1 - 54/270 = 0.8.
						float fSmooth = 1.0f - seekBar.getProgress() / 150.0f;
						float fWhite = 1.0f - seekBar.getProgress() / 270.0f;
						float fTone = seekBar.getProgress() / 250.0f;
						float fBright = seekBar.getProgress() / 285.0f;
						// Index 0 is written in dermabrasion (mode 5), index 1 otherwise; for
						// example, progress 75 in mode 5 gives 1 - 75/150 = 0.5.
						beautyFilter.getBeautyParam()[currentMode == 5 ? 0 : 1] = currentMode == 5 ? fSmooth : fWhite;
						beautyRenderer.requestRender();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			});
		}
		whiteSeekBar.setProgress(0);
		showBottomView(seekBarBottomView);
	}

	/**
	 * The tooth panel's size bar scales to 0..2 of its max, so with a max of 100, progress 25
	 * gives a brush scale of 0.5.
	 */
	protected void initWTBottomView() {
		toothBottomView = new WhitenPanel(this, R.layout.layout_whiten_tooth);
		toothBottomView.findViewById(R.id.whiten_paint_view).setOnClickListener(this);
		toothBottomView.findViewById(R.id.whiten_eraser_view).setOnClickListener(this);
		final EraserSeekBar seekBar = (EraserSeekBar) toothBottomView.findViewById(R.id.tw_seekbar);
		seekBar.setOnSeekPositionListener(new EraserSeekBar.OnSeekPositionListener() {
			@Override
			public void onSeek(int progress) {
				if (eraserFilter != null) {
					eraserFilter.setkBrushScale(progress / (float) seekBar.getMax() * 2.0F);
				}
			}
		});
	}

	/**
	 * Wires the sticker overlay used by mode 7. Hard and soft eraser buttons toggle blur on the
	 * sticker eraser, with hard selected at start. Sticker events drive the bottom panel: entering
	 * a sticker's settings opens the eye panel in opacity mode, eraser strokes refresh
	 * undo/recover, and taps on or outside the photo hide the pager.
	 */
	protected void initEyeColorView() {
		eraserModeLayout = findViewById(R.id.eraser_soft_hard_ly);
		hardEraserView = findViewById(R.id.btn_hard_eraser);
		softEraserView = findViewById(R.id.btn_soft_eraser);
		hardEraserView.setSelected(true);
		hardEraserView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hardEraserView.setSelected(true);
				softEraserView.setSelected(false);
				stickerView.setBlur(false);
			}
		});
		softEraserView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				softEraserView.setSelected(true);
				hardEraserView.setSelected(false);
				stickerView.setBlur(true);
			}
		});
		stickerView = (StickerPhotoView) findViewById(R.id.sticker_photo_view);
		eraserOpLayout = findViewById(R.id.eraser_op_rl);
		undoView = findViewById(R.id.btn_undo);
		undoView.setOnClickListener(this);
		recoverView = findViewById(R.id.btn_recover);
		recoverView.setOnClickListener(this);
		stickerView.setStickerIcons(this, StickerIcons.StickerIcon.values());
		stickerView.setBackgroundColor(Color.TRANSPARENT);
		stickerView.setStickerViewLocked(false);
		stickerView.setStickerViewConstrained(false);
		// When focus moves to another bitmap sticker during settings, the opacity bar follows it;
		// the bar is inverted, so alpha 200 shows as progress 55.
		stickerView.registerOnFocusListener(new StickerPhotoView.BiConsumer<Sticker, Sticker>() {
			@Override
			public void consume(Sticker oldSticker, Sticker newSticker) {
				if (stickerView.isInOtherSetting()) {
					if (newSticker != null && newSticker instanceof BitmapSticker) {
						alphaSeekBar.setProgress(255 - ((BitmapSticker) newSticker).getAlpha());
					}
				}
			}
		});
		stickerView.registerStickerListener(StickerPhotoView.StickerEvent.OnEraserEnd, new StickerPhotoView.Consumer<Sticker>() {
			@Override
			public void consume(Sticker t) {
				updateUndoAndRecoverEnable();
			}
		});
		StickerPhotoView.Consumer<Sticker> onStickerConsumer = new StickerPhotoView.Consumer<Sticker>() {
			@Override
			public void consume(Sticker t) {
				showSetting(2);
				if (eyeBottomView == null) {
					initEyeBottomView();
				}
				showBottomView(eyeBottomView);
				updateUndoAndRecoverEnable();
			}
		};
		stickerView.registerStickerListener(StickerPhotoView.StickerEvent.OtherSetting, onStickerConsumer);
		// The first background comes from the launch URI; btn_eye later replaces it with the
		// renderer's current source bitmap.
		stickerView.setBackgroundImageBitmap(BitmapLoader.getLocalBitmap(this, imageUri));
		stickerView.registerOnPhotoTapListener(new StickerPhotoView.BiConsumer<Float, Float>() {
			@Override
			public void consume(Float t, Float u) {
				changedAlphaLayout(0);
			}
		});
		stickerView.registerOnOutsidePhotoTapListener(new Runnable() {
			@Override
			public void run() {
				changedAlphaLayout(0);
			}
		});
		// assets must be set here before any sticker loading, which happens in updateViewFactory
		// from onResume.
		assets = getAssets();
		cateItems = new ArrayList<>();
		stickerPager = (ViewPager) findViewById(R.id.sticker_view_pager);
		stickerPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			int currentPage;

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				currentPage = position;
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
		stickerAdapter = new StickerPagerAdapter(this, stickerIds, stickerGroups, marketBeans);
		stickerAdapter.setOnStickerItemClickedListener(stickerItemListener);
		stickerPager.setAdapter(stickerAdapter);
	}

	/**
	 * Launch helper; a null uri starts the editor with the choose-photo layout shown.
	 */
	public static void start(Context context, Uri uri) {
		Intent intent = new Intent(context, FaceBeautyActivity.class);
		if (uri != null) {
			intent.setData(uri);
		}
		context.startActivity(intent);
	}

	/**
	 * Discards eye-color work: cancels an open opacity or eraser operation, removes all stickers
	 * and hides the overlay. Tool buttons call it so stickers do not remain under another tool.
	 */
	public void cancelEyeColor() {
		changedAlphaLayout(4);
		if (stickerView.isInOtherSetting()) {
			stickerView.cancelOperate();
		}
		stickerView.removeAllStickers();
		stickerView.setVisibility(View.GONE);
		doneView.setSelected(false);
	}

	/**
	 * Enters per-sticker settings: marks opacity as the selected sub-tool, flags the view as in
	 * settings, and syncs the opacity bar to the current bitmap sticker before applying the layout
	 * mode (2 from the sticker event).
	 */
	protected void showSetting(int mode) {
		BitmapSticker sticker;
		selectAlpha();
		stickerView.setInOtherSetting(true);
		Sticker curSticker = stickerView.getCurrentSticker();
		if (stickerView.isInOtherSetting() && curSticker != null) {
			if (curSticker instanceof BitmapSticker) {
				sticker = (BitmapSticker) curSticker;
				alphaSeekBar.setProgress(255 - sticker.getAlpha());
			}
		}
		changedAlphaLayout(mode);
	}

	/**
	 * Layout modes: 0 is a tap on or outside the photo and hides controls only when not in
	 * settings; 1 shows the sticker picker; 2 opacity controls; 3 eraser controls with
	 * undo/recover; 4 hides everything. It uses views from both init methods.
	 */
	public void changedAlphaLayout(int mode) {
		switch (mode) {
		case 0:
			if (!stickerView.isInOtherSetting()) {
				if (stickerView != null) {
					stickerView.cancelHandlingStickerFocus();
				}
				alphaControlLayout.setVisibility(View.GONE);
				stickerPager.setVisibility(View.GONE);
				break;
			}
			break;
		case 1:
			if (stickerView != null) {
				stickerView.cancelHandlingStickerFocus();
			}
			alphaControlLayout.setVisibility(View.GONE);
			stickerPager.setVisibility(View.VISIBLE);
			break;
		case 2:
			stickerView.setEraser(false);
			alphaControlLayout.setVisibility(View.VISIBLE);
			stickerPager.setVisibility(View.GONE);
			stickerEraserLayout.setVisibility(View.VISIBLE);
			eraserOpLayout.setVisibility(View.GONE);
			eraserModeLayout.setVisibility(View.GONE);
			eraserSizeSeekBar.setVisibility(View.INVISIBLE);
			break;
		case 3:
			updateUndoAndRecoverEnable();
			eraserModeLayout.setVisibility(View.VISIBLE);
			stickerView.setEraser(true);
			stickerPager.setVisibility(View.GONE);
			alphaControlLayout.setVisibility(View.INVISIBLE);
			stickerEraserLayout.setVisibility(View.VISIBLE);
			eraserOpLayout.setVisibility(View.VISIBLE);
			eraserSizeSeekBar.setVisibility(View.VISIBLE);
			break;
		case 4:
			eraserModeLayout.setVisibility(View.GONE);
			stickerEraserLayout.setVisibility(View.GONE);
			eraserOpLayout.setVisibility(View.GONE);
			eraserSizeSeekBar.setVisibility(View.INVISIBLE);
			alphaControlLayout.setVisibility(View.GONE);
			stickerPager.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * The pager is hidden only when the sticker was actually added, so a failed load leaves the
	 * picker open.
	 */
	private StickerGroupPagerAdapter.OnStickerItemClickListener stickerItemListener = new StickerGroupPagerAdapter.OnStickerItemClickListener() {
		@Override
		public void onClick(int stickerPosition, StickerBean stickerBean) {
			if (tryAddSticker(stickerPosition, stickerBean)) {
				stickerPager.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Returns false when the drawable cannot be built or any step throws; the caller keeps the
	 * pager open in that case.
	 */
	private boolean tryAddSticker(int stickerPosition, StickerBean stickerBean) {
		boolean added = false;
		try {
			Logger.d("devlog", "StickerOnclick::::" + stickerBean.toString());
			if (stickerBean != null) {
				// 16: sticker from assets, 17: sticker from a file path
				if (16 == stickerBean.getSrcType()) {
					InputStream inputStream = assets.open(stickerBean.getPath());
					Drawable d = InputStream2Drawable(inputStream);
					if (d == null) {
						return added;
					}
					stickerView.addSticker(new BitmapSticker(d, stickerBean.getPath()));
					inputStream.close();
				} else if (17 == stickerBean.getSrcType()) {
					Drawable d = Drawable.createFromPath(stickerBean.getPath());
					if (d == null) {
						return added;
					}
					stickerView.addSticker(new BitmapSticker(d, stickerBean.getPath()));
				}
				added = true;
			}
		} catch (Exception e) {
			added = false;
		}
		return added;
	}

	/**
	 * The preference flag is written both by the dialog's cancel button and by back inside the
	 * dialog; the key listener returns false so back still gets its default handling.
	 */
	private void showHairGuide() {
		guideDialog = new HairGuideDialog.Builder(this)
				.setListener(new HairGuideDialog.HairGuideListener() {
					@Override
					public void cancelClicked() {
						guideDialog.dismiss();
						PreferenceUtils.getLocalVarShared(FaceBeautyActivity.this).edit().putBoolean("hair_guide_show", true).apply();
					}
				}).build();
		guideDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					PreferenceUtils.getLocalVarShared(FaceBeautyActivity.this).edit().putBoolean("hair_guide_show", true).apply();
				}
				return false;
			}
		});
		guideDialog.show();
	}

	/**
	 * Only the button states change here; changedAlphaLayout switches the sticker view into eraser
	 * or opacity mode.
	 */
	public void selectEraser() {
		eraserButton.setSelected(true);
		alphaButton.setSelected(false);
	}

	public void selectAlpha() {
		eraserButton.setSelected(false);
		alphaButton.setSelected(true);
	}

	/**
	 * Decodes the stream with BitmapFactory and wraps the bitmap in a BitmapDrawable for
	 * BitmapSticker.
	 */
	public Drawable InputStream2Drawable(InputStream inputStream) {
		return bitmap2Drawable(InputStream2Bitmap(inputStream));
	}

	public Drawable bitmap2Drawable(Bitmap result) {
		return new BitmapDrawable(result);
	}

	public Bitmap InputStream2Bitmap(InputStream inputStream) {
		return BitmapFactory.decodeStream(inputStream);
	}

	/**
	 * Flattens the stickers onto the photo asynchronously, then uses the result as both the
	 * renderer's new source and the overlay background; view changes and the return to mode 0 run
	 * through runOnUiThread.
	 */
	public void saveEyeColor() {
		List<Sticker> stickers = stickerView.getStickers();
		stickerView.asyncCreateBitmapWithInitialScale(new StickerPhotoView.Consumer<Bitmap>() {
			@Override
			public void consume(final Bitmap bitmap) {
				beautyRenderer.setSrcBitmap(bitmap);
				stickerView.setBackgroundImageBitmap(bitmap);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stickerView.removeAllStickers();
						stickerView.setVisibility(View.GONE);
						beautyRenderer.requestRender();
						currentMode = 0;
						showBottomView(mainBottomView);
					}
				});
			}
		});
	}

	private AssetManager assets;

	/**
	 * The asset folder name comes from the string's English text and the category title from the
	 * current locale, which keeps the folder the same under every locale. Each file becomes a
	 * StickerBean with path folder/file and source type 16; for folder D and file f.png the path
	 * is D/f.png. If listing returns null or throws, no category is added.
	 */
	private void loadStickerGroup(int typeId) {
		String dir = AnalyticsUtils.getLocalizedResources(this, new Locale("en")).getString(typeId);
		String cataName = getString(typeId);
		StickerCategory category = new StickerCategory(cataName);
		category.setSrcType(16);
		try {
			String[] stickerNames = assets.list(dir);
			if (stickerNames != null) {
				List<StickerBean> list = new ArrayList<>();
				for (String stickerName : stickerNames) {
					StickerBean sticker = new StickerBean(dir);
					sticker.setName(stickerName);
					sticker.setPath(dir + File.separator + stickerName);
					sticker.setSrcType(16);
					list.add(sticker);
				}
				category.setList(list);
				stickerGroups.add(category);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built in onCreate and again lazily from the sticker settings event if still null; it
	 * supplies the opacity and eraser views that changedAlphaLayout uses.
	 */
	protected void initEyeBottomView() {
		eyeBottomView = new BeautyLevelPanel(this,R.layout.layout_eye_color_bottom_view);
		alphaControlLayout = eyeBottomView.findViewById(R.id.alpha_control_layout);
		stickerEraserLayout = eyeBottomView.findViewById(R.id.sticker_eraser_rl);
		eraserButton = eyeBottomView.findViewById(R.id.eraser_view);
		alphaButton = eyeBottomView.findViewById(R.id.alpha_view);
		eraserButton.setOnClickListener(this);
		alphaButton.setOnClickListener(this);
		alphaSeekBar = (SeekBar) eyeBottomView.findViewById(R.id.sticker_alpha_seek_bar);
		alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// The opacity bar is inverted: progress p sets the current bitmap sticker's alpha to
			// 255 - p, so 0 is fully opaque and 255 fully transparent.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Sticker sticker = stickerView.getCurrentSticker();
				if (sticker instanceof BitmapSticker) {
					BitmapSticker bitmapSticker = (BitmapSticker) sticker;
					bitmapSticker.setAlpha(255 - progress);
					stickerView.invalidate();
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		eraserSizeSeekBar = (EraserSeekBar) eyeBottomView.findViewById(R.id.sticker_eraser_size_seekbar);
		eraserSizeSeekBar.setOnSeekPositionListener(new EraserSeekBar.OnSeekPositionListener() {
			@Override
			public void onSeek(int progress) {
				stickerView.setEraserSize(progress, 0f);
			}
		});
	}

	/**
	 * Reads undo and recover availability from the sticker view's eraser history.
	 */
	protected void updateUndoAndRecoverEnable() {
		undoView.setEnabled(stickerView.isCanUndo());
		recoverView.setEnabled(stickerView.isCanRecover());
	}

	/**
	 * Clearing before reloading keeps groups from doubling across resumes. One title cell is built
	 * per group with the first selected, market entries that stickerGroups.contains matches are
	 * dropped, and the adapter is notified last.
	 */
	public void updateViewFactory() {
		if (stickerGroups == null) {
			stickerGroups = new ArrayList<>();
		} else {
			stickerGroups.clear();
		}
		for (int id : stickerIds) {
			loadStickerGroup(id);
		}
		if (cateItems == null) {
			cateItems = new ArrayList<>();
		} else {
			cateItems.clear();
		}
		for (int i = 0; i < stickerGroups.size(); i++) {
			BeautyLevels item = new BeautyLevels();
			item.title = stickerGroups.get(i).getCateName();
			item.selected = i == 0;
			// Width depends on title length: 8 characters gives LEVEL_LOW, 9 to 14
			// LEVEL_MEDIUM, and 15 or more LEVEL_HIGH, converted from dp to px.
			if (item.title.length() < 9) {
				item.width = ScreenUtils.dpToPx(this, BeautyLevels.LEVEL_LOW);
			} else if (item.title.length() < 15) {
				item.width = ScreenUtils.dpToPx(this, BeautyLevels.LEVEL_MEDIUM);
			} else {
				item.width = ScreenUtils.dpToPx(this, BeautyLevels.LEVEL_HIGH);
			}
			cateItems.add(item);
		}
		Iterator<LanguageGridCell> iterator = marketBeans.iterator();
		while (iterator.hasNext()) {
			LanguageGridCell bean = iterator.next();
			if (stickerGroups.contains(bean)) {
				iterator.remove();
			}
		}
		if (stickerAdapter != null) {
			stickerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Title cells for the loaded sticker groups, rebuilt in updateViewFactory alongside
	 * stickerGroups.
	 */
	private List<BeautyLevels> cateItems;

}
