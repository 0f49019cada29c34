/*
 * Checks that Utils.normalizeName makes names equal despite accents, case and surrounding spaces,
 * while a different spelling stays different.
 */
package com.galtevio.facebooksync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void friendAndContactNamesMatchWithAccentsCaseAndSpacesAside() {
        assertEquals(Utils.normalizeName("José Núñez"), Utils.normalizeName("  jose NUNEZ "));
        // Ł also maps to L, though Unicode gives it no decomposed form.
        assertEquals(Utils.normalizeName("Zoë Łukasiewicz"), Utils.normalizeName("Zoe Lukasiewicz"));
        // An extra letter still differs, so matching is exact after normalising.
        assertNotEquals(Utils.normalizeName("José Núñez"), Utils.normalizeName("Josef Nunez"));
    }
}
