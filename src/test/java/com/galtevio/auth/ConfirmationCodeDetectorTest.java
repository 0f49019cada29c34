package com.galtevio.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfirmationCodeDetectorTest {

    private final ConfirmationCodeDetector detector = new ConfirmationCodeDetector(
            Arrays.asList("+15550100", "+15550101"), Pattern.compile("Your code is (\\d{4})"));

    @Test
    public void takesTheCodeOnlyFromAListedSenderWhenTheWholeBodyMatches() {
        assertEquals("1234", detector.getCode("+15550101", "Your code is 1234"));
        assertNull(detector.getCode("+15550199", "Your code is 1234"));
        assertNull(detector.getCode("+15550100", "Your code is 1234 now"));
    }
}
