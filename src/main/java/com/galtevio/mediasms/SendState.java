/*
 * Tracks which sends are still pending in two groups: sends not yet written to storage, held as
 * objects, and stored messages, held as numeric ids parsed from their content URIs.
 * storeUnstoredSend moves a send from the first group to the second, and anyInProgress stays true
 * while either group has entries.
 */
package com.galtevio.mediasms;

import android.content.ContentUris;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SendState {

    private final List<UnstoredSend> unstoredSends = new ArrayList<UnstoredSend>();
    private final Set<Long> pduIds = new HashSet<Long>();

    boolean anyInProgress() {
        return !unstoredSends.isEmpty() || !pduIds.isEmpty();
    }

    void addUnstoredSend(UnstoredSend unstoredSend) {
        unstoredSends.add(unstoredSend);
    }

    /**
     * Returns false when the parsed id is already tracked, so the caller can tell that this
     * message is already pending; otherwise the id is added and true is returned.
     */
    boolean addNewResend(Uri pduUri) {
        long pduId = ContentUris.parseId(pduUri);
        if (pduIds.contains(pduId)) {
            return false;
        } else {
            pduIds.add(pduId);
            return true;
        }
    }

    void removeUnstoredSend(UnstoredSend unstoredSend) {
        unstoredSends.remove(unstoredSend);
    }

    void removeUris(Collection<Uri> pduUris) {
        for (Uri pduUri : pduUris) {
            long pduId = ContentUris.parseId(pduUri);
            pduIds.remove(pduId);
        }
    }

    /**
     * The removal and the additions happen in one call, so anyInProgress does not become false
     * between a send leaving the unstored group and its URIs being tracked.
     */
    void storeUnstoredSend(UnstoredSend unstoredSend, Collection<Uri> pduUris) {
        unstoredSends.remove(unstoredSend);

        for (Uri pduUri : pduUris) {
            long pduId = ContentUris.parseId(pduUri);
            pduIds.add(pduId);
        }
    }
}
