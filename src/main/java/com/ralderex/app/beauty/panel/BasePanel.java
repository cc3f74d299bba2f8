/*
 * Inflates a layout resource into a detached root view and gives panel subclasses that view and
 * lookups of its child views.
 */
package com.ralderex.app.beauty.panel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class BasePanel {

    protected View rootView;

    public BasePanel(Context context, int layoutId) {

        rootView = LayoutInflater.from(context).inflate(layoutId, null);
    }


    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public View getView() {
        return rootView;
    }

}
