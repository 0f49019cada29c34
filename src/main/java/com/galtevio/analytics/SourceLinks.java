/*
 * Scans up to 200 received SMS from the last seven days, newest first, for links to the site, and
 * builds an immutable result from them. Every a or map link adds its code to mediaSmsCodes. Only
 * the first i, n or u link found sets one invite field (code, name with optional variant, or
 * hashed sender), and later invite links are ignored. A null cursor yields empty fields and an
 * empty set.
 */
package com.galtevio.analytics;

import android.content.Context;
import android.database.Cursor;

import com.galtevio.android.provider.Telephony;
import com.galtevio.net.PhoneNumberHash;
import com.galtevio.net.UriHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SourceLinks {
    /**
     * Group 1 is the link type, group 2 the first path segment, and group 3 the optional rest of
     * the path starting with a slash. For example, "/n/3/abc" gives "n", "3" and "/abc".
     */
    private static final Pattern LINK = UriHelper.siteUrlPattern("/(i|n|a|map|u)/([^/\\s]+)(/\\S+)?");
    /**
     * Used with matches, so the whole code must be digits to count as a name variant.
     */
    private static final Pattern NAME_VARIANT = Pattern.compile("\\d+");
    /**
     * 7 days times 86,400,000 ms per day is 604,800,000 ms.
     */
    private static final long SEARCH_TIME_WINDOW = 7 * 86400000L;

    public final String inviteCode;
    public final String inviteName;
    public final String inviteNameVariant;
    public final String inviteUntrackedSender;
    public final Set<String> mediaSmsCodes;

    public static SourceLinks find(Context context) {
        String inviteCode = null;
        String inviteName = null;
        String inviteNameVariant = null;
        String inviteUntrackedSender = null;
        Set<String> mediaSmsCodes = new HashSet<>();

        // type == 1 keeps received messages only, and LIMIT in the sort clause caps the rows at
        // 200, newest first.
        long dateLimit = System.currentTimeMillis() - SEARCH_TIME_WINDOW;
        // Received messages of the search time window, newest first
        Cursor c = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{"address", "body"},
                "thread_id != 0 AND (type == 1) AND date > " + dateLimit,
                null,
                "date DESC LIMIT 200");
        if (c != null) {
            try {
                int addrIndex = c.getColumnIndex("address");
                int bodyIndex = c.getColumnIndex("body");
                while (c.moveToNext()) {
                    String body = c.getString(bodyIndex);
                    // Messages without a body are skipped.
                    if (body == null) continue;
                    Matcher m = LINK.matcher(body);
                    while (m.find()) {
                        String type = m.group(1);
                        String code = m.group(2);
                        // Media codes are collected from every message, and repeats collapse in
                        // the set.
                        if (type.equals("a") || type.equals("map")) {
                            mediaSmsCodes.add(code);
                        } else if (inviteCode == null && inviteName == null && inviteUntrackedSender == null) {
                            // Reached only while no invite field is set; because rows come newest
                            // first, the newest invite link wins.
                            if (type.equals("i")) {
                                inviteCode = code;
                                // continue moves to the next match in the same message, where the
                                // guard above now skips further invite links.
                                continue;
                            }
                            if (type.equals("n")) {
                                String path = m.group(3);
                                // "/n/3/abc" sets name "abc" with variant "3". "/n/abc" sets name
                                // "abc" with no variant. "/n/3" has no path, so the name is "3".
                                if (NAME_VARIANT.matcher(code).matches() && path != null) {
                                    inviteName = path.substring(1);
                                    inviteNameVariant = code;
                                } else {
                                    inviteName = code;
                                }
                                continue;
                            }
                            if (type.equals("u")) {
                                // A u link stores a hash of the sender's number, not the code; if
                                // the address is null nothing is set, so an older u link can still
                                // fill it.
                                String address = c.getString(addrIndex);
                                if (address != null) {
                                    inviteUntrackedSender = PhoneNumberHash.getPhoneNumberHash(address);
                                }
                            }
                        }
                    }
                }
            } finally {
                // The cursor closes even if parsing throws.
                c.close();
            }
        }

        return new SourceLinks(inviteCode, inviteName, inviteNameVariant, inviteUntrackedSender, mediaSmsCodes);
    }

    private SourceLinks(String inviteCode, String inviteName, String inviteNameVariant, String inviteUntrackedSender,
                        Set<String> mediaSmsCodes) {
        this.inviteCode = inviteCode;
        this.inviteName = inviteName;
        this.inviteNameVariant = inviteNameVariant;
        this.inviteUntrackedSender = inviteUntrackedSender;
        // Wrapping makes the public set read-only for callers.
        this.mediaSmsCodes = Collections.unmodifiableSet(mediaSmsCodes);
    }
}
