/*
 * Shows the device's photos in two pager tabs, the camera album and the list of other albums, fed
 * by an AlbumLoader whose callback sorts the albums and hands them to whichever pages are
 * attached. The options menu is rebuilt whenever a page changes mode or the tab changes. In
 * multiple selection its actions are forwarded to the current page; in the collage picker a done
 * item returns the collected photos as the result; otherwise a vault entry opens. Subclasses swap
 * the pages by overriding addPages together with the page hooks that test each fragment's type.
 */
package com.ralderex.app.main.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.ralderex.app.R;
import com.ralderex.app.album.activity.VaultActivity;
import com.ralderex.app.album.fragment.AlbumMediaFragment;
import com.ralderex.app.album.fragment.OtherAlbumMediaFragment;
import com.ralderex.app.common.activity.BaseActivity2;
import com.ralderex.app.grid.activity.GridActivity;
import com.ralderex.app.lockshow.FragmentListPagerAdapter;
import com.ralderex.app.matisse.internal.entity.Album;
import com.ralderex.app.matisse.internal.entity.Item;
import com.ralderex.app.matisse.internal.model.AlbumLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The gallery: all photos and the album list as two tabs. "gallery_from" names the caller; the
 * editors use it as a picker that returns one photo, the collage screen to collect several. In
 * multiple selection the menu deletes, moves to the vault, shares or edits the selected photos.
 */
public class GalleryMainActivity extends BaseActivity2 implements AlbumMediaFragment.MenuUpdater,
        OtherAlbumMediaFragment.MenuUpdater, AlbumLoader.AlbumCallback {
    /**
     * These four ids must stay consecutive: onOptionsItemSelected forwards every id from
     * ACTION_DELETE to ACTION_EDIT to the current page.
     */
    protected static final int ACTION_DELETE = Menu.FIRST;
    protected static final int ACTION_VAULT_MOVE = Menu.FIRST + 1;
    protected static final int ACTION_SHARE = Menu.FIRST + 2;
    protected static final int ACTION_EDIT = Menu.FIRST + 3;
    /**
     * The next two ids lie outside that range and are handled by the activity itself.
     */
    private static final int ACTION_VAULT_OPEN = Menu.FIRST + 4;
    private static final int ACTION_GRID_DONE = Menu.FIRST + 5;

    public long createTimeMillis;
    private String mFrom;
    private final List<Album> albums = new ArrayList<>();
    private Album defaultAlbum;
    private final AlbumLoader albumLoader = new AlbumLoader();
    private final List<Fragment> pages = new ArrayList<>();
    /**
     * Photos collected for the collage screen, kept in tap order without duplicates and returned
     * as "grid_selected_photos".
     */
    private final ArrayList<Item> gridSelection = new ArrayList<>();
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createTimeMillis = System.currentTimeMillis();
        mFrom = getIntent().getStringExtra("gallery_from");
        setContentView(R.layout.activity_gallery_main);
        setTitle(R.string.gallery_main_my_album);
        // Pages are added before the adapter is created, since the adapter receives this list.
        addPages(pages);
        pager = (ViewPager) findViewById(R.id.gallery_pager);
        pager.setAdapter(new FragmentListPagerAdapter(getSupportFragmentManager(), pages, this));
        TabLayout tabs = (TabLayout) findViewById(R.id.gallery_tabs);
        tabs.setupWithViewPager(pager);
        // Tab titles can only be set once setupWithViewPager has made one tab per page, so
        // addPages must supply at least two pages.
        tabs.getTabAt(0).setText(R.string.gallery_main_my_album);
        tabs.getTabAt(1).setText(R.string.gallery_main_other_album);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle(position == 0 ? R.string.gallery_main_my_album : R.string.gallery_main_other_album);
                // The menu depends on the current page's mode, so it is rebuilt on every tab
                // change.
                supportInvalidateOptionsMenu();
            }
        });
        albumLoader.onCreate(this, this);
        // The callback arrives later in onAlbumLoad; until then getAlbums() is empty and
        // getDefaultAlbum() is null.
        albumLoader.loadAlbums();
    }

    protected void addPages(List<Fragment> pages) {
        pages.add(AlbumMediaFragment.newInstance(0, 0));
        pages.add(OtherAlbumMediaFragment.newInstance(0, 1));
    }

    /** The page at position, as the pager's fragment manager holds it. */
    protected Fragment page(int position) {
        // The tag is the one FragmentPagerAdapter gives the fragments it adds, so after the
        // activity is recreated this finds the restored fragment rather than the fresh, unattached
        // instance in pages; the list entry is only the fallback.
        Fragment f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
        return f != null ? f : pages.get(position);
    }

    public String getmFrom() {
        return mFrom;
    }

    /** Every album except the one of all photos. */
    public List<Album> getAlbums() {
        return albums;
    }

    /** "My album": the camera's folder, null while it holds no photo. */
    public Album getDefaultAlbum() {
        return defaultAlbum;
    }

    public void reLoadData() {
        albumLoader.restartLoadAlbums();
    }

    public void updateToolbarTitle(String title) {
        setTitle(title);
    }

    public void updateToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    @Override
    public void updateMenu(int from) {
        supportInvalidateOptionsMenu();
    }

    /** Collects photos for the collage screen, which gets them back from the menu's done. */
    public void updateGridSelect(Item photo) {
        // Relies on Item equality, so tapping a photo twice adds it once; the menu is still
        // rebuilt to refresh the count.
        if (!gridSelection.contains(photo)) {
            gridSelection.add(photo);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onAlbumLoad(Cursor cursor) {
        albums.clear();
        // Reset before reading so an album that vanished since the last load leaves no stale
        // default.
        defaultAlbum = null;
        File cameraFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (cursor != null) {
            // Rewinds the cursor, since a reloaded cursor may already sit past its first row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Album album = Album.valueOf(cursor);
                if (!"-1".equals(album.getId())) {
                    albums.add(album);
                    // An album counts as the camera one when its cover file lies directly in
                    // DCIM/Camera, e.g. a cover of .../DCIM/Camera/IMG_1.jpg; if several match,
                    // the last one read wins.
                    if (cameraFolder.equals(new File(album.getCoverPath()).getParentFile())) {
                        defaultAlbum = album;
                    }
                }
            }
        }
        for (int i = 0; i < pages.size(); i++) {
            Fragment f = page(i);
            // Only pages that are already attached are handed data here.
            if (f.isAdded()) {
                onAlbumsLoaded(f);
            }
        }
    }

    @Override
    public void onAlbumReset() {
    }

    /**
     * Hook for subclasses: each page type gets the data it shows, the camera album or the list of
     * other albums.
     */
    protected void onAlbumsLoaded(Fragment page) {
        if (page instanceof AlbumMediaFragment) {
            ((AlbumMediaFragment) page).setData(defaultAlbum);
        } else if (page instanceof OtherAlbumMediaFragment) {
            ((OtherAlbumMediaFragment) page).setData(albums);
        }
    }

    protected boolean isMultipleMode(Fragment page) {
        if (page instanceof AlbumMediaFragment) {
            return ((AlbumMediaFragment) page).getMultipleMode();
        } else if (page instanceof OtherAlbumMediaFragment) {
            return ((OtherAlbumMediaFragment) page).getMultipleMode();
        }
        return false;
    }

    /** Runs a menu action on the selection of the page. */
    protected void runAction(Fragment page, int action) {
        if (page instanceof AlbumMediaFragment) {
            AlbumMediaFragment f = (AlbumMediaFragment) page;
            runAction(action, f::deleteCheckedPhotos, f::encodeImages, f::shareOneImage, f::editOneImage);
        } else if (page instanceof OtherAlbumMediaFragment) {
            OtherAlbumMediaFragment f = (OtherAlbumMediaFragment) page;
            runAction(action, f::deleteCheckedPhotos, f::encodeImages, f::shareOneImage, f::editOneImage);
        }
    }

    /** Runs the one of a page's selection operations that the menu action names. */
    protected static void runAction(int action, Runnable delete, Runnable moveToVault, Runnable share, Runnable edit) {
        // Any other action id does nothing.
        if (action == ACTION_DELETE) {
            delete.run();
        } else if (action == ACTION_VAULT_MOVE) {
            moveToVault.run();
        } else if (action == ACTION_SHARE) {
            share.run();
        } else if (action == ACTION_EDIT) {
            edit.run();
        }
    }

    /** True when the page used the back press (leaving selection or an open album). */
    protected boolean onPageBack(Fragment page) {
        if (page instanceof AlbumMediaFragment) {
            return ((AlbumMediaFragment) page).onBack();
        } else if (page instanceof OtherAlbumMediaFragment) {
            return ((OtherAlbumMediaFragment) page).onBack();
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before onCreate has set up the pager there is no page to ask, so no menu is shown.
        if (pager == null) {
            return false;
        }
        if (isMultipleMode(page(pager.getCurrentItem()))) {
            menu.add(Menu.NONE, ACTION_DELETE, 0, R.string.label_delete);
            menu.add(Menu.NONE, ACTION_VAULT_MOVE, 1, R.string.label_move_to_vault);
            menu.add(Menu.NONE, ACTION_SHARE, 2, R.string.label_share);
            menu.add(Menu.NONE, ACTION_EDIT, 3, R.string.beauty_text);
        } else if (GridActivity.class.getSimpleName().equals(mFrom)) {
            menu.add(Menu.NONE, ACTION_GRID_DONE, 0, getString(R.string.label_done) + " (" + gridSelection.size() + ")")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (getCallingActivity() == null) {
            menu.add(Menu.NONE, ACTION_VAULT_OPEN, 0, R.string.title_privacy_gallery);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ACTION_VAULT_OPEN) {
            startActivity(new Intent(this, VaultActivity.class));
        } else if (id == ACTION_GRID_DONE) {
            Intent data = new Intent();
            // The whole list goes back, so the caller receives the photos in the order they were
            // collected.
            data.putExtra("grid_selected_photos", gridSelection);
            setResult(RESULT_OK, data);
            finish();
        } else if (id >= ACTION_DELETE && id <= ACTION_EDIT) {
            // Forwards to the page on screen, whose selection the action works on.
            runAction(page(pager.getCurrentItem()), id);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The page gets the back press first; the activity closes only when the page did not use
        // it.
        if (!onPageBack(page(pager.getCurrentItem()))) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the albumLoader.onCreate call made in onCreate.
        albumLoader.onDestroy();
        super.onDestroy();
    }
}
