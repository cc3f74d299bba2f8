/*
 * Builds the four-tab effect market in a ViewPager, opens it on the tab that matches the caller's
 * launch code, and notifies a tab each time it is selected. The launch code lives in the static
 * launchFrom, which EffectArtActivity also writes and the tabs and detail screens read. A choice
 * coming back from a detail screen is either returned to the caller or forwarded to a camera
 * start, and then the market closes.
 */
package com.ralderex.app.market.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import com.ralderex.app.R;
import com.ralderex.app.camera.activity.CameraActivity;
import com.ralderex.app.market.adapter.EffectPagerAdapter;
import com.ralderex.app.market.effect.BaseErrorFragment;
import com.ralderex.app.market.effect.EffectArtFragment;
import com.ralderex.app.market.effect.EffectFilterFragment;
import com.ralderex.app.market.effect.EffectPipFragment;
import com.ralderex.app.market.effect.EffectStickerFragment;

/**
 * The effect market: sticker, filter, PIP frame and art style tabs. The int "from" extra is the
 * launch code the tabs and detail screens route by; it also picks the first tab shown.
 */
public class EffectsActivity extends MarketBaseActivity {
    /** Launch code of the latest market start; the main screen resets it to 0. */
    public static int launchFrom;

    /**
     * The fragment array keys, the pager positions and the title array indexes must all agree with
     * these tab numbers.
     */
    private static final int TAB_STICKER = 0;
    private static final int TAB_FILTER = 1;
    private static final int TAB_PIP = 2;
    private static final int TAB_ART = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Written before the fragments are built, so the tabs see this visit's code; it is 0 when
        // the extra is missing.
        launchFrom = getIntent().getIntExtra("from", 0);
        setContentView(R.layout.activity_effects);
        setTitle(R.string.effects_text);

        SparseArray<BaseErrorFragment> fragments = new SparseArray<>();
        fragments.put(TAB_STICKER, EffectStickerFragment.newInstance(true));
        fragments.put(TAB_FILTER, new EffectFilterFragment());
        fragments.put(TAB_PIP, EffectPipFragment.newInstance(getString(R.string.pip_text)));
        fragments.put(TAB_ART, EffectArtFragment.newInstance(true));
        ViewPager pager = (ViewPager) findViewById(R.id.effects_view_pager);
        pager.setAdapter(new EffectPagerAdapter(getSupportFragmentManager(), this, fragments));
        TabLayout tabs = (TabLayout) findViewById(R.id.effects_tab_layout);
        tabs.setupWithViewPager(pager);
        int[] titles = {R.string.sticker_text, R.string.filter_text, R.string.pip_text, R.string.magic_text};
        // Titles are set after setupWithViewPager, which creates one tab per pager page.
        for (int i = 0; i < titles.length; i++) {
            tabs.getTabAt(i).setText(titles[i]);
        }
        // The switch is not animated, and because the listener is added afterwards, this first
        // selection does not call onPageSelected.
        pager.setCurrentItem(tabFor(launchFrom), false);
        // A tab that is shown again retries its catalogue when the last request failed.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                fragments.get(position).onPageSelected();
            }
        });
    }

    /**
     * Filter codes: 64 camera, 65 editor, 133 main filter cell. Sticker codes: 81 editor, 83
     * camera, 132 main sticker cell. Frame codes: 112 PIP editor, 113 main PIP button. Art: 96.
     */
    private static int tabFor(int code) {
        // For example, 65 opens the filter tab, 112 the frame tab, and 0 or any unlisted code the
        // sticker tab.
        switch (code) {
            case 64:
            case 65:
            case 133:
                return TAB_FILTER;
            case 112:
            case 113:
                return TAB_PIP;
            case 96:
                return TAB_ART;
            default:
                return TAB_STICKER;
        }
    }

    /**
     * Detail screens (requests 32, 33, 34) answer with RESULT_OK when the opener of the market
     * wants the choice back. It is passed on as this screen's result, or, for the camera, which
     * opens the market without waiting for a result, handed to a camera start as the tabs do.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && requestCode >= 32 && requestCode <= 34) {
            // getCallingActivity is null when the market was started without asking for a result.
            // Together with a camera code (64 filter, 83 sticker), the choice then goes to a new
            // camera start.
            if (getCallingActivity() == null && (launchFrom == 64 || launchFrom == 83)) {
                startActivity(new Intent(this, CameraActivity.class).putExtras(data));
            } else {
                setResult(RESULT_OK, data);
            }
            // The market closes after a choice in both cases.
            finish();
        }
    }
}
