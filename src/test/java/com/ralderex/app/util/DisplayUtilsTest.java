package com.ralderex.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralderex.app.MagicPhotoApplication;
import com.ralderex.app.main.model.adapter.FunctionAdapter.FunctionType;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {

    @Test
    public void functionOrderKeepsTheStringsOrderAndSkipsUnknownAndRepeatedIds() {
        assertEquals(Arrays.asList(FunctionType.F_GALLERY, FunctionType.F_EFFECTS, FunctionType.F_BEAUTY),
                DisplayUtils.transString2MainFunction("6;1;x;42;6;8", ";"));
        assertTrue(DisplayUtils.transString2MainFunction("", ";").isEmpty());
    }

    @Test
    public void lockScreenTimeStringsUseA24HourClockAndWholeMinutes() {
        long tuesday = new GregorianCalendar(2024, Calendar.MARCH, 5, 15, 7, 30).getTimeInMillis();
        assertEquals("15:07", DisplayUtils.getTimeString(tuesday, "HH:mm"));
        assertEquals("03/05", DisplayUtils.getTimeString(tuesday, "MM/dd"));
        assertEquals("Tue", DisplayUtils.getWeekString(tuesday, "EEE", (MagicPhotoApplication) RuntimeEnvironment.getApplication()));
        // Seconds are dropped and hours go past a day.
        assertArrayEquals(new long[]{1, 20}, DisplayUtils.getHMStringByTime(80 * 60000L + 59999));
        assertArrayEquals(new long[]{25, 0}, DisplayUtils.getHMStringByTime(25 * 3600000L));
    }
}
