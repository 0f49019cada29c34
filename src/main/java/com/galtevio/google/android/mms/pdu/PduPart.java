/*
 * Holds one MMS body part as plain fields that PduPersister fills when loading and reads when
 * storing. Each setter keeps the array or URI it is given without copying, so a later change to
 * that array shows in the part.
 */
package com.galtevio.google.android.mms.pdu;

import android.net.Uri;

/**
 * One body part: its headers, and its data either in memory or behind a data URI.
 */
public class PduPart {
    private byte[] mContentType;
    private byte[] mName;
    private byte[] mFilename;
    /**
     * PduPersister writes no chset column when this is 0.
     */
    private int mCharset;
    private byte[] mContentId;
    private byte[] mContentLocation;
    private byte[] mContentDisposition;
    /**
     * When both this and mDataUri are set, PduPersister stores these bytes and ignores the URI.
     */
    private byte[] mData;
    private Uri mDataUri;

    public byte[] getContentType() {
        return mContentType;
    }

    public void setContentType(byte[] value) {
        mContentType = value;
    }

    public byte[] getName() {
        return mName;
    }

    public void setName(byte[] value) {
        mName = value;
    }

    public byte[] getFilename() {
        return mFilename;
    }

    public void setFilename(byte[] value) {
        mFilename = value;
    }

    /**
     * Returns 0 when no charset is given.
     */
    public int getCharset() {
        return mCharset;
    }

    public void setCharset(int value) {
        mCharset = value;
    }

    public byte[] getContentId() {
        return mContentId;
    }

    public void setContentId(byte[] value) {
        mContentId = value;
    }

    public byte[] getContentLocation() {
        return mContentLocation;
    }

    public void setContentLocation(byte[] value) {
        mContentLocation = value;
    }

    public byte[] getContentDisposition() {
        return mContentDisposition;
    }

    public void setContentDisposition(byte[] value) {
        mContentDisposition = value;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] value) {
        // Setting bytes on a part whose content type is a text type makes PduPersister keep them
        // in the part row instead of a file.
        mData = value;
    }

    public Uri getDataUri() {
        return mDataUri;
    }

    public void setDataUri(Uri value) {
        mDataUri = value;
    }
}
