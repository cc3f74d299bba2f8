package com.ralderex.app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUtilsTest {

    @Test
    public void theRecoveryEmailCheckWantsOneAtAndADottedDomain() {
        assertTrue(AnalyticsUtils.checkEmailFormat("jo.smith+vault@mail.example.co"));
        assertTrue(AnalyticsUtils.checkEmailFormat(" me@example.com "));
        for (String bad : new String[]{"", "me@example", "me.example.com", "@example.com", "me@@example.com",
                "me you@example.com", "me@.com"}) {
            assertFalse(bad, AnalyticsUtils.checkEmailFormat(bad));
        }
    }
}
