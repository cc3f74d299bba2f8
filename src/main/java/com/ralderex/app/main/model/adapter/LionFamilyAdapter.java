/*
 * Lists FamilyApp entries as rows of logo, name and action button text. The logo is loaded by
 * Glide from iconUrl. The button reads the use_now string when the app's package is installed;
 * otherwise it reads the entry's own buttonText when that is non-empty. A null list gives zero
 * rows.
 */
package com.ralderex.app.main.model.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lionmobi.family.model.FamilyApp;
import com.ralderex.app.R;
import com.ralderex.app.util.DisplayUtils;

import java.util.List;

public class LionFamilyAdapter extends BaseAdapter {
    private Context context;
    private List<FamilyApp> apps;

    public LionFamilyAdapter(Context context, List<FamilyApp> apps) {
        this.context = context;
        this.apps = apps;
    }

    public int getCount() {
        return this.apps == null ? 0 : this.apps.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Reuses the offered view when there is one, but looks each child up again on every bind
     * because no holder is cached.
     */
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            view = layoutInflater.inflate(R.layout.item_lion_family, null);
        }
        FamilyApp appBean = this.apps.get(position);
        // Any exception while binding is printed, and the row is still returned as far as it was
        // filled.
        try {
            ImageView iv = (ImageView) view.findViewById(R.id.lion_app_logo);
            Glide.with(this.context).load(appBean.iconUrl).into(iv);
            ((TextView) view.findViewById(R.id.lion_app_name)).setText(appBean.name);
            TextView textView = (TextView) view.findViewById(R.id.lion_app_btn);
            if (DisplayUtils.isAppInstalled(this.context, appBean.packageName)) {
                textView.setText(this.context.getString(R.string.use_now));
            }
            else{
                // When buttonText is empty, the button text is left unchanged from what the view
                // already held.
                if(!TextUtils.isEmpty(appBean.buttonText)){
                    textView.setText(appBean.buttonText);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
