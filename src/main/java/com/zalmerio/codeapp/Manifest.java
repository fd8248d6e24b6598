/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.zalmerio.codeapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalmerio.codeapp015.permission.C2D_MESSAGE";
    }
}
