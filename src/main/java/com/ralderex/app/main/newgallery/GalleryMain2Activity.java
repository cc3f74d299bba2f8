/*
 * Reuses the gallery screen with this package's album fragments. Because these fragments are not
 * the types the base class tests for, every hook that receives a page is overridden here, so album
 * data, the menu mode, menu actions and back presses reach them. A tapped photo's file path
 * becomes a file URI, which goes back as the result's data when the screen was started for a
 * result and otherwise opens face retouch; either way the gallery closes.
 */
package com.ralderex.app.main.newgallery;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ralderex.app.beauty.activity.FaceBeautyActivity;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.matisse.internal.entity.Item;

import java.io.File;
import java.util.List;

/**
 * The gallery of the face retouch feature. A tapped photo goes to the caller when started for a
 * result, otherwise straight into face retouch.
 */
public class GalleryMain2Activity extends GalleryMainActivity implements AlbumDetailFragment.MenuUpdater,
        OtherAlbumMediaFragment.ToolbarMenuListener {

    public static void start(Context context) {
        context.startActivity(new Intent(context, GalleryMain2Activity.class));
    }

    @Override
    protected void addPages(List<Fragment> pages) {
        pages.add(AlbumDetailFragment.newInstance(0, 1));
        pages.add(OtherAlbumMediaFragment.newInstance(2, 1));
    }

    public void onItemClick(View view, Item item, int position) {
        Uri uri = Uri.fromFile(new File(item.path));
        // Non-null only when this screen was started with startActivityForResult.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK, new Intent().setData(uri));
        } else {
            FaceBeautyActivity.start(this, uri);
        }
        finish();
    }

    @Override
    protected void onAlbumsLoaded(Fragment page) {
        // Mirrors the base hook for this screen's page types; without it these pages would receive
        // no albums.
        if (page instanceof AlbumDetailFragment) {
            ((AlbumDetailFragment) page).setData(getDefaultAlbum());
        } else if (page instanceof OtherAlbumMediaFragment) {
            ((OtherAlbumMediaFragment) page).setData(getAlbums());
        }
    }

    @Override
    protected boolean isMultipleMode(Fragment page) {
        if (page instanceof AlbumDetailFragment) {
            return ((AlbumDetailFragment) page).getMultipleMode();
        } else if (page instanceof OtherAlbumMediaFragment) {
            return ((OtherAlbumMediaFragment) page).getMultipleMode();
        }
        return false;
    }

    @Override
    protected void runAction(Fragment page, int action) {
        // Same dispatch as the base class, so the shared action ids work on these pages too.
        if (page instanceof AlbumDetailFragment) {
            AlbumDetailFragment f = (AlbumDetailFragment) page;
            runAction(action, f::deleteCheckedPhotos, f::encodeImages, f::shareOneImage, f::editOneImage);
        } else if (page instanceof OtherAlbumMediaFragment) {
            OtherAlbumMediaFragment f = (OtherAlbumMediaFragment) page;
            runAction(action, f::deleteCheckedPhotos, f::encodeImages, f::shareOneImage, f::editOneImage);
        }
    }

    @Override
    protected boolean onPageBack(Fragment page) {
        if (page instanceof AlbumDetailFragment) {
            return ((AlbumDetailFragment) page).onBack();
        } else if (page instanceof OtherAlbumMediaFragment) {
            return ((OtherAlbumMediaFragment) page).onBack();
        }
        return false;
    }
}
