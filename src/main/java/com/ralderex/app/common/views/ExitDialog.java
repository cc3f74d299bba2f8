/*
 * Shows an exit confirmation dialog whose two buttons notify an ExitListener and then dismiss,
 * with space for one native ad from the Facebook or AdMob ad library. Ads arrive as messages on
 * the dialog's own handler: what selects the ad kind, obj carries the ad and arg1 counts attempts.
 * An ad is laid out only once the dialog is showing; until then the message is re-posted a second
 * later. A visible Facebook container keeps any AdMob ad hidden. Message text, gravity and button
 * labels are read once, in onCreate.
 */
package com.ralderex.app.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeAd.Image;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.ralderex.app.R;
import com.ralderex.app.util.DisplayUtils;

import java.util.List;

public class ExitDialog extends Dialog implements Handler.Callback, View.OnClickListener {

    private Context context;
    private ExitListener listener;

    private String message;
    private String positiveText;
    private String negativeText;

    private int gravity;

    private LinearLayout nativeAdContainer;
    /**
     * Holds what inflate returns for the Facebook layout; because a root is passed and attached,
     * that is the container itself, so later findViewById calls search the ad views inside it.
     */
    private LinearLayout nativeAdView;

    private AdChoicesView adViewWhereAdsComesFrom;

    private FrameLayout admobContainer;

    /**
     * Built with this dialog as callback on the constructing thread's looper, so ad messages run
     * there.
     */
    private Handler handler;

    protected ExitDialog(Context context) {
        super(context);
        this.context = context;
        handler = new Handler(this);
    }

    public interface ExitListener {
        public void positiveEvent();

        public void negativeEvent();

    }

    private void initNativeAdContainer() {
        nativeAdContainer = (LinearLayout) findViewById(R.id.nativeAdContainer);
        LayoutInflater inflater = LayoutInflater.from(context);
        nativeAdView = (LinearLayout) inflater.inflate(R.layout.facebook_dialog_share_native_ads, nativeAdContainer);
    }

    private void showFacebookAd(NativeAd nativeAd) {
        findViewById(R.id.text_dialog_layout_ad).setVisibility(View.VISIBLE);
        // Set up on the first Facebook ad only; callers reach this only while isShowing is true,
        // so onCreate has already set the layout these lookups need.
        if (nativeAdContainer == null) {
            initNativeAdContainer();
        }
        // Making this container visible is what lets addAdmobInstallAd and addAdmobContentAd keep
        // an AdMob ad GONE.
        nativeAdContainer.setVisibility(View.VISIBLE);
        inflateAd(nativeAd, nativeAdView);
    }

    private void showAdmobInstallAd(NativeAppInstallAd nativeAppInstallAd) {
        findViewById(R.id.text_dialog_layout_ad).setVisibility(View.VISIBLE);
        addAdmobInstallAd(nativeAppInstallAd);
    }

    /**
     * Registers the layout's title, body, button and image views as the ad view's asset views,
     * fills them from the ad, then attaches the ad to the view.
     */
    private void bindAppInstallAd(NativeAppInstallAd appInstallAd, NativeAppInstallAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.nativeAdTitle));
        adView.setBodyView(adView.findViewById(R.id.nativeAdBody));
        adView.setCallToActionView(adView.findViewById(R.id.nativeAdCallToAction));
        adView.setImageView(adView.findViewById(R.id.appinstall_image));
        ((TextView) adView.getHeadlineView()).setText(appInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(appInstallAd.getBody());
        ((Button) adView.getCallToActionView()).setText(appInstallAd.getCallToAction());

        // Only the first image is used; with an empty list the image view keeps the layout's
        // default.
        List<Image> images = appInstallAd.getImages();
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        adView.setNativeAd(appInstallAd);
    }

    private void showAdmobContentAd(NativeContentAd nativeContentAd) {
        findViewById(R.id.text_dialog_layout_ad).setVisibility(View.VISIBLE);
        addAdmobContentAd(nativeContentAd);
    }

    /**
     * Same binding as the install ad, except that headline and body are parsed as HTML;
     * String.valueOf turns a null headline or body into the text "null" first.
     */
    private void bindContentAd(NativeContentAd contentAd, NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.nativeAdTitle));
        adView.setImageView(adView.findViewById(R.id.adcontent_image));
        adView.setBodyView(adView.findViewById(R.id.nativeAdBody));
        adView.setCallToActionView(adView.findViewById(R.id.nativeAdCallToAction));
        ((TextView) adView.getHeadlineView()).setText(Html.fromHtml(String.valueOf(contentAd.getHeadline())));
        ((TextView) adView.getBodyView()).setText(Html.fromHtml(String.valueOf(contentAd.getBody())));
        ((TextView) adView.getCallToActionView()).setText(contentAd.getCallToAction());


        List<Image> images = contentAd.getImages();
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        adView.setNativeAd(contentAd);
    }


    /**
     * Inflates a fresh view without a parent, binds it and replaces the container's children, so
     * at most one AdMob ad is shown; without an admobContainer in the layout nothing happens.
     */
    private void addAdmobInstallAd(NativeAppInstallAd appInstallAd) {
        admobContainer = (FrameLayout) findViewById(R.id.admobContainer);
        if (admobContainer != null) {
            NativeAppInstallAdView adView = (NativeAppInstallAdView) LayoutInflater.from(context).inflate(R.layout.admob_dialog_share_appinstall_native_ad, null);
            // Assign native ad object to the native view.
            bindAppInstallAd(appInstallAd, adView);
            admobContainer.removeAllViews();
            admobContainer.addView(adView);
            // The Facebook ad takes precedence: the AdMob view is still bound and added but stays
            // GONE.
            if (nativeAdContainer != null && nativeAdContainer.getVisibility() == View.VISIBLE) {
                admobContainer.setVisibility(View.GONE);
            } else {
                admobContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void addAdmobContentAd(NativeContentAd contentAd) {
        admobContainer = (FrameLayout) findViewById(R.id.admobContainer);
        if (admobContainer != null) {
            NativeContentAdView adView = (NativeContentAdView) LayoutInflater.from(context).inflate(R.layout.admob_dialog_share_content_native_ad, null);
            // Assign native ad object to the native view.
            bindContentAd(contentAd, adView);
            admobContainer.removeAllViews();
            admobContainer.addView(adView);
            if (nativeAdContainer != null && nativeAdContainer.getVisibility() == View.VISIBLE) {
                admobContainer.setVisibility(View.GONE);
            } else {
                admobContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Every case follows the same retry pattern, and true is returned so each message counts as
     * handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 16: {
                // Starting from 0, a message is tried with arg1 0, 1 and 2, one second apart; the
                // copy posted with arg1 3 is dropped, so the dialog must show within about two
                // seconds.
                int count = msg.arg1;
                if (count < 3) {
                    if (isShowing()) {
                        showFacebookAd((NativeAd) msg.obj);
                    } else {
                        // A new Message is needed because the Looper recycles the incoming one
                        // after dispatch; copyFrom keeps what and obj so the retry reaches the
                        // same case.
                        Message newMsg = new Message();
                        newMsg.copyFrom(msg);
                        newMsg.arg1 = count + 1;
                        handler.sendMessageDelayed(newMsg, 1000);
                    }
                }
            }
            break;
            case 17: {
                int count = msg.arg1;
                if (count < 3) {
                    if (isShowing()) {
                        showAdmobInstallAd((NativeAppInstallAd) msg.obj);
                    } else {
                        Message newMsg = new Message();
                        newMsg.copyFrom(msg);
                        newMsg.arg1 = count + 1;
                        handler.sendMessageDelayed(newMsg, 1000);
                    }
                }
            }
            break;
            case 18: {
                int count = msg.arg1;
                if (count < 3) {
                    if (isShowing()) {
                        showAdmobContentAd((NativeContentAd) msg.obj);
                    } else {
                        Message newMsg = new Message();
                        newMsg.copyFrom(msg);
                        newMsg.arg1 = count + 1;
                        handler.sendMessageDelayed(newMsg, 1000);
                    }
                }
            }
            break;

            default:
                break;
        }
        return true;
    }

    /**
     * Fills the Facebook layout inside adView with call to action, title and body, sizes the media
     * view, adds the AdChoices icon and registers adView for ad clicks; adView must contain those
     * ids.
     */
    public void inflateAd(final NativeAd nativeAd, View adView) {
        nativeAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    switch (view.getId()) {

                    }
                }
                return false;
            }
        });
        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.nativeAdTitle);
        TextView nativeAdBody = (TextView) adView.findViewById(R.id.nativeAdBody);
        MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.nativeAdMedia);
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.nativeAdCallToAction);
        FrameLayout fb_image = (FrameLayout) adView.findViewById(R.id.layout_fb_image);

        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);
        nativeAdTitle.setText(nativeAd.getAdTitle());
        nativeAdBody.setText(nativeAd.getAdBody());
        // A null or empty body is hidden so it leaves no blank line.
        if (TextUtils.isEmpty(nativeAd.getAdBody())) {
            nativeAdBody.setVisibility(View.GONE);
        } else {
            nativeAdBody.setVisibility(View.VISIBLE);
        }


        nativeAd.getAdCoverImage();
        // The media view is 320dp wide at a 2:3.8 height ratio; if 320dp is 640px, 640*2 = 1280
        // and 1280/3.8 ≈ 336.8, truncated to 336px.
        int width = DisplayUtils.dpToPx(context, 320);
        int height = (int) (width * 2 / 3.8);
        nativeAdMedia.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        nativeAdMedia.setNativeAd(nativeAd);
        // The 24dp icon is added in the top-right corner only once, so later ads do not stack
        // icons.
        if (adViewWhereAdsComesFrom == null) {
            adViewWhereAdsComesFrom = new AdChoicesView(context, nativeAd, true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtils.dpToPx(context, 24), DisplayUtils.dpToPx(context, 24));
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            fb_image.addView(adViewWhereAdsComesFrom, params);
        }

        nativeAd.registerViewForInteraction(adView);
    }

    /**
     * Each button calls the listener, when one is set, before dismissing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positive_button:
                if (listener != null) {
                    listener.positiveEvent();
                }
                dismiss();
                break;

            case R.id.negative_button:
                if (listener != null) {
                    listener.negativeEvent();
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_inapp_exit);
        // Replaces the default dialog window background so only the layout's own drawing shows.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        findViewById(R.id.positive_button).setOnClickListener(this);
        findViewById(R.id.negative_button).setOnClickListener(this);
        TextView text_message = (TextView) findViewById(R.id.message_text);
        // These fields are read only here, so they must be set before the dialog is first created;
        // empty or null button texts keep the layout's labels.
        text_message.setGravity(gravity);
        text_message.setText(message);
        if (positiveText != null && !"".equals(positiveText)) {
            TextView positiveButton = (TextView) findViewById(R.id.positive_button);
            positiveButton.setText(positiveText);
        }
        if (negativeText != null && !"".equals(negativeText)) {
            TextView negativeButton = (TextView) findViewById(R.id.negative_button);
            negativeButton.setText(negativeText);
        }
    }
}
