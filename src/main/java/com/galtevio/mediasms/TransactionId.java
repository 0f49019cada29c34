/*
 * Tap ids use a prefix that extends the plain prefix, so isMediaSms accepts both kinds of id while
 * isTap accepts only tap ids. New ids append the current epoch milliseconds.
 */
package com.galtevio.mediasms;

public class TransactionId {

    private static final String PREFIX = "HELLO_MESSAGE_";
    private static final String TAP_PREFIX = "HELLO_MESSAGE_TAP_";

    public static boolean isMediaSms(String transactionId) {
        return transactionId != null && transactionId.startsWith(PREFIX);
    }

    public static boolean isTap(String transactionId) {
        return transactionId != null && transactionId.startsWith(TAP_PREFIX);
    }

    public static String getNewTransactionId(boolean isTap) {
        return (isTap ? TAP_PREFIX : PREFIX) + System.currentTimeMillis();
    }
}
