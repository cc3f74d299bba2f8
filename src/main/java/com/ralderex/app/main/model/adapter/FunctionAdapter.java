/*
 * Drives a row of home-screen feature cards. Each FunctionType constant bundles an id, a card
 * colour, an icon, a label and a view id, and the adapter binds one card per entry of the caller's
 * list. showFunction paints a card and stores its constant as a tag on the card's background view.
 * On click, goToFunction reads that tag back to choose which screen to open, which extras to pass
 * and which analytics events to log. Both helpers are static, so other screens can paint and
 * dispatch their own views this way, as long as showFunction runs on a view before goToFunction
 * receives it.
 */
package com.ralderex.app.main.model.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralderex.app.R;
import com.ralderex.app.util.AnalyticsUtils;
import com.ralderex.app.beauty.activity.BeautyActivity;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.grid.activity.GridActivity;
import com.ralderex.app.magic.activity.MagicLocalActivity;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.main.newgallery.GalleryMain2Activity;
import com.ralderex.app.market.activity.EffectsActivity;

import java.util.List;

public class FunctionAdapter extends RecyclerView.Adapter<FunctionAdapter.FunctionViewHolder>
    implements View.OnClickListener{

    /**
     * One constant per feature card; the resource ids are resolved against the Context only when a
     * card is painted, so the constants hold plain ints rather than loaded resources.
     */
    public enum FunctionType{
        F_EFFECTS(1, android.R.color.transparent, R.drawable.ico_effects, R.string.effects_text, R.id.main_function_effects),
        F_ART(2, R.color.main_function_2, R.drawable.ico_art, R.string.magic_text, R.id.main_function_art),
        F_EDIT(3, R.color.main_function_3, R.drawable.ico_edit, R.string.beauty_text, R.id.main_function_edit),
        F_CAMERA(4, R.color.main_function_4, R.drawable.ico_camera, R.string.camera_text, R.id.main_function_camera),
        F_COLLAGE(5, R.color.main_function_5, R.drawable.ico_collage, R.string.grid_text, R.id.main_function_collage),
        F_GALLERY(6, R.color.main_function_6, R.drawable.ico_gallery, R.string.gallery_text, R.id.main_function_gallery),
        F_PIP(7, R.color.main_function_7, R.drawable.ic_pip, R.string.pip_text, R.id.main_function_pip),
        F_BEAUTY(8, R.color.main_function_8, R.drawable.edit_beauty_icon, R.string.retouch_text, R.id.main_function_beauty);

        int typeId;
        /**
         * Colour resource for the card; F_EFFECTS holds transparent, but showFunction never
         * applies it for that constant anyway.
         */
        int cardBgColor;
        int iconRes;
        int textRes;
        int viewId;

        FunctionType(int typeId, int cardBgColor, int iconRes, int textRes, int viewId){
            this.typeId = typeId;
            this.cardBgColor = cardBgColor;
            this.iconRes = iconRes;
            this.textRes = textRes;
            this.viewId = viewId;
        }

        /**
         * Returns the explicit typeId, which runs from 1 to 8 and so is one higher than the enum
         * ordinal, e.g. F_CAMERA gives 4 while its ordinal is 3.
         */
        public int getId(){
            return typeId;
        }

        /**
         * Leaves viewId out of the printed form.
         */
        @Override
        public String toString() {
            return "FunctionType{" +
                    "id=" + typeId +
                    ", cardBgColor=" + cardBgColor +
                    ", iconRes=" + iconRes +
                    ", textRes=" + textRes +
                    '}';
        }
    }

    /**
     * Kept as the caller's reference, so the item count and the bindings follow whatever that list
     * holds when the RecyclerView asks.
     */
    private List<FunctionType> functions;

    public FunctionAdapter(Context context, List<FunctionType> functions) {
        this.context = context;
        this.functions = functions;
    }
    private Context context;

    @Override
    public FunctionAdapter.FunctionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attach=false gives the row its layout params from the parent while
        // letting RecyclerView attach the view itself.
        return new FunctionAdapter.FunctionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_main_function_horizontal,parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // Defers to the base class, which reports the same type for every position, so all cards
        // share one holder layout.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(FunctionViewHolder holder, int position) {
        FunctionType functionType = functions.get(position);
        // Every bind rewrites the type tag on the background view, so a recycled holder always
        // dispatches the card it currently shows.
        showFunction(context, functionType, holder.background, holder.icon, holder.label);
        holder.background.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return functions.size();
    }

    @Override
    public void onClick(View v) {
        // Only clicks from the card background are dispatched; any other view id falls through and
        // does nothing.
        switch (v.getId()){
            case R.id.rl_function_background:
                goToFunction(context, v);
                break;
        }
    }

    /**
     * The icon is held as a plain View because showFunction sets it as the background rather than
     * as an image source.
     */
    public class FunctionViewHolder extends RecyclerView.ViewHolder{
        RelativeLayout background;
        View icon;
        TextView label;

        public FunctionViewHolder(View itemView) {
            super(itemView);
            background = (RelativeLayout)itemView.findViewById(R.id.rl_function_background);
            icon = itemView.findViewById(R.id.v_function_icon);

            label = (TextView)itemView.findViewById(R.id.tv_function_name);
        }

    }

    /**
     * Requires v to carry the tag_function_to tag set by showFunction, since the switch below
     * needs that constant to pick a branch.
     */
    public static void goToFunction(Context context, View v) {
        FunctionAdapter.FunctionType type = (FunctionAdapter.FunctionType)v.getTag(R.id.tag_function_to);
        // The guide tag is optional; without it from stays 0, and only the F_EFFECTS branch reads
        // it.
        int from = 0;
        if(v.getTag(R.id.main_function_effects_guide) != null){
            from = (int)v.getTag(R.id.main_function_effects_guide);
        }

        // Apart from F_BEAUTY, each branch starts its activity and then logs a plain event, plus
        // an extra first-launch event when AnalyticsUtils reports a first launch, so that launch
        // records two events.
        switch (type) {
            case F_ART:
                Intent intent = new Intent();
                intent.setClass(context, MagicLocalActivity.class);
                intent.putExtra("from", "mainPage_btn");
                context.startActivity(intent);
                if (AnalyticsUtils.isFirstLaunch(context)) {
                    AnalyticsUtils.logEvent(context,
                            "主页-魔法-first");
                }
                AnalyticsUtils.logEvent(context, "主页-魔法");
                break;
            case F_CAMERA:
                intent = new Intent(context, CameraActivity.class);
                intent.putExtra("from","mainPage_btn");
                context.startActivity(intent);
                if (AnalyticsUtils.isFirstLaunch(context)) {
                    AnalyticsUtils.logEvent(context, "主页-相机-first");
                }
                AnalyticsUtils.logEvent(context, "主页-相机");
                break;
            case F_COLLAGE:
                intent = new Intent();
                intent.setClass(context, GridActivity.class);
                context.startActivity(intent);
                if (AnalyticsUtils.isFirstLaunch(context)) {
                    AnalyticsUtils
                            .logEvent(context, "主页-拼图-first");
                }
                AnalyticsUtils.logEvent(context, "主页-拼图");
                break;
            case F_PIP:
                intent = new Intent(context, EffectsActivity.class);
                // Opens the same screen as F_EFFECTS but with the int 113; the "from" extra is a
                // String for the art, camera and edit branches and an int for EffectsActivity, so
                // each receiver must read the matching type.
                intent.putExtra("from", 113);
                context.startActivity(intent);
                if (AnalyticsUtils.isFirstLaunch(context)) {
                    AnalyticsUtils.logEvent(context, "主页-相框-first");
                }
                AnalyticsUtils.logEvent(context, "主页-相框");
                break;
            case F_EFFECTS:
                intent = new Intent();
                intent.setClass(context, EffectsActivity.class);
                // Example: a guide tag of 131 passes 131, while a missing tag (from 0) or any
                // other value such as 5 passes 129.
                if(from == 131)
                    intent.putExtra("from", 131);
                else
                    intent.putExtra("from", 129);
                context.startActivity(intent);
                if (AnalyticsUtils.isFirstLaunch(context)) {
                    AnalyticsUtils
                            .logEvent(context, "主页-市场-first");
                }
                AnalyticsUtils.logEvent(context, "主页-市场");
                break;
            case F_GALLERY:
                intent = new Intent();
                intent.setClass(context, GalleryMainActivity.class);
                intent.putExtra("gallery_from", "from_main");
                context.startActivity(intent);
                if (AnalyticsUtils.isFirstLaunch(context)) {
                    AnalyticsUtils.logEvent(context,
                            "主页-相册-first");
                }
                AnalyticsUtils.logEvent(context, "主页-相册");
                break;

            case F_EDIT:
                intent = new Intent();
                // Both extras are set before setClass; the order does not matter because setClass
                // only changes the target component.
                intent.putExtra("ISGETINTO", true);
                intent.putExtra("from", "mainPage_btn");
                intent.setClass(context, BeautyActivity.class);
                context.startActivity(intent);
                if (AnalyticsUtils.isFirstLaunch(context)) {
                    AnalyticsUtils.logEvent(context, "主页-编辑-first");
                }
                AnalyticsUtils.logEvent(context, "主页-编辑");
                break;
            case F_BEAUTY: // 美颜
                // Delegates the launch to the gallery screen's own starter and logs only the plain
                // event, with no first-launch variant.
                GalleryMain2Activity.start(context);
                AnalyticsUtils.logEvent(context, "主页-美颜");

                break;
            default:
                break;
        }
    }

    public static void showFunction(Context context, FunctionAdapter.FunctionType type, View backgroundView, View iconView, TextView labelView){
        // F_EFFECTS keeps whatever background its layout gives it; every other card is filled with
        // its constant's colour.
        if(type != FunctionAdapter.FunctionType.F_EFFECTS){
            backgroundView.setBackgroundColor(context.getResources().getColor(type.cardBgColor));
        }
        iconView.setBackground(context.getResources().getDrawable(type.iconRes));
        labelView.setText(context.getResources().getString(type.textRes));
        // This tag is the only link between a painted card and goToFunction.
        backgroundView.setTag(R.id.tag_function_to, type);
    }

}
