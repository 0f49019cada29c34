package com.leanplum.callbacks;

/**
 * Stand-in for the Leanplum SDK's StartCallback: told whether start succeeded.
 */
public abstract class StartCallback {

    public abstract void onResponse(boolean success);
}
