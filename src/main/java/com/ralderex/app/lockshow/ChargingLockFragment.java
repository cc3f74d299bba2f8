/*
 * Shows a lock screen over the keyguard while the device charges: the current time and date, the
 * battery percent, and which of three charging phases applies (below 80%, 80–99%, or 100% with a
 * trickle countdown), along with an estimated time left. Two receivers drive it. screenReceiver is
 * registered in onCreate, and it stops the animations and unregisters chargingReceiver when the
 * screen goes off, then registers it again when the screen comes on. chargingReceiver is first
 * registered in onViewCreated, because its handler writes to views that onCreateView looks up.
 * Tapping a function button logs an analytics event, starts another activity and finishes the
 * host. onDestroy unregisters both receivers.
 */
package com.ralderex.app.lockshow;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lionmobi.core.battery.BatteryDataManager;
import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.R;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.util.DisplayUtils;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.common.model.LocalServerConfig;
import com.ralderex.app.common.utils.PreferenceUtils;
import com.ralderex.app.lockshow.battery.BatteryEstimator;
import com.ralderex.app.lockshow.view.TwinkleRoundView;
import com.ralderex.app.magic.activity.MagicLocalActivity;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.main.model.adapter.FunctionAdapter.FunctionType;

import java.util.HashMap;
import java.util.List;

/**
 * The host activity is cast to QuickChargingActivity in several places to reach its
 * chargingService, so the fragment only works inside that activity.
 */
public class ChargingLockFragment extends Fragment implements View.OnClickListener{
	/**
	 * Set from the battery status and plug extras on each battery broadcast. onCreateView reads it
	 * to pick an initial phase.
	 */
	private boolean isCharging = false;
	/**
	 * Battery percentage worked out as level divided by scale. It scales every time-left estimate.
	 */
	private int batteryLevel = 0;
	/**
	 * Updated only while charging, when the level has changed and the host's service exists.
	 */
	private int lastBatteryLevel = 0;

	private TextView batteryPercentText = null;
	private ProgressBar batteryProgressBar = null;
	private TextView timeText = null;
	private TextView weekText = null;
	private TextView dateText = null;
	private View timeleftDetailBlock;
	private TextView fullChargedHourText;
	private TextView fullChargedText;
	private TextView fullChargedMinuteText;
	private TextView settingText;
	private TwinkleRoundView speedRound = null;
	private TwinkleRoundView continuousRound = null;
	private TwinkleRoundView trickleRound = null;
	//0 ac; 1 usb or wireless
	private int pluggedType = 0;
	private ImageView smartSettingImg;
	private View settingLayout;
	/**
	 * Minutes shown in the trickle phase. They come from a preference, from the
	 * update_countdown_action extra, or are reset to 0 in phases 0 and 1.
	 */
	private int countdown = 2;
	private boolean isDisplayed = false;
	private ValueAnimator animator;
	private TextView ampmText;
	private long lastTime;
	private BatteryDataManager batteryDataManager;
	private int estimatedCapacity = 0;
	private double voltage = 0;
	private boolean isInitialized = false;
	private boolean isTimerRunning = false;
	private int tickCount = 0;
	private boolean ready ;
	/**
	 * Set to false on screen off and true on screen on.
	 */
	private boolean screenOn = true;
	/**
	 * Chooses the layout variant and the order of function buttons. It stays null if the host
	 * activity was missing when the view was created.
	 */
	private LocalServerConfig serverConfig ;

	/**
	 * Pauses all charging updates while the screen is dark, so no battery broadcast reaches the
	 * views then.
	 */
	BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only screen off and screen on are in this receiver's filter, so one of these two
			// branches always runs.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// screen off

				if (batteryProgressBar != null) {

				}
				if (speedRound != null) {
					speedRound.stop();
				}

				if (continuousRound != null) {
					continuousRound.stop();
				}

				if (trickleRound != null) {
					trickleRound.stop();
				}

				screenOn = false;
				if (animator != null) {
					animator.cancel();
				}

				// Wrapped in a try because unregistering a receiver that is not registered throws
				// IllegalArgumentException, for example after cancelBroadcastReceiver has already
				// run.
				try {
					getActivity().unregisterReceiver(chargingReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				// screen on
				if (isCharging) {

				}

				screenOn = true;

				// This filter also lists screen off and screen on. chargingReceiver has no branch
				// for them, so it ignores them.
				try {
					IntentFilter chargingFilter = new IntentFilter();
					chargingFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
					chargingFilter.addAction(Intent.ACTION_TIME_TICK);
					chargingFilter.addAction("com.lionmobi.battery.ACTION_SCREEN_BOOST");
					chargingFilter.addAction("com.lionmobi.battery.ACTION_GET_NOTIFICATION_COMPLETE");
					chargingFilter.addAction("stop_trickle_action");
					chargingFilter.addAction("update_countdown_action");
					chargingFilter.addAction(Intent.ACTION_SCREEN_OFF);
					chargingFilter.addAction(Intent.ACTION_SCREEN_ON);
					getActivity().registerReceiver(chargingReceiver, chargingFilter);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	};

	BroadcastReceiver chargingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts can still arrive while the host is finishing. Returning early keeps the
			// view and resource calls below from running against a dying activity.
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}

			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				// Integer percentage: level 45 with scale 100 gives 45, and level 90 with scale
				// 200 also gives 45. Division truncates, so level 1 with scale 3 gives 33.
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
				batteryLevel = 100 * level / scale;

				batteryPercentText.setText(getString(R.string.percent_s, batteryLevel + ""));
				batteryProgressBar.setProgress(batteryLevel);

				int voltageMV = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

				// Normalizes the reported voltage to volts. Values of 1000 or more are read as
				// millivolts (4200 becomes 4.2), values from 10 to 999 as hundredths (420 becomes
				// 4.2), and values below 10 are kept as they are (4 becomes 4.0).
				if (voltageMV < 1000) {
					if (voltageMV < 10) {
						voltage = (1.0 * voltageMV);
					} else {
						voltage = (voltageMV / 100.0);
					}

				} else {
					voltage = (voltageMV / 1000.0);
				}

				// Design capacity scaled by the current level, then rounded down to a multiple of
				// 10. For example, 2950 at 47% gives 1386, which becomes 1380.
				estimatedCapacity = (int) BatteryEstimator.getBatteryCapacity((MagicPhotoApplication) getActivity().getApplication());
				estimatedCapacity = estimatedCapacity * batteryLevel / 100;
				estimatedCapacity = (estimatedCapacity / 10) * 10;

				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				// FULL counts as charging, so a full battery still on the charger moves on to the
				// trickle phase.
				switch (status) {
				case BatteryManager.BATTERY_STATUS_UNKNOWN:
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					isCharging = false;
					break;
				case BatteryManager.BATTERY_STATUS_CHARGING:
				case BatteryManager.BATTERY_STATUS_FULL:
					isCharging = true;
					break;
				default:
					isCharging = false;
					break;
				}

				// A missing plug extra (-1) forces the not-charging state even if the status said
				// charging. Any other value, such as 0 for unplugged, leaves pluggedType as it
				// was.
				switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
				case BatteryManager.BATTERY_PLUGGED_AC:
					pluggedType = 0;
					break;
				case BatteryManager.BATTERY_PLUGGED_USB:
				case BatteryManager.BATTERY_PLUGGED_WIRELESS:
					pluggedType = 1;

					break;
				case -1:
					isCharging = false;
					break;
				default:
					break;
				}

				// The trickle-finished flag is read from the host's service when it exists. If the
				// service is absent or its call throws, the flag falls back to the stored
				// "trickle_is_finish" preference, which defaults to false. A failing cast leaves
				// it false.
				boolean isTrickleFinished = false;

				try {
					if (((QuickChargingActivity) getActivity()).chargingService != null) {
						try {
							isTrickleFinished = ((QuickChargingActivity) getActivity()).chargingService.getTrickleIsFinish();
						} catch (Exception e) {
							isTrickleFinished = PreferenceUtils.getLocalStatShared(ChargingLockFragment.this.getActivity()).getBoolean(
									"trickle_is_finish", false);
						}
					} else {
						isTrickleFinished = PreferenceUtils.getLocalStatShared(ChargingLockFragment.this.getActivity()).getBoolean(
								"trickle_is_finish", false);
					}
				} catch (Exception e) {
				}

				// Picks the phase from the level. For example, 65% gives phase 0, 85% gives phase
				// 1, and 100% gives phase 2 with a countdown from the "trickle_TIME" preference
				// (default 2) until trickle is finished, after which it gives -1.
				if (isCharging) {
					if (batteryLevel < 80) {
						countdown = 0;
						showChargeState(0);

					} else if (batteryLevel < 100) {
						countdown = 0;
						showChargeState(1);
					} else {

						if (!isTrickleFinished) {

							countdown = PreferenceUtils.getLocalStatShared(context).getInt("trickle_TIME", 2);
							showChargeState(2);
						} else {

							showChargeState(-1);
						}
					}

					// The change is recorded only when the host's service is present. Otherwise
					// lastBatteryLevel keeps its old value.
					if (lastBatteryLevel != batteryLevel && getActivity() != null) {
						if (((QuickChargingActivity) getActivity()).chargingService != null) {
							try {
								lastBatteryLevel = batteryLevel;
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					}

				} else {
					showChargeState(-1);
				}

				if (!screenOn && (batteryProgressBar != null)) {

				}

			} else if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {

				// The time tick arrives once a minute and refreshes the clock, weekday and date.
				Log.d("qc_lock", "SLTimeTick__!");

				try {

					updateTimeDisplay();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if ("com.lionmobi.battery.ACTION_SCREEN_BOOST".equals(intent.getAction())) {

				// This action closes the whole lock screen by finishing the host activity.
				getActivity().finish();

			} else if ("com.lionmobi.battery.ACTION_GET_NOTIFICATION_COMPLETE".equals(intent.getAction())) {

			} else if ("update_countdown_action".equals(intent.getAction())) {
				// The countdown extra defaults to 0. Values from 0 to 9 are padded to two digits
				// (7 becomes "07"), and other values are shown as they are.
				countdown = intent.getIntExtra("countdown_extra", 0);

				int minutes = countdown;

				if (minutes < 10 && minutes >= 0) {
					fullChargedMinuteText.setText(0 + "" + minutes);
				} else {
					fullChargedMinuteText.setText("" + minutes);
				}

			} else if ("stop_trickle_action".equals(intent.getAction())) {

				// Switches to the not-charging display, which shows the discharge estimate and
				// stops all three animations.
				showChargeState(-1);
			}

		}
	};


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

	}

	@Override
	public void onClick(View v) {
		// A new map is built on each click. Its single "click" key names the control that was
		// tapped, and every branch logs it under the same event name.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		switch (v.getId()) {
		// Tapping the background closes the settings popup.
		case R.id.ly_qc_root:
			settingLayout.setVisibility(View.GONE);
			break;
		case R.id.btn_qc_gallery:
			if (getActivity() == null)
				return;
			hashMap.put("click", "gallery");
			AnalyticsUtils.logEvent(getActivity(),"带功能锁屏", hashMap);

			Intent galleryIntent = new Intent();
			galleryIntent.setClass(getActivity(), GalleryMainActivity.class);
			galleryIntent.putExtra("gallery_from", "from_qc");
			// Only the gallery launch adds NEW_TASK and CLEAR_TOP. Like the other buttons, it then
			// finishes the host so the lock screen goes away.
			galleryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getActivity().startActivity(galleryIntent);
			getActivity().finish();
			break;
		case R.id.btn_qc_camera:
			if (getActivity() == null)
				return;
			hashMap.put("click", "camera");
			AnalyticsUtils.logEvent(getActivity(),"带功能锁屏", hashMap);
			Intent cameraIntent = new Intent();
			cameraIntent.setClass(getActivity(), CameraActivity.class);
			cameraIntent.putExtra("from", "qc");
			getActivity().startActivity(cameraIntent);
			getActivity().finish();
			break;
		case R.id.btn_qc_edit:
			if (getActivity() == null)
				return;
			hashMap.put("click", "edit");
			AnalyticsUtils.logEvent(getActivity(),"带功能锁屏", hashMap);
			Intent editIntent = new Intent();
			editIntent.setClass(getActivity(), BeautyActivity.class);
			editIntent.putExtra("from", "qc");
			getActivity().startActivity(editIntent);
			getActivity().finish();
			break;
		case R.id.btn_qc_art:
			if (getActivity() == null)
				return;
			hashMap.put("click", "art");
			AnalyticsUtils.logEvent(getActivity(), "带功能锁屏", hashMap);
			if(getActivity()!=null){
				Intent artIntent = new Intent();
				artIntent.setClass(getActivity(), MagicLocalActivity.class);
				artIntent.putExtra("from", "qc");
				getActivity().startActivity(artIntent);
				getActivity().finish();
			}
			break;
		// The settings icon toggles the popup between gone and visible.
		case R.id.smart_setting_img:
			hashMap.put("click", "setting");
			AnalyticsUtils.logEvent(getActivity(),"带功能锁屏",hashMap);
			if(settingLayout.getVisibility() == View.GONE){
				settingLayout.setVisibility(View.VISIBLE);
			}else{
				settingLayout.setVisibility(View.GONE);
			}
			break;
			// Opens the settings screen, hides the popup and calls updateUnLockTime(1) on the
			// host's service. Any failure there is ignored, including when the service is null.
			case R.id.setting_text:
				hashMap.put("click", "menu");
				AnalyticsUtils.logEvent(getActivity(),"带功能锁屏", hashMap);
				if(getActivity() != null){
					startActivity(new Intent(getActivity(),SmartLockSettingActivity.class));
					settingLayout.setVisibility(View.GONE);
					try {
						((QuickChargingActivity)getActivity()).chargingService.updateUnLockTime(1);
					} catch (Exception e) {
					}
				}
				break;
		}

	}

	@SuppressLint("CutPasteId")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		screenOn = true;
		// Registered before the view exists and kept until cancelBroadcastReceiver runs, so screen
		// changes are followed for the whole life of the fragment.
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		getActivity().registerReceiver(screenReceiver, screenFilter);

	}

	/**
	 * Shows one phase: -1 not charging, 0, 1 or 2. The title of the active phase gets white_smoke
	 * and the other titles get charging_font_color. It also sets the headline and the hour and
	 * minute texts, and starts only the matching animation. It looks up views through rootView, so
	 * it needs onCreateView to have run. Any exception is caught and printed.
	 */
	private void showChargeState(int phase) {
		try {
			TextView speedTitle = (TextView) rootView.findViewById(R.id.speed_title);
			TextView continuousTitle = (TextView) rootView.findViewById(R.id.continuous_title);
			TextView trickleTitle = (TextView) rootView.findViewById(R.id.trickle_title);

			switch (phase) {
			case -1:
				speedTitle.setTextColor(getResources().getColor(R.color.charging_font_color));
				continuousTitle.setTextColor(getResources().getColor(R.color.charging_font_color));
				trickleTitle.setTextColor(getResources().getColor(R.color.charging_font_color));
				fullChargedText.setText(R.string.quick_charge_title2);

				// The discharge estimate multiplies the time per percent by the current level.
				// Index 0 of the result holds hours and index 1 holds minutes.
				long timesUnCharge[] = DisplayUtils.getHoursAndMinutesByTime(BatteryEstimator
						.getDisChargingTimeForOnePercent((MagicPhotoApplication) getActivity().getApplication())
						* (batteryLevel));
				// Pads single digits to two characters, so 5 becomes "05".
				if (timesUnCharge[0] < 10) {
					fullChargedHourText.setText(0 + "" + timesUnCharge[0]);
				} else {
					fullChargedHourText.setText("" + timesUnCharge[0]);
				}
				if (timesUnCharge[1] < 10) {
					fullChargedMinuteText.setText(0 + "" + timesUnCharge[1]);
				} else {
					fullChargedMinuteText.setText("" + timesUnCharge[1]);
				}
				speedRound.stop();
				continuousRound.stop();
				trickleRound.stop();
				break;
			case 0:
				speedTitle.setTextColor(getResources().getColor(R.color.white_smoke));
				continuousTitle.setTextColor(getResources().getColor(R.color.charging_font_color));
				trickleTitle.setTextColor(getResources().getColor(R.color.charging_font_color));
				fullChargedText.setText(R.string.full_charged_title1);

				// The time to full multiplies the per-percent rate (AC if pluggedType is 0,
				// otherwise the slower-path rate) by the percent still missing. At 70%, that is 30
				// percent.
				long timesLeftSpeed[] = DisplayUtils
						.getHoursAndMinutesByTime((pluggedType == 0 ? BatteryEstimator.getChargingTimeForOnePercent(true) : BatteryEstimator
								.getChargingTimeForOnePercent(false)) * (100 - batteryLevel));
				if (timesLeftSpeed[0] < 10) {
					fullChargedHourText.setText(0 + "" + timesLeftSpeed[0]);
				} else {
					fullChargedHourText.setText("" + timesLeftSpeed[0]);
				}
				if (timesLeftSpeed[1] < 10) {
					// In phase 0 at 100%, a single-digit minute value is replaced by a fixed "15".
					if (batteryLevel == 100) {
						fullChargedMinuteText.setText(15 + "");
					} else {
						fullChargedMinuteText.setText(0 + "" + timesLeftSpeed[1]);
					}

				} else {
					fullChargedMinuteText.setText("" + timesLeftSpeed[1]);
				}
				speedRound.start();
				continuousRound.stop();

				trickleRound.stop();
				break;
			case 1:
				speedTitle.setTextColor(getResources().getColor(R.color.charging_font_color));
				continuousTitle.setTextColor(getResources().getColor(R.color.white_smoke));
				trickleTitle.setTextColor(getResources().getColor(R.color.charging_font_color));
				fullChargedText.setText(R.string.full_charged_title1);

				long timesLeftContinuous[] = DisplayUtils
						.getHoursAndMinutesByTime((pluggedType == 0 ? BatteryEstimator.getChargingTimeForOnePercent(true) : BatteryEstimator
								.getChargingTimeForOnePercent(false)) * (100 - batteryLevel));
				if (timesLeftContinuous[0] < 10) {
					fullChargedHourText.setText(0 + "" + timesLeftContinuous[0]);
				} else {
					fullChargedHourText.setText("" + timesLeftContinuous[0]);
				}
				if (timesLeftContinuous[1] < 10) {
					fullChargedMinuteText.setText(0 + "" + timesLeftContinuous[1]);
				} else {
					fullChargedMinuteText.setText("" + timesLeftContinuous[1]);
				}
				speedRound.stop();
				continuousRound.start();
				trickleRound.stop();
				break;
			case 2:
				speedTitle.setTextColor(getResources().getColor(R.color.charging_font_color));
				continuousTitle.setTextColor(getResources().getColor(R.color.charging_font_color));
				trickleTitle.setTextColor(getResources().getColor(R.color.white_smoke));
				fullChargedText.setText(R.string.full_charged_title3);

				// Hours are fixed at "00" in trickle. A negative countdown shows "2", and 3 shows
				// "03".
				fullChargedHourText.setText("00");

				if (countdown < 10 && countdown >= 0) {
					fullChargedMinuteText.setText(0 + "" + countdown);
				} else if (countdown < 0) {
					fullChargedMinuteText.setText(2 + "");
				} else {
					fullChargedMinuteText.setText("" + countdown);
				}

				speedRound.stop();
				continuousRound.stop();
				trickleRound.start();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unregisters only while the host is still attached, since the receivers were registered on
	 * that activity.
	 */
	@Override
	public void onDestroy() {

		if (getActivity() != null) {
			cancelBroadcastReceiver();
			MagicPhotoApplication app = (MagicPhotoApplication)getActivity().getApplication();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	View rootView;
	@Override
	public void onResume() {
		super.onResume();

		updateTimeDisplay();

	}

	/**
	 * Looks up the three clock views again from rootView each time, and is called on resume and on
	 * each time tick. The 24-hour format is why the am/pm view stays hidden.
	 */
	private void updateTimeDisplay() {

		timeText = (TextView) rootView.findViewById(R.id.time_text);
		ampmText.setVisibility(View.GONE);
		timeText.setText(DisplayUtils.getTimeString(System.currentTimeMillis(), "HH:mm"));

		weekText = (TextView) rootView.findViewById(R.id.week_text);
		weekText.setText(DisplayUtils.getWeekString(System.currentTimeMillis(), "EEE", (MagicPhotoApplication)getActivity().getApplication()));

		dateText = (TextView) rootView.findViewById(R.id.date_text);
		dateText.setText(DisplayUtils.getTimeString(System.currentTimeMillis(), "MM/dd"));
	}

	/**
	 * Each unregister has its own try, so a failure on chargingReceiver, which is already
	 * unregistered after a screen-off, does not skip screenReceiver.
	 */
	public void cancelBroadcastReceiver(){
		Log.d("qc_lock", "cancelBroadcastReceiver".toUpperCase());
		if(getActivity() != null){
			try {
				Log.d("qc_lock", "unregister mReceiver");
				getActivity().unregisterReceiver(chargingReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Log.d("qc_lock", "unregister mScreenReceiver");

				getActivity().unregisterReceiver(screenReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Registered once the views exist: the sticky battery intent is delivered at once.
		IntentFilter chargingFilter = new IntentFilter();
		chargingFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		chargingFilter.addAction(Intent.ACTION_TIME_TICK);
		chargingFilter.addAction("com.lionmobi.battery.ACTION_SCREEN_BOOST");
		chargingFilter.addAction("com.lionmobi.battery.ACTION_GET_NOTIFICATION_COMPLETE");
		chargingFilter.addAction("stop_trickle_action");
		chargingFilter.addAction("update_countdown_action");
		getActivity().registerReceiver(chargingReceiver, chargingFilter);
	}

	/**
	 * Resets the per-view state, chooses the layout, puts the window over the keyguard and wires
	 * the views. If serverConfig is null, the default layout is used.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MagicPhotoApplication application = (MagicPhotoApplication) getActivity().getApplication();

		batteryDataManager = BatteryDataManager.getInstance(getActivity().getApplicationContext());

		lastTime = 0;
		isDisplayed = false;
		
		ready = false;

		FragmentActivity activity = getActivity();
		if(activity != null){
			serverConfig = DisplayUtils.getLocalServerConfiguration(activity);
		}
		
		// A lockLayoutType of 2 selects the alternate layout. The code below looks up the same
		// view ids in both layouts.
		if(serverConfig != null && serverConfig.lockLayoutType == 2){
			rootView = inflater.inflate(R.layout.fragment_quickcharging_barttery_type2, null);
		}else{
			rootView = inflater.inflate(R.layout.fragment_quickcharging_barttery, null);
		}

		isTimerRunning = false;
		tickCount = 0;

		// These window flags let the host appear above the keyguard and full screen while the lock
		// screen is shown.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		countdown = 0;

		smartSettingImg = (ImageView) rootView.findViewById(R.id.smart_setting_img);
		settingLayout = rootView.findViewById(R.id.setting_layout);
		settingText = (TextView) rootView.findViewById(R.id.setting_text);
		settingText.setOnClickListener(this);
		smartSettingImg.setOnClickListener(this);

		ampmText = (TextView) rootView.findViewById(R.id.ampm);

		batteryPercentText = (TextView) rootView.findViewById(R.id.battery_persentage);
		timeText = (TextView) rootView.findViewById(R.id.time_text);
		ampmText.setVisibility(View.GONE);
		timeText.setText(DisplayUtils.getTimeString(System.currentTimeMillis(), "HH:mm"));
		weekText = (TextView) rootView.findViewById(R.id.week_text);
		weekText.setText(DisplayUtils.getWeekString(System.currentTimeMillis(), "EEE", (MagicPhotoApplication)getActivity().getApplication()));
		dateText = (TextView) rootView.findViewById(R.id.date_text);
		dateText.setText(DisplayUtils.getTimeString(System.currentTimeMillis(), "MM/dd"));

		// The round views listen for clicks, but onClick has no case for their ids, so a tap on
		// one does nothing.
		speedRound = (TwinkleRoundView) rootView.findViewById(R.id.speed_round);
		speedRound.setOnClickListener(this);
		continuousRound = (TwinkleRoundView) rootView.findViewById(R.id.continuous_round);
		continuousRound.setOnClickListener(this);
		trickleRound = (TwinkleRoundView) rootView.findViewById(R.id.trickle_round);
		trickleRound.setOnClickListener(this);

		timeleftDetailBlock = rootView.findViewById(R.id.block_timeleft_detail);

		fullChargedHourText = (TextView) rootView.findViewById(R.id.text_full_charged_hour);
		fullChargedMinuteText = (TextView) rootView.findViewById(R.id.text_full_charged_minute);
		fullChargedText = (TextView) rootView.findViewById(R.id.full_charged_text);

		rootView.findViewById(R.id.btn_qc_gallery).setOnClickListener(this);
		rootView.findViewById(R.id.btn_qc_camera).setOnClickListener(this);
		rootView.findViewById(R.id.btn_qc_edit).setOnClickListener(this);
		rootView.findViewById(R.id.btn_qc_art).setOnClickListener(this);

		// The art button is shown only when F_ART appears in the ";"-separated function order.
		List<FunctionType> orderList = DisplayUtils.transString2MainFunction(AnalyticsUtils.getFunctionOrder(getActivity(),serverConfig), ";");
		rootView.findViewById(R.id.btn_qc_art).setVisibility(
				orderList.contains(FunctionType.F_ART) ? View.VISIBLE : View.GONE);

		batteryProgressBar = (ProgressBar) rootView.findViewById(R.id.loading_progress);
		rootView.findViewById(R.id.ly_qc_root).setOnClickListener(this);


		// On a first creation isCharging is still false. It is true here only if this instance
		// already received a charging broadcast, so the first display otherwise waits for the
		// sticky battery intent.
		if (isCharging) {
			showChargeState(0);
		}

		return rootView;
	}
}
