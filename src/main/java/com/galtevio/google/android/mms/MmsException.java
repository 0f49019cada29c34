package com.galtevio.google.android.mms;

/**
 * Thrown when a PDU cannot be stored, loaded or given a header value.
 */
public class MmsException extends Exception {
    private static final long serialVersionUID = 4286547120863912504L;

    public MmsException() {
        super();
    }

    public MmsException(String message) {
        super(message);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }
}
