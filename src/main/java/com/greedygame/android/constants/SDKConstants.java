/*
 * Builds, on the first getInstance, a fixed map of values that requests carry: the package name
 * and version name read from the package manager, and fixed SDK and beacon version strings. The
 * constructor reads GreedyGameAgent.getAppContext, so the first call must come after init has set
 * the context; otherwise it throws NullPointerException.
 */
package com.greedygame.android.constants;

import android.content.Context;
import android.content.pm.PackageManager;

import com.greedygame.android.agent.GreedyGameAgent;

import java.util.HashMap;

/**
 * The SDK's own values that requests carry: the game's bundle and version, and the SDK's versions.
 */
public class SDKConstants {
    private static SDKConstants mInstance;
    private final HashMap<String, String> sdkMap = new HashMap<String, String>();

    private SDKConstants() {
        Context context = GreedyGameAgent.getAppContext();
        sdkMap.put(RequestConstants.BUNDLE, context.getPackageName());
        try {
            sdkMap.put(RequestConstants.APP_VERSION, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The version is stored as null when the package manager does not find the package.
            sdkMap.put(RequestConstants.APP_VERSION, null);
        }
        sdkMap.put(RequestConstants.SDK_V, "8.1");
        sdkMap.put(RequestConstants.SDK_N, "9");
        sdkMap.put(BeaconConstants.VERSION_NAME, "1");
        sdkMap.put(RequestConstants.DEATHSTAR_VERSION_NAME, "1");
    }

    /**
     * Created once, on first use; later calls return the same map.
     */
    public static synchronized SDKConstants getInstance() {
        if (mInstance == null) {
            mInstance = new SDKConstants();
        }
        return mInstance;
    }

    public String getPackageName() {
        return sdkMap.get(RequestConstants.BUNDLE);
    }

    public String getValue(String key) {
        return sdkMap.get(key);
    }
}
