/*
 * Extends the PIN lock so that passing it shows the vault's image grid instead of finishing. A
 * full-screen black ImageView lies over the content for viewing one photo; it stays hidden until
 * showImageDetail, and a tap or Back closes it. After a restore the grid fragment is found again,
 * and whether it exists decides if the reset-PIN menu item appears.
 */
package com.ralderex.app.album.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralderex.app.R;
import com.ralderex.app.album.fragment.VaultImageFragment;
import com.ralderex.app.album.vault.EncryptedImageLoader;
import com.ralderex.app.album.vault.VaultDataManager;
import com.ralderex.app.album.vault.model.pojo.VaultFileState;

import java.util.List;

/**
 * The private photo vault behind the PIN lock. A tapped photo is decrypted into a full-screen
 * view; the menu changes the PIN.
 */
public class VaultActivity extends PrivacyLockActivity implements VaultImageFragment.ImageDetailListener {
    private static final int ACTION_RESET_PIN = Menu.FIRST;

    private VaultImageFragment vaultFragment;
    private ImageView detailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the FragmentManager has already restored the grid. It is given its data
        // again here, so onUnlocked reuses it instead of adding a second one.
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof VaultImageFragment) {
                // setVaultData returns the fragment, which lets the call be chained into the
                // assignment.
                vaultFragment = ((VaultImageFragment) page).setVaultData(VaultDataManager.getInstance().getPrivacyFileByFolderId(1));
            }
        }
        detailView = new ImageView(this);
        detailView.setBackgroundColor(Color.BLACK);
        detailView.setVisibility(View.GONE);
        detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailView.setVisibility(View.GONE);
            }
        });
        // Added once per onCreate, on top of the content frame that also holds the fragment pages.
        addContentView(detailView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onUnlocked() {
        if (vaultFragment == null) {
            // A grid found in onCreate is reused. Otherwise one is created here on the first
            // unlock.
            vaultFragment = new VaultImageFragment().setVaultData(VaultDataManager.getInstance().getPrivacyFileByFolderId(1));
        }
        showPage(vaultFragment);
        // Rebuilds the menu so the reset item appears now that vaultFragment is set.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void showImageDetail(List<VaultFileState> vaultItems, int position, VaultFileState state) {
        if (state == null || state.file == null) {
            return;
        }
        // Loads through EncryptedImageLoader instead of Glide's default loader, so privacyPath is
        // read through that loader.
        Glide.with(this).using(new EncryptedImageLoader()).load(state.file.privacyPath).into(detailView);
        detailView.setVisibility(View.VISIBLE);
        // Pages added to the content frame later would otherwise draw above the detail view.
        detailView.bringToFront();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (vaultFragment != null) {
            menu.add(Menu.NONE, ACTION_RESET_PIN, 0, R.string.vault_set_pin_title);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ACTION_RESET_PIN) {
            // The PIN page replaces the visible grid, and showPage only hides the grid. Confirming
            // the new PIN leads back to onUnlocked, which shows the same grid again.
            showPin(MODE_RESET);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the photo, then leaves the grid's multiple mode, and only then goes to
        // the default handling.
        if (detailView.getVisibility() == View.VISIBLE) {
            detailView.setVisibility(View.GONE);
        } else if (vaultFragment != null && vaultFragment.isVisible() && vaultFragment.isMultipleMode()) {
            vaultFragment.onBack();
        } else {
            super.onBackPressed();
        }
    }
}
