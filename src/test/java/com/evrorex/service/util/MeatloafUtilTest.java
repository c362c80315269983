package com.evrorex.service.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A token as AuthHelper stores it (e) and AuthProvider reads it back (isMeat). */
@RunWith(RobolectricTestRunner.class)
public class MeatloafUtilTest {

    @Test
    public void storedTokenIsMarkedAndReadsBack() throws Exception {
        String stored = MeatloafUtil.e("user-token-42");
        assertTrue(MeatloafUtil.isMeat(stored));
        // e leaves a value it takes for already encrypted as it is
        assertEquals(stored, MeatloafUtil.e(stored));
    }
}
