/*
 * Exposes a single permission name string constant, nested under a permission class.
 */
package com.galtevio.hello;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galtevio.hello.permission.C2D_MESSAGE";
    }
}
