package com.galtevio;

/**
 * Permission name constants; C2D_MESSAGE is scoped under com.galtevio.hello.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galtevio.hello.permission.C2D_MESSAGE";
    }
}
