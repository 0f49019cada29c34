/*
 * Checks phone number normalizing and formatting against the device country, and that each parse
 * is stored per country. With no SIM, the US locale supplies the default country. Numbers from
 * another country get international formatting. Text that cannot be parsed gives null from get,
 * but getIfPossible returns it unchanged. A parse made through NumberFormatter is stored in
 * NormalizedNumberDatabase under the raw number and its region.
 */
package com.galtevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumbersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void normalizesForTheDeviceCountryAndFormatsNationalOrInternational() {
        // The device country falls back to the locale's (US) without a SIM.
        assertEquals("+16502530000", E164NormalizedNumber.get("(650) 253-0000"));
        assertEquals("(650) 253-0000", NumberFormatter.getInstance(context).get("6502530000", "US").display);
        // The number's own country differs from the US default, so it is shown in international
        // form.
        assertEquals("+44 20 7946 0958", NumberFormatter.getInstance(context).get("+442079460958", "US").display);

        assertNull(E164NormalizedNumber.get("not a number"));
        // getIfPossible falls back to the input itself where get gives null.
        assertEquals("not a number", E164NormalizedNumber.getIfPossible("not a number"));
    }

    @Test
    public void keepsEachParseInTheDatabaseForTheCountry() {
        NumberFormatter.getInstance(context).get("02079460958", "GB");

        NormalizedNumberDatabase.Row row = NormalizedNumberDatabase.getInstance(context).get("02079460958", "GB");
        // The E.164 value is stored as a number without the plus: 442079460958.
        assertEquals(Long.valueOf(442079460958L), row.e164);
        assertEquals("020 7946 0958", row.display);
        assertEquals("GB", row.region);
        // Rows are keyed by region too, so the same digits looked up for US find nothing.
        assertNull(NormalizedNumberDatabase.getInstance(context).get("02079460958", "US"));
    }
}
