/*
 * Checks that DisplayUtils.transString2MainFunction turns a separated id string into FunctionType
 * values in the string's order.
 */
package com.ralderex.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralderex.app.main.model.adapter.FunctionAdapter.FunctionType;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {

    @Test
    public void functionOrderKeepsTheStringsOrderAndSkipsUnknownAndRepeatedIds() {
        // Six tokens give three entries: read with the expected list, 6, 1 and 8 map to F_GALLERY,
        // F_EFFECTS and F_BEAUTY, while x, 42 and the second 6 are dropped.
        assertEquals(Arrays.asList(FunctionType.F_GALLERY, FunctionType.F_EFFECTS, FunctionType.F_BEAUTY),
                DisplayUtils.transString2MainFunction("6;1;x;42;6;8", ";"));
        // An empty string yields an empty list, not null.
        assertTrue(DisplayUtils.transString2MainFunction("", ";").isEmpty());
    }
}
