/*
 * Opens the settings screen with the same bare intent the settings button sends, and checks that
 * the language list starts with "System default" ticked. It then taps English and checks three
 * things: the choice is saved as "en" under lion_language in the local settings, the tick moves
 * from row 0 to row 1, and pressing back starts NewMainActivity with "from" set to "setting" and
 * Splash false before finishing. Rows are located by adapter position through the row helper, and
 * a row counts as ticked when its selection image is visible.
 */
package com.ralderex.app.main.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralderex.app.R;
import com.ralderex.app.common.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen qualifier makes the list lay out enough rows that the rows the test reads exist
 * as children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SettingsActivityTest {

    /**
     * ListView only keeps child views for rows on screen, so the adapter position is shifted by
     * the first visible position; with nothing scrolled, position 1 is child 1.
     */
    private static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Only VISIBLE counts as ticked; GONE and INVISIBLE both read as unticked.
     */
    private static boolean checked(ListView list, int position) {
        return row(list, position).findViewById(R.id.img_selected_lang).getVisibility() == View.VISIBLE;
    }

    @Test
    public void picksTheAppLanguageAndGoesBackHomeWithoutTheSplash() {
        // What MainGridAdapter sends from the settings button.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        // The list is taken as the first child of the content frame, so the activity's content
        // view must be the ListView itself.
        ListView list = (ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("System default", ((TextView) row(list, 0).findViewById(R.id.txt_lang)).getText().toString());
        assertTrue(checked(list, 0));

        assertEquals("English", ((TextView) row(list, 1).findViewById(R.id.txt_lang)).getText().toString());
        list.performItemClick(row(list, 1), 1, 0);
        // Idling the main looper runs whatever the click posted before the saved preference and
        // the ticks are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en", PreferenceUtils.getLocalSettingShared(settings).getString("lion_language", null));
        assertTrue(checked(list, 1));
        assertFalse(checked(list, 0));

        settings.onBackPressed();
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("setting", home.getStringExtra("from"));
        assertFalse(home.getBooleanExtra("Splash", true));
        assertTrue(settings.isFinishing());
    }
}
