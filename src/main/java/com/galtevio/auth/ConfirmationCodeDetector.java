/*
 * Extracts a confirmation code from a message, but only when the sender is in a fixed set of
 * numbers and the body matches a pattern.
 */
package com.galtevio.auth;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ConfirmationCodeDetector {

    private final Pattern codeRegex;
    private final Set<String> fromNumbers;

    ConfirmationCodeDetector(Collection<String> fromNumbers, Pattern codeRegex) {
        this.fromNumbers = Collections.unmodifiableSet(new HashSet<String>(fromNumbers));
        this.codeRegex = codeRegex;
    }

    Set<String> getFromNumbers() {
        return fromNumbers;
    }

    String getCode(String fromNumber, String body) {
        String code = null;
        if (fromNumbers.contains(fromNumber)) {
            Matcher m = codeRegex.matcher(body);
            // matches() requires the whole body to match, not just a substring; capture group 1
            // becomes the code.
            if (m.matches()) {
                code = m.group(1);
            }
        }
        return code;
    }

}
