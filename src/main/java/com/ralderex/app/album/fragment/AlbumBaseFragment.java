/*
 * Fragment base whose only behaviour is adding extra top and bottom padding to the created view;
 * the other int fields are just stored for subclasses.
 */
package com.ralderex.app.album.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the gallery and vault pages. Factories set the page's place in its host in the int
 * fields; topPadding and bottomPadding (pixels) are added around the page's view.
 */
public class AlbumBaseFragment extends Fragment {
    protected int topPadding;
    protected int bottomPadding;
    protected int from;
    protected int itemFrom;
    protected int pageNum;
    protected int tabIndex;
    protected int fragmentIndex;
    protected int fragmentType;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (topPadding != 0 || bottomPadding != 0) {
            // The extra padding is added on top of the layout's own padding rather than replacing
            // it.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + topPadding,
                    view.getPaddingRight(), view.getPaddingBottom() + bottomPadding);
        }
    }
}
