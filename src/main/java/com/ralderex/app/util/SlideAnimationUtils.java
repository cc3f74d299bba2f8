/*
 * Each public method picks start and end offsets, measured in the view's own height, and passes
 * them to slide, which builds the TranslateAnimation and starts it on the view. Showing makes the
 * view visible before the motion starts; hiding leaves it visible while it moves.
 */
package com.ralderex.app.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides a title bar in from the top and a bottom bar in from the bottom, and out again. The
 * hiding animations leave the view GONE when they end.
 */
public class SlideAnimationUtils {
    private static final long DURATION = 300;

    public static void showTitleSetAnimation(View view) {
        // -1 puts the view one full height above its laid-out place, so the bar slides down into
        // position; the bottom bar uses +1 to rise from below.
        slide(view, -1f, 0f, true);
    }

    public static void showBottomSetAnimation(View view) {
        slide(view, 1f, 0f, true);
    }

    public static void hiddenTitleSetAnimation(View view) {
        slide(view, 0f, -1f, false);
    }

    public static void hiddenBottomSetAnimation(View view) {
        slide(view, 0f, 1f, false);
    }

    private static void slide(final View view, float fromY, float toY, final boolean show) {
        // RELATIVE_TO_SELF multiplies the values by the view's own size; X stays at 0, so only the
        // vertical position moves.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(DURATION);
        if (show) {
            // Made visible before startAnimation, so the view is drawn from the first frame.
            view.setVisibility(View.VISIBLE);
        } else {
            // A TranslateAnimation is not kept after it ends, so without this listener the view
            // would jump back into place and stay visible.
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
        }
        view.startAnimation(animation);
    }

    /**
     * Animation listener whose subclasses need not handle repeats.
     */
    public static abstract class AnimationListener implements Animation.AnimationListener {
        /**
         * Repeats are ignored; slide never sets a repeat count.
         */
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
