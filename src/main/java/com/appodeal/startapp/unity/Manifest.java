/*
 * Exposes one permission name as a constant nested under permission.
 */
package com.appodeal.startapp.unity;

@SuppressWarnings("all")
public final class Manifest {
	
    public static final class permission {
        /**
         * A compile-time constant, so code that uses it gets the string copied in.
         */
        public static final String C2D_MESSAGE = "com.telnodor.tabletennis3D.permission.C2D_MESSAGE";
    }
}
