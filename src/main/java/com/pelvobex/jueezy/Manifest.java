/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.pelvobex.jueezy;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelvobex.jueezy.permission.C2D_MESSAGE";
    }
}
