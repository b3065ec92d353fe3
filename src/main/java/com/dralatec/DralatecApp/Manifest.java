/*
 * Holds the C2D_MESSAGE permission name as a compile-time constant for this package.
 */
package com.dralatec.DralatecApp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.telnodor.tabletennis3D.permission.C2D_MESSAGE";
    }
}
