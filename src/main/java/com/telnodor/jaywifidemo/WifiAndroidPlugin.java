/*
 * Bridges a Unity game to the Android Wi-Fi, location and hotspot APIs. Constructing it with the
 * Unity activity stores that activity and the WifiManager in static fields, and registers a
 * receiver that forwards each batch of scan results to the Unity object "WifiController" as a JSON
 * array of SSIDs. The static methods read those fields, so the constructor must run before any of
 * them is called. HasRequiredPermissionForJoinHotspot gates scanning,
 * HasRequiredPermissionForCreateHotspot gates hotspot changes, and hotspot control goes through
 * WifiManager methods found by reflection. Results come back as int codes: 1 for success, 0 for
 * failure, negative values for missing prerequisites.
 */
package com.telnodor.jaywifidemo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class WifiAndroidPlugin
{
    /**
     * Both fields are shared by every static method and stay null until the constructor runs, so a
     * static call made earlier throws NullPointerException.
     */
    private static Activity activity;
    private static WifiManager wifiManager;

    /**
     * Each construction overwrites both static fields and registers another receiver, so with two
     * instances every scan result reaches Unity twice.
     */
    public WifiAndroidPlugin(Activity unityActivity)
    {
        activity = unityActivity;
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        activity.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Duplicates are kept: two access points broadcasting the same name give two
                // identical entries in the list.
                List<ScanResult> list = wifiManager.getScanResults();
                ArrayList<String> result = new ArrayList<String>();

                for (ScanResult item : list)
                {
                    Log.d("Unity", item.toString());

                    result.add(item.SSID);
                }

                // For example, networks named A and B are sent as ["A","B"], and an empty result
                // list is sent as [].
                UnityPlayer.UnitySendMessage("WifiController", "WifiScanResult", new JSONArray(result).toString());
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    public static boolean IsWifiEnabled()
    {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Returns the result of setWifiEnabled directly; true means the request was accepted, not that
     * the radio has already changed state.
     */
    public static boolean WifiChangeState(boolean isOn)
    {
        Log.d("Unity", "WifiChangeState " + isOn);

        return wifiManager.setWifiEnabled(isOn);
    }

    /**
     * Returns -1 if fine location is not granted, and also fires the permission dialog. Returns -2
     * if it is granted but GPS is off, and 1 otherwise. Below API 23 it returns 1 without checking
     * anything.
     */
    public static int HasRequiredPermissionForJoinHotspot()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Log.d("Unity", "Andorid M or grater");

            if (!PermissionManager.HasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                Log.d("Unity", "asking permission for location");
                PermissionManager.RequestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, PermissionManager.LOCATION_REQUEST_CODE);
                // The request is asynchronous, so the caller gets -1 now and must call again after
                // the user answers.
                return -1;
            }

            // Only the GPS provider is checked, so a device with network location on but GPS off
            // still gets -2.
            if (!isTurnGPSOn())
            {
                Log.d("Unity", "GPS is off");
                return -2;
            }
        }

        return 1;
    }

    public static boolean isTurnGPSOn()
    {
        LocationManager manager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * Opens the system location settings screen; the user must turn GPS on there, and nothing here
     * waits for the result or reports it.
     */
    public static void TurnGPSOn()
    {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    /**
     * Returns 1 if a scan was started, 0 if startScan refused, and -1 if a prerequisite is
     * missing; the SSIDs arrive later through the constructor's receiver, not from this call.
     */
    public static int ScanWifi()
    {
        Log.d("Unity", "ScanWifi");  
        
        // Both -1 and -2 map to -1 here, so Unity cannot tell a missing permission from GPS being
        // off.
        if (HasRequiredPermissionForJoinHotspot()==1)
        {
            return wifiManager.startScan() ? 1 : 0;
        }
        else
        {
            Log.d("Unity", "ScanWifi Issue Grant all permission before");
            return -1;
        }
    }

    /**
     * Only logs; no state is changed.
     */
    public static void OnLocationPermissionDenied()
    {
        Log.d("Unity", "Location permission denied");
    }

    /**
     * Returns false only on API 23 or later when write-settings access has not been granted;
     * requestPermissions cannot grant this access, so OpenActivityForWriteSettings sends the user
     * to the screen where it is granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean HasRequiredPermissionForCreateHotspot()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Log.d("Unity", "Andorid M or grater");

            // Check if we have permission to write system settings
            // This is automatic by default if we are not yet using marshmallow
            // Otherwise we need to open a specific settings screen
            if (!Settings.System.canWrite(activity))
            {
                Log.d("Unity", "user have no permission to settings");

                return false;
            }
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void OpenActivityForWriteSettings()
    {
        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package: URI makes the settings screen open on this app's own entry.
        grantIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        // FLAG_ACTIVITY_NEW_TASK starts the settings screen as a separate task.
        grantIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(grantIntent);
    }

    /**
     * isWifiApEnabled is looked up by reflection on the runtime class and made accessible. Any
     * failure reports false, including a missing method or a null result, whose unboxing throws
     * inside the try.
     */
    public static boolean isHotSpotOn()
    {
        boolean isApEnabled;

        try
        {
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            isApEnabled = (Boolean) method.invoke(wifiManager);
        }
        catch (Throwable ignored)
        {
            isApEnabled = false;
        }

        return isApEnabled;
    }


   /**
    * Returns 1 on success, 0 if a reflective call or the settings launch throws, and -1 if
    * write-settings access is missing.
    */
   @TargetApi(Build.VERSION_CODES.M)
   public static int ChangeHotSpotState(boolean hotspot,String hotspotName)
    {
        if(HasRequiredPermissionForCreateHotspot())
        {
            if (hotspot)
            {
                WifiConfiguration wificonfiguration = new WifiConfiguration();
                // hotspotName is stored without quotes, unlike ConnectToHotspot, which wraps the
                // SSID in double quotes.
                wificonfiguration.SSID = hotspotName;
                wificonfiguration.networkId = 1;

                try
                {
                    // From API 24 the hotspot is not switched on here: the configuration is stored
                    // and the system tethering screen opens so the user can enable it. Earlier
                    // versions enable it directly with the new configuration.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                    {
                        Method setConfigMethod = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
                        setConfigMethod.invoke(wifiManager, wificonfiguration);

                        Intent in = new Intent();
                        // This names an explicit component in the system Settings app; if that
                        // activity is absent, startActivity throws and the method returns 0.
                        in.setClassName("com.android.settings", "com.android.settings.TetherSettings");
                        activity.startActivity(in);
                    }
                    else
                    {
                        Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                        method.invoke(wifiManager, wificonfiguration, true);
                    }

                }

                catch (Exception e)
                {
                    e.printStackTrace();
                    return 0;
                }
            }
            else
            {
                try
                {
                    // Switching off uses the reflective setWifiApEnabled on every API level,
                    // unlike the switch-on branch.
                    Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    method.invoke(wifiManager, null, false);
                }

                catch (Exception e)
                {
                    e.printStackTrace();
                    return 0;
                }
            }

            return 1;
        }

        Log.d("Unity", "ChangeHotSpotState Issue Grant all permission before");

        return -1;
    }


    /**
     * Reads the current hotspot configuration, replaces only its SSID and writes it back, both by
     * reflection; any exception, including a null configuration, gives false. The Context
     * parameter shadows the static activity field, so the caller's context is used here.
     */
    public static boolean setHotspotName(String hotspotName, Context activity)
    {
        boolean success=true;

        try
        {
            WifiManager wmManager = ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE));

            Method getConfigMethod = wmManager.getClass().getMethod("getWifiApConfiguration");

            WifiConfiguration wifiConfig = (WifiConfiguration) getConfigMethod.invoke(wmManager);

            wifiConfig.SSID = hotspotName;

            Method setConfigMethod = wmManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);

            setConfigMethod.invoke(wmManager, wifiConfig);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            success=false;
        }

        return success;
    }

    /**
     * Saves an open network with no key management for the SSID, then switches to the first saved
     * network whose quoted SSID matches. It returns nothing, so IsConnectToHotspot must be polled
     * to learn the outcome.
     */
    public static void ConnectToHotspot(String SSID)
    {

        WifiConfiguration conf = new WifiConfiguration();
        // Saved-network SSIDs are held in double quotes, so MyNet becomes "MyNet", both here and
        // in the comparison below.
        conf.SSID = "\"" +SSID+ "\"";

        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        // The id returned by addNetwork is not used; the loop finds the network by name instead,
        // and the first match may be an older saved entry with the same SSID.
        wifiManager.addNetwork(conf);

        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        // If no saved-network list is available, nothing is joined and the method returns
        // silently.
        if (list == null)
        {
            return;
        }

        for( WifiConfiguration i : list )
        {
            if(i.SSID != null && i.SSID.equals("\"" + SSID+ "\""))
            {
                Log.d("Unity", "ConnectToHotspot Found "+ SSID);
                // The steps run in order: disconnect, enable, then reconnect. Passing true to
                // enableNetwork disables the other saved networks, so the device does not fall
                // back to one of them.
                wifiManager.disconnect();
                wifiManager.enableNetwork(i.networkId, true);
                wifiManager.reconnect();

                break;
            }
        }
    }

    /**
     * Returns true only when the supplicant state is COMPLETED and the current SSID, with its
     * quotes removed, equals SSID exactly, case included; any exception also gives false.
     */
    public static boolean IsConnectToHotspot(String SSID)
    {
        try
        {
            final WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            final WifiInfo wifiInfo = manager.getConnectionInfo();

            if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED)
            {
                String ssid = wifiInfo.getSSID();

                // getSSID wraps the name in double quotes, so "MyNet" becomes MyNet before it is
                // compared with the unquoted argument.
                ssid = ssid.replace("\"", "");

                Log.d("Unity", "IsConnectToHotspot " + ssid);
                Log.d("Unity", "IsConnectToHotspot " + WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState()));

                if (ssid.equals(SSID))
                {
                    return true;
                }

            }
            else
            {
                Log.d("Unity", "IsConnectToHotspot null or notconnected");
            }
        }
        catch (Exception e)
        {
            Log.d("Unity", "IsConnectToHotspot error "+e.toString());
            e.printStackTrace();
        }

        return false;
    }
    
    /**
     * Logs the current connection's SSID, its supplicant state and the derived detailed state; it
     * changes nothing and returns nothing.
     */
    public  static  void DebugCurrentWifi()
    {
        try
        {
            final WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            final WifiInfo wifiInfo = manager.getConnectionInfo();

            if(wifiInfo != null )
            {
                Log.d("Unity", "DebugCurrentWifi ssid "+wifiInfo.getSSID());
                Log.d("Unity", "DebugCurrentWifi SupplicantState "+wifiInfo.getSupplicantState());
                Log.d("Unity", "DebugCurrentWifi DetailedState "+WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState()));
              
                if(WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState()) == NetworkInfo.DetailedState.CONNECTED)
                {
                    Log.d("Unity", "DebugCurrentWifi connected");   
                }
            }
            else
            {
                Log.d("Unity", "DebugCurrentWifi wifiInfo is null");
            }
            
        }
        catch (Exception e)
        {
            Log.d("Unity", "DebugCurrentWifi Exception "+e.toString());
            
            e.printStackTrace();
        }
        
    }
}
