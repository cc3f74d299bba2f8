/*
 * Backs a single-choice language list: each row shows one string from the given array, and a check
 * icon appears only on the row whose position equals selectedIndex. setSelectIndex only moves that
 * marker; the adapter does not call notifyDataSetChanged itself, so the caller must do so before
 * visible rows change.
 */
package com.ralderex.app.main.model.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderex.app.R;

public class LanguageAdapter extends BaseAdapter {


    private String[] languages;
    private Context context;

    private int selectedIndex;

    public LanguageAdapter(Context context, String[] languages, int selectedIndex) {
        this.languages = languages;
        this.context = context;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return languages.length;
    }

    @Override
    public Object getItem(int position) {
        return languages[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated only when no recycled view is offered, and its looked-up children
        // are cached in the tag so reuse skips findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.language_item_layout, null);
            holder = new ViewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.txt_lang);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.img_selected_lang);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.checkIcon.setImageResource(R.drawable.gou);

        // Both branches set visibility because a recycled row may have been the checked one; e.g.
        // with selectedIndex 2 only position 2 shows the icon, and with -1 no row does.
        if (selectedIndex == position) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }

        holder.title.setText(languages[position]);

        return convertView;
    }

    class ViewHolder {
        TextView title;
        ImageView checkIcon;
    }

    public void setSelectIndex(int index) {
        selectedIndex = index;
    }

}
