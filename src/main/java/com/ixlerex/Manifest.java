/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.ixlerex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ixlerex.permission.C2D_MESSAGE";
    }
}
