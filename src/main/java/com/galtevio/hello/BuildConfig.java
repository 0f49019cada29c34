package com.galtevio.hello;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
