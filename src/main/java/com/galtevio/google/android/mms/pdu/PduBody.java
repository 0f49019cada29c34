package com.galtevio.google.android.mms.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a multipart message body, in order.
 */
public class PduBody {
    private final List<PduPart> mParts = new ArrayList<PduPart>();

    public void addPart(PduPart part) {
        mParts.add(part);
    }

    public int getPartsNum() {
        return mParts.size();
    }

    public PduPart getPart(int index) {
        return mParts.get(index);
    }
}
