package com.greedygame.android.utilities;

/**
 * The game's display, set by the agent at init.
 */
public class DisplayUtils {
    public static float screenDensity;
    public static int screenWidth;
    public static int screenHeight;
}
