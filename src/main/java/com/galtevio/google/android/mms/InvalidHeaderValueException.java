/*
 * MmsException subtype declared by the PDU constructors and the setters that write octet headers.
 */
package com.galtevio.google.android.mms;

public class InvalidHeaderValueException extends MmsException {
    private static final long serialVersionUID = -2053384496042052262L;

    public InvalidHeaderValueException() {
        super();
    }

    public InvalidHeaderValueException(String message) {
        super(message);
    }
}
