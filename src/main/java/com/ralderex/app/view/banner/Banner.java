/*
 * Holds a ViewPager that shows the images list through an inner adapter, with a row of dots laid
 * over its bottom edge. start() rebuilds the adapter and dots and schedules turnPage on the
 * main-thread handler. turnPage advances one page every delayTime milliseconds, wrapping at the
 * end. The page-change listener dims every dot except the current page's. Pending turns are
 * removed on restart and on detach.
 */
package com.ralderex.app.view.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralderex.app.view.banner.listener.OnBannerListener;
import com.ralderex.app.view.banner.loader.GlideImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * An image carousel that turns to the next image every delay time, with one dot per image.
 * Configure it with the chained setters, then call start().
 */
public class Banner extends FrameLayout {

    /** Indicator gravities: 5 left, 6 centre, 7 right. */
    private static final int INDICATOR_LEFT = 5;
    /**
     * Any other value, 6 included, centres the indicator.
     */
    private static final int INDICATOR_RIGHT = 7;

    private final ViewPager viewPager;
    private final LinearLayout indicator;
    /**
     * Bound to the main looper, so turnPage always runs on the UI thread that owns the pager.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object> images = new ArrayList<>();
    private GlideImageLoader imageLoader;
    private OnBannerListener bannerListener;
    /**
     * In milliseconds. It is read on every reschedule, so setDelayTime takes effect from the next
     * turn.
     */
    private int delayTime = 2000;

    /**
     * Each run reschedules itself, which keeps a single timer chain alive. With 0 or 1 images it
     * does not reschedule, so the chain stops after its first run.
     */
    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            if (images.size() > 1) {
                // The modulo wraps the last page back to the first. With 3 images, item 2 goes to
                // (2 + 1) % 3 = 0.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % images.size());
                handler.postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        int margin = dp(8);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.setMargins(margin, margin, margin, margin);
        addView(indicator, params);
        // The dots follow every page change, whether it comes from the timer or from a swipe.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }
        });
    }

    public Banner setImages(List<?> imageList) {
        // The list is copied, so later changes to the caller's list do not reach the pager until
        // setImages and start are called again.
        images.clear();
        if (imageList != null) {
            images.addAll(imageList);
        }
        return this;
    }

    public Banner setImageLoader(GlideImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setIndicatorGravity(int type) {
        LayoutParams params = (LayoutParams) indicator.getLayoutParams();
        // The indicator is always kept at the bottom; only its horizontal placement changes.
        int horizontal = type == INDICATOR_LEFT ? Gravity.LEFT
                : type == INDICATOR_RIGHT ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
        params.gravity = Gravity.BOTTOM | horizontal;
        indicator.setLayoutParams(params);
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.bannerListener = listener;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    /**
     * Shows the images from the first one and starts turning pages; calling it again restarts.
     */
    public Banner start() {
        // A pending turn is cleared first, so calling start() twice does not run two timer chains
        // at double speed.
        handler.removeCallbacks(turnPage);
        // A fresh adapter is created so the pager reflects the current images from the first page.
        viewPager.setAdapter(new ImagePagerAdapter());
        indicator.removeAllViews();
        for (int i = 0; i < images.size(); i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(Color.WHITE);
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
            params.setMargins(dp(3), 0, dp(3), 0);
            indicator.addView(dot, params);
        }
        // A single image gets no dots, since there is nothing to page through.
        indicator.setVisibility(images.size() > 1 ? VISIBLE : GONE);
        // The first dot is highlighted here directly, so it is correct before any page-change
        // event arrives.
        updateIndicator(0);
        handler.postDelayed(turnPage, delayTime);
        return this;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer once the view leaves the window. Paging resumes only when start() is
        // called again.
        handler.removeCallbacks(turnPage);
    }

    private void updateIndicator(int position) {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            indicator.getChildAt(i).setAlpha(i == position ? 1f : 0.4f);
        }
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. For example, 8dp at density 2.625 gives
     * 21 + 0.5, which becomes 22.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Without a loader the page stays a blank ImageView.
            if (imageLoader != null) {
                imageLoader.displayImage(getContext(), images.get(position), image);
            }
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bannerListener != null) {
                        bannerListener.OnBannerClick(position);
                    }
                }
            });
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
