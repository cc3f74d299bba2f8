/*
 * Shows a hair colour guide in which a circle moves out and back twice over the original image,
 * after which the image switches to the changed version and the circle hides. The Builder supplies
 * context and listener to the constructor, and the button only reports to that listener.
 */
package com.ralderex.app.common.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ralderex.app.R;

public class HairGuideDialog extends Dialog {

    private Context context;

    private HairGuideListener listener;

    private ImageView guideImage;

    private View circleView;

    private Button knowButton;

    /**
     * Counts finished passes; reset in onCreate so each creation plays two passes.
     */
    private int animationStep = 0;

    public HairGuideDialog(Builder builder){
        super(builder.context,R.style.custom_dialog);
        this.context = builder.context;
        this.listener = builder.listener;
    }

    private void startCircleAnimation(){
        circleView.setVisibility(View.VISIBLE);
        float circleX = circleView.getTranslationX();
        float circleY = circleView.getTranslationY();
        // Each pass moves the circle from its current translation to 125px right and 100px down
        // and back, both axes together over 1500ms.
        ObjectAnimator frameX = ObjectAnimator.ofFloat(circleView, "translationX", new float[]{circleX, 125f, circleX});
        ObjectAnimator frameY = ObjectAnimator.ofFloat(circleView, "translationY", new float[]{circleY, 100f, circleY});
        AnimatorSet set = new AnimatorSet();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                guideImage.setBackgroundResource(R.drawable.img_hair_guide_original);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The first end restarts the pass and sets the step to 1; the second shows the
                // changed image and hides the circle. The increment runs right after the restart,
                // long before that pass ends.
                if (animationStep == 1) {
                    guideImage.setBackgroundResource(R.drawable.img_hair_guide_change);
                    circleView.setVisibility(View.GONE);
                } else {
                    startCircleAnimation();
                    animationStep++;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.playTogether(frameX, frameY);
        set.setDuration(1500).start();
    }

    public interface HairGuideListener{
        void cancelClicked();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_hair_color_guide);
        knowButton = (Button) findViewById(R.id.btn_know);
        guideImage = (ImageView) findViewById(R.id.img_hair_guide);
        circleView = findViewById(R.id.v_circle);
        // Clicking only calls the listener set on the Builder; nothing here dismisses the dialog.
        knowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.cancelClicked();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                HairGuideDialog.this.cancel();
                HairGuideDialog.this.dismiss();
            }
        });
        animationStep = 0;
        startCircleAnimation();
    }

    /**
     * build passes context and listener to the constructor, which applies the custom_dialog style.
     */
    public static class Builder{

        private Context context;
        private HairGuideListener listener;

        public Builder(Context context){
            this.context = context;
        }

        public Builder setListener(HairGuideListener listener){
            this.listener = listener;
            return this;
        }
        public HairGuideDialog build(){
            return new HairGuideDialog(this);
        }
    }
}
