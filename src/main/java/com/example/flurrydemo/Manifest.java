/*
 * Holds one permission name string as a compile-time constant.
 */
package com.example.flurrydemo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.telnodor.tabletennis3D.permission.C2D_MESSAGE";
    }
}
