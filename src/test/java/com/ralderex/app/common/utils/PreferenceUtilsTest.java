/*
 * Checks PreferenceUtils.InterstitialCounter with a limit of 2: it allows calls until two
 * increases, then refuses until the stored day changes.
 */
package com.ralderex.app.common.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {

    @Test
    public void dailyCounterStopsAtItsLimitAndStartsAgainOnANewDay() {
        SharedPreferences prefs = PreferenceUtils.getLocalVarShared(RuntimeEnvironment.getApplication());
        // Keys are built from the count_ prefix; the counter's day is stored as count_day in the
        // same preferences.
        PreferenceUtils.InterstitialCounter counter = new PreferenceUtils.InterstitialCounter(prefs, "count_", 2);
        assertTrue(counter.isAvailable2Call());
        counter.increase();
        assertTrue(counter.isAvailable2Call());
        counter.increase();
        assertFalse(counter.isAvailable2Call());

        // Moving the stored day back by one acts as a new day without touching the clock.
        int yesterday = prefs.getInt("count_day", 0) - 1;
        prefs.edit().putInt("count_day", yesterday).commit();
        assertTrue(counter.isAvailable2Call());
    }
}
