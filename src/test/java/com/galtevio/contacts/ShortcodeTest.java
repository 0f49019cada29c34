package com.galtevio.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShortcodeTest {

    @Test
    public void namesTheShortcodesOfTheDeviceCountryOnly() {
        // Loaded at start for the device country, the locale's (US) without a SIM.
        assertEquals("Customer Care", Shortcode.getShortcodeForNumber("611").getName());
        assertEquals("Directory Assistance", Shortcode.getShortcodeForNumber("411").getName());
        // A GB entry only.
        assertNull(Shortcode.getShortcodeForNumber("118118"));
    }
}
