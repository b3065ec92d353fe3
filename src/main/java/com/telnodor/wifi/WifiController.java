package com.telnodor.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * The device's Wi-Fi hotspot, reached through WifiManager's hidden hotspot methods by reflection,
 * the way WifiAndroidPlugin reaches them.
 */
public class WifiController
{
    private static WifiManager getWifiManager(Context context)
    {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isHotSpotOn(Context context)
    {
        try
        {
            WifiManager wifiManager = getWifiManager(context);
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifiManager);
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    /**
     * Turns the hotspot on under the given name, or off; returns whether the device took the change.
     */
    public static boolean activeWifiHotSpot(Context context, boolean enable, String name)
    {
        WifiConfiguration configuration = null;
        if (enable)
        {
            configuration = new WifiConfiguration();
            configuration.SSID = name;
        }

        try
        {
            WifiManager wifiManager = getWifiManager(context);
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (Boolean) method.invoke(wifiManager, configuration, enable);
        }
        catch (Exception e)
        {
            Log.d("Unity", "activeWifiHotSpot failed " + e);
            return false;
        }
    }
}
