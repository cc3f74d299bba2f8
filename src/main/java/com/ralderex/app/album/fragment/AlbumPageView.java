/*
 * Builds a full-page ImageView for the one Item in the fragment arguments and loads the item's
 * content URI with Glide once the view exists. Touches are routed through a GestureDetector. Zoom
 * scales the view itself, so resetView undoes it without reloading the image.
 */
package com.ralderex.app.album.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralderex.app.album.activity.MediaPreviewActivity;
import com.ralderex.app.matisse.internal.entity.Item;

/**
 * One page of the photo preview. A tap shows or hides the preview's bars, a double tap zooms
 * the photo to twice its size and back.
 */
public class AlbumPageView extends Fragment {
    private static final String ARG_ITEM = "args_item";
    private ImageView imageView;

    public static AlbumPageView newInstance(Item item) {
        AlbumPageView page = new AlbumPageView();
        Bundle args = new Bundle();
        // The Item is kept as a Parcelable argument, so the page can rebuild from it when the
        // fragment is recreated.
        args.putParcelable(ARG_ITEM, item);
        page.setArguments(args);
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the touch stream coming; without it,
                // the detector never sees a tap complete.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // onSingleTapConfirmed fires only after the double-tap timeout, so a double tap
                // zooms without also toggling the bars.
                if (getActivity() instanceof MediaPreviewActivity) {
                    ((MediaPreviewActivity) getActivity()).updateVisibility();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any scale above 1 goes back to 1, otherwise to 2. The view scales around its
                // centre, which is the default pivot.
                float scale = imageView.getScaleX() > 1f ? 1f : 2f;
                imageView.setScaleX(scale);
                imageView.setScaleY(scale);
                return true;
            }
        });
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        return imageView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Item item = getArguments() == null ? null : (Item) getArguments().getParcelable(ARG_ITEM);
        // Ad pages and items with no URI get no image.
        if (item != null && !item.isAD() && item.getContentUri() != null) {
            Glide.with(this).load(item.getContentUri()).into(imageView);
        }
    }

    public void resetView() {
        if (imageView != null) {
            imageView.setScaleX(1f);
            imageView.setScaleY(1f);
        }
    }
}
