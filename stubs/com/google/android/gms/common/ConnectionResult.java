package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult: the result codes of an availability check.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
