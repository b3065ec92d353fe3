/*
 * Gathers device, network and location details into one string map held by a lazily created
 * singleton, whose constructor calls the getters once so the map is filled up front. Most getters
 * cache their result under a RequestConstants key and return that entry on later calls, while the
 * MCC/MNC, connection type, connection name, roaming flag and resolution are recomputed on each
 * call. Other code reads raw entries through getValue. The advertiser ID is resolved on a
 * background thread that writes back into the same map under the instance lock, the lock every
 * public getter takes, and the UUID and advertiser ID are also persisted through SharedPrefHelper.
 */
package com.greedygame.android.constants;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.helper.AdvertisingIdClient;
import com.greedygame.android.helper.PermissionManager;
import com.greedygame.android.helper.SharedPrefHelper;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.utilities.DisplayUtils;
import com.greedygame.android.utilities.StringUtils;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Class which computes and storage configurations in a map during the first run
 */
public class DeviceConstants {

    /**
     * Created on the first getInstance call and reused afterwards; nothing here resets it.
     */
    private static DeviceConstants mInstance;
    /**
     * A key can be present with a null value, for example the android ID or IPv4 when unavailable,
     * so containsKey rather than a null check decides whether a getter recomputes.
     */
    private final HashMap<String, String> deviceMap;
    /**
     * Taken from GreedyGameAgent when the singleton is built; the getters dereference it, so the
     * agent's app context must be set before the first getInstance call.
     */
    private Context gameContext;
    private final SharedPrefHelper dataHandler;
    /**
     * Last known fix chosen by setLocationHelper; once non-null it is never refreshed, so later
     * location and accuracy calls reuse the same fix.
     */
    private Location location;
    /**
     * Shared with the background lookup thread, which writes it only while holding the instance
     * lock.
     */
    private String mAdvId;

    /**
     * private constructor that stores the device values in a map
     */
    private DeviceConstants() {

        gameContext = GreedyGameAgent.getAppContext();

        deviceMap = new HashMap<String, String>();
        dataHandler = SharedPrefHelper.getSharedPrefHelper();

        // The getters run here only to fill deviceMap and their results are discarded; getAI5
        // itself calls getAndroidID and getUUID, so the later calls to those hit the cache.
        getCarrierName();
        getAdvId();
        getMCCMNC();
        getAI5();
        getDeviceID();
        getAndroidID();
        getUUID();
        getDeviceModel();
        getDeviceOS();
        getLocation();
        getScreenDensity();
        getLocationAccuracy();
        getDeviceIPv4();
        getConnectionType();
        isOnRoaming();
        getConnectionName();
        getDeviceResolution();
    }

    /**
     * static method to provide the singleton instance of {@link DeviceConstants}
     *
     * @return the singleton instance
     */
    public static synchronized  DeviceConstants getInstance() {

        // The method is synchronized on the class, so concurrent first calls still build only one
        // instance.
        if (mInstance == null) {
            mInstance = new DeviceConstants();
        }

        return mInstance;
    }

    public Context getContext() {
        return gameContext;
    }

    /**
     * @return the carrier name of the device
     */
    public synchronized String getCarrierName() {

        String carrierName;

        // Cached after the first lookup whatever the telephony service returned, including an
        // empty name.
        if (deviceMap.containsKey(RequestConstants.CARRIER_NAME)) {
            carrierName = deviceMap.get(RequestConstants.CARRIER_NAME);
        } else {
            TelephonyManager manager = getTelephonyManager();
            carrierName = manager.getNetworkOperatorName();
            deviceMap.put(RequestConstants.CARRIER_NAME, carrierName);
        }

        return carrierName;
    }

    /**
     * @return the google advertideId
     */
    public synchronized String getAdvId() {

        String advId;

        if (deviceMap.containsKey(RequestConstants.ADVERTISER_ID)) {
            advId = deviceMap.get(RequestConstants.ADVERTISER_ID);
        } else {

            // Without a map entry, the persisted advertiser ID is checked before any network
            // lookup.
            mAdvId = dataHandler.getPrefs(PreferenceConstants.ADV_ID, null);

            if (mAdvId == null) {
                // The lookup runs on a new thread while this call holds the lock, so on a first
                // run this returns null and the map entry appears only when the thread finishes;
                // each call made before the result is stored starts another thread.
                getAdvIdHelper();
            } else {
                deviceMap.put(RequestConstants.ADVERTISER_ID, mAdvId);
            }
            advId = mAdvId;
        }

        return advId;
    }

    /**
     * @return the MCCMNC(Mobile Country Code, Mobile Network Code)
     */
    public synchronized String getMCCMNC() {
        String mccMNC;

        if (deviceMap.containsKey(RequestConstants.MCC)) {
            mccMNC = deviceMap.get(RequestConstants.MCC);
        }

        // The operator code, MCC followed by MNC in one string, is read from the telephony service
        // and stored on every call.
        TelephonyManager tel = getTelephonyManager();
        mccMNC = tel.getNetworkOperator();

        deviceMap.put(RequestConstants.MCC, mccMNC);

        return mccMNC;
    }

    /**
     * @return AI5 of hashed value of android_id or uuid[in case of android_id not present] or null [in case of both not present]
     */
    public synchronized String getAI5() {

        String ai;

        if (deviceMap.containsKey(RequestConstants.AI5)) {
            ai = deviceMap.get(RequestConstants.AI5);
        } else {
            // Falls back to the persisted random UUID only when the android ID is null or empty;
            // an empty android ID therefore yields the MD5 of the UUID string.
            ai = getAndroidID();
            if (StringUtils.isNullOrEmpty(ai))
                ai = getUUID();

            // Only the MD5 hash is cached and returned, never the raw ID.
            if(!StringUtils.isNullOrEmpty(ai)) {
                ai = StringUtils.getMd5Hash(ai);
                deviceMap.put(RequestConstants.AI5, ai);
            } else {
                ai = null;
            }

        }

        return ai;
    }

    /**
     * @return the deviceId in case it is accessible ,null otherwise
     */
    public synchronized String getDeviceID() {
        String deviceId = null;

        // Without READ_PHONE_STATE nothing is cached, so permission is checked again on each call
        // and a later grant takes effect.
        if (deviceMap.containsKey(RequestConstants.DEVICE_ID)) {
            deviceId = deviceMap.get(RequestConstants.DEVICE_ID);
        } else if (PermissionManager.getInstance().has(Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyManager = getTelephonyManager();

            if(telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
                deviceMap.put(RequestConstants.DEVICE_ID, deviceId);
            }
        }

        return deviceId;
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) gameContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * @return the android_id
     */
    public synchronized String getAndroidID() {

        String android_id;

        if (deviceMap.containsKey(RequestConstants.ANDROID_ID)) {
            android_id = deviceMap.get(RequestConstants.ANDROID_ID);
        } else {
            // The result is cached even when null, so a missing android ID is not re-read and
            // getAI5 falls back to the UUID.
            android_id = Settings.Secure.getString(gameContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            deviceMap.put(RequestConstants.ANDROID_ID, android_id);
        }

        return android_id;
    }

    /**
     * @return the unique UUID of user's device
     */
    public synchronized String getUUID() {

        String uniqueID;

        if (deviceMap.containsKey(RequestConstants.UUID)) {
            uniqueID = deviceMap.get(RequestConstants.UUID);
        } else {
            uniqueID = dataHandler.getPrefs(PreferenceConstants.UUID_ID, null);
            // A random UUID is generated only when none is persisted, then saved so the same value
            // survives restarts; a stored empty string counts as missing.
            if (TextUtils.isEmpty(uniqueID)) {
                uniqueID = UUID.randomUUID().toString();
                dataHandler.add(PreferenceConstants.UUID_ID, uniqueID);
            }

            deviceMap.put(RequestConstants.UUID, uniqueID);
        }

        return uniqueID;
    }

    /**
     * @return returns the Manufacturer and Model of the device
     */
    public synchronized String getDeviceModel() {

        String model;
        if (deviceMap.containsKey(RequestConstants.DEVICE_MODEL)) {
            model = deviceMap.get(RequestConstants.DEVICE_MODEL);
        } else {

            String manufacturer = Build.MANUFACTURER;
            model = Build.MODEL;

            model = StringUtils.capitalize(manufacturer) + " " + model;
            deviceMap.put(RequestConstants.DEVICE_MODEL, model);
        }

        return model;
    }

    /**
     * @return the Android version and build of the device
     */
    public synchronized String getDeviceOS() {

        String deviceOs;

        if (deviceMap.containsKey(RequestConstants.DEVICE_OS)) {
            deviceOs = deviceMap.get(RequestConstants.DEVICE_OS);
        } else {

            final StringBuilder builder = new StringBuilder();
            builder.append("android : ").append(Build.VERSION.RELEASE);

            // Scans the public static fields of Build.VERSION_CODES by reflection to find the code
            // name whose value equals the running SDK_INT.
            final Field[] fields = Build.VERSION_CODES.class.getFields();
            for (final Field field : fields) {

                final String fieldName = field.getName();
                int fieldValue = -1;

                try {
                    // The fields are static, so the object argument is ignored; if reading fails
                    // the value stays -1, which never equals SDK_INT, and the field is skipped.
                    fieldValue = field.getInt(new Object());
                } catch (IllegalArgumentException e) {
                    Logger.getLogger().e("[3.2.0] DeviceOs calculation IllegalArgExc", e);
                } catch (IllegalAccessException e) {
                    Logger.getLogger().e("[3.2.0] DeviceOs calculation IllegalAccessExc", e);
                    e.printStackTrace();
                } catch (NullPointerException e) {
                     Logger.getLogger().e("[3.2.0] DeviceOs calculation NullPointerExc", e);
                    e.printStackTrace();
                }

                // Each matching field appends a segment, e.g. release "7.0" on SDK 24 with field N
                // equal to 24 gives "android : 7.0 : N : sdk=24".
                if (fieldValue == Build.VERSION.SDK_INT) {
                    builder.append(" : ").append(fieldName).append(" : ");
                    builder.append("sdk=").append(fieldValue);
                }
            }

            deviceOs = builder.toString();
            deviceMap.put(RequestConstants.DEVICE_OS, deviceOs);
        }

        return deviceOs;
    }


    /**
     * @return the last known location of the device
     */
    public synchronized String getLocation() {
        String locationString;

        // A failed lookup leaves location null, so every call made without a fix queries the
        // providers again.
        if (location == null) {
            setLocationHelper();
        }

        if (location != null) {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            // Formatted as "latitude,longitude", e.g. 12.5 and 77.25 give "12.5,77.25", the same
            // format setLocationHelper stores under LATITUDE_LONGITUDE.
            locationString = (latitude + "," + longitude);
        } else {
            locationString = null;
        }

        return locationString;
    }

    /**
     * Get Advertiser id asynchronously
     */
    private void getAdvIdHelper() {

        // A new plain thread is started for each lookup; results reach the singleton only through
        // SharedPrefHelper and deviceMap.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // If the agent's context is gone when the thread runs, the lookup is abandoned and
                // nothing is stored.
                if(GreedyGameAgent.getAppContext() == null) return;

                Logger.getLogger().i("[3.2.1] Finding Advertiser ID : ");

                AdvertisingIdClient.AdInfo adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GreedyGameAgent.getAppContext());
                } catch (Exception e) {
                    Logger.getLogger().e("[3.2.2]Failed to fetch AdvrID", e);
                    // On failure nothing is stored, so a later getAdvId call starts a new attempt.
                    return;
                }

                String advertisingId = adInfo.getId();
                SharedPrefHelper data = SharedPrefHelper.getSharedPrefHelper();
                // Persisted before the map update so later launches find it through getAdvId
                // without another lookup.
                data.add(PreferenceConstants.ADV_ID, advertisingId);
                // Locks the same monitor as the synchronized getters so the map and mAdvId are not
                // written while a getter is using them.
                synchronized (DeviceConstants.this) {
                    deviceMap.put(RequestConstants.ADVERTISER_ID, advertisingId);
                    mAdvId = advertisingId;
                }

                Logger.getLogger().d("[3.2.3] Advertiser ID : " + advertisingId + " storage : " + data.getPrefs(PreferenceConstants.ADV_ID, ""));
            }
        });

        thread.start();
    }

    /**
     * Get current location helper based on accuracy
     */
    private void setLocationHelper() {

        // Providers are tried in the order network, GPS, passive; GPS and passive also need
        // ACCESS_FINE_LOCATION, and each later step runs only while no fix has been found.
        try {
            if (PermissionManager.getInstance().hasLocationPerms()) {
                LocationManager lm = (LocationManager) gameContext.getSystemService(Context.LOCATION_SERVICE);
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        // Map entries are written only when a fix exists, so without one the
                        // LATITUDE_LONGITUDE and LOCATION_ACCURACY keys never appear.
                        deviceMap.put(RequestConstants.LATITUDE_LONGITUDE, location.getLatitude() + "," + location.getLongitude());
                        deviceMap.put(RequestConstants.LOCATION_ACCURACY, String.valueOf(location.getAccuracy()));
                    }
                }

                if (location == null && PermissionManager.getInstance().has(Manifest.permission.ACCESS_FINE_LOCATION) && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        deviceMap.put(RequestConstants.LATITUDE_LONGITUDE, location.getLatitude() + "," + location.getLongitude());
                        deviceMap.put(RequestConstants.LOCATION_ACCURACY, String.valueOf(location.getAccuracy()));
                    }
                }

                if (location == null && PermissionManager.getInstance().has(Manifest.permission.ACCESS_FINE_LOCATION) && lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                    location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (location != null) {
                        deviceMap.put(RequestConstants.LATITUDE_LONGITUDE, location.getLatitude() + "," + location.getLongitude());
                        deviceMap.put(RequestConstants.LOCATION_ACCURACY, String.valueOf(location.getAccuracy()));
                    }
                }
            }
        } catch (SecurityException se) {
            // Errors are logged and leave location unchanged, so callers see null when no fix was
            // obtained.
            Logger.getLogger().e("[3.2.4] Security Exception in figuring out location. Permission issue?", se);
        } catch (Exception e) {
            Logger.getLogger().e("[3.2.4] Exception In Location", e);
        }
    }

    /**
     * @return the current screen density of the device
     */
    public synchronized String getScreenDensity() {
        String density;

        if (deviceMap.containsKey(RequestConstants.SCREEN_DENSITY)) {
            density = deviceMap.get(RequestConstants.SCREEN_DENSITY);
        } else {
            // The value DisplayUtils holds at the first call is cached; later changes to it are
            // not seen.
            density = Float.toString(DisplayUtils.screenDensity);
            deviceMap.put(RequestConstants.SCREEN_DENSITY, density);
        }

        return density;
    }


    /**
     * @return the accuraccy range of the location
     */
    public synchronized String getLocationAccuracy() {
        String accuracy;

        accuracy = null;

        // Unlike getLocation, this checks location permission first and returns null without it,
        // even when a fix was cached earlier.
        if (PermissionManager.getInstance().hasLocationPerms()) {
            if (location == null) {
                setLocationHelper();
            }

            if (location != null)
                accuracy = Float.toString(location.getAccuracy());
        }

        return accuracy;
    }


    /**
     * @return the ipV4 address of the device
     */
    public synchronized String getDeviceIPv4() {
        String ipV4;

        if (deviceMap.containsKey(RequestConstants.IPV4)) {
            ipV4 = deviceMap.get(RequestConstants.IPV4);
        } else {

            List<NetworkInterface> interfaces = null;
            try {
                // A failure here leaves interfaces null, in which case nothing is cached and the
                // next call scans again.
                interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            } catch (Exception e) {
                Logger.getLogger().e("[3.2.5] IPAddress Check Failed", e);
            }

            ipV4 = null;
            if (interfaces != null) {
                for (NetworkInterface intf : interfaces) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        // Each non-loopback IPv4 address overwrites the previous one, so the last
                        // found across all interfaces wins.
                        if (!addr.isLoopbackAddress()) {
                            if (addr instanceof Inet4Address) {
                                ipV4 = addr.getHostAddress().toUpperCase();
                            }
                        }
                        // Fallback used only while no address is set: the first non-loopback
                        // non-IPv4 address, which a later IPv4 address still replaces; e.g.
                        // "FE80::1%WLAN0" becomes "FE80::1".
                        if (ipV4 == null && !addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress().toUpperCase();
                            //filter for ipv4/ipv6
                            int delim = sAddr.indexOf('%'); // drop ipv6 zone suffix
                            //check if ipv6
                            if (delim >= 0) {
                                ipV4 = sAddr.substring(0, delim);
                            } else {
                                ipV4 = sAddr;
                            }
                        }
                    }

                }
                // Cached even when null, so a device with no usable address is not rescanned.
                deviceMap.put(RequestConstants.IPV4, ipV4);
            }

        }

        return ipV4;
    }

    /**
     * @return the connection type
     */
    public synchronized String getConnectionType() {
        String connectionType;
        TelephonyManager telephonyManager = getTelephonyManager();
        connectionType = null;

        // Without ACCESS_NETWORK_STATE or an active network the result is null.
        if (PermissionManager.getInstance().has(Manifest.permission.ACCESS_NETWORK_STATE)) {
            ConnectivityManager connectivityManager = getConnectivityManager();

            if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
                int type = connectivityManager.getActiveNetworkInfo().getType();

                switch (type) {
                    case ConnectivityManager.TYPE_MOBILE:
                        connectionType = "MOBILE";
                        break;

                    case ConnectivityManager.TYPE_WIFI:
                        connectionType = "WiFi";
                        break;

                    default:
                        // Other network kinds report the telephony network type number as a
                        // string, e.g. type 13 gives "13".
                        connectionType = "" + telephonyManager.getNetworkType();
                        break;
                }
            }
        }

        // Stored on every call, including null, so getValue reflects the most recent check.
        deviceMap.put(RequestConstants.CONNECTION_TYPE, connectionType);
        return connectionType;
    }

    /**
     * @return "R" if the device is in the roaming state, null otherwise
     */
    public synchronized String isOnRoaming() {
        String roaming;

        TelephonyManager manager = (TelephonyManager) gameContext.getSystemService(Context.TELEPHONY_SERVICE);
        roaming = null;
        // The entry is written only when roaming and is not removed here, so getValue can still
        // return "R" after roaming ends.
        if (manager.isNetworkRoaming()) {
            roaming = "R";
            deviceMap.put(RequestConstants.CONNECTION_ON_ROAM, roaming);
        }

        return roaming;
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) gameContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * @return the SSID of the wifi
     */
    public synchronized String getConnectionName() {
        String connectionName;
        connectionName = null;

        if (PermissionManager.getInstance().has(Manifest.permission.ACCESS_NETWORK_STATE)) {
            ConnectivityManager connectivityManager = getConnectivityManager();
            NetworkInfo mobileInfo = connectivityManager.getActiveNetworkInfo();

            if (mobileInfo != null && mobileInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                connectionName = null;
            }


            // The SSID is read only when both network-state and wifi-state permissions are held
            // and the active network is WiFi; otherwise null is stored.
            if (PermissionManager.getInstance().has(Manifest.permission.ACCESS_WIFI_STATE)) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager = (WifiManager) gameContext.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    if (wifiInfo != null) {
                        connectionName = wifiInfo.getSSID();
                    }
                }
            }
        }

        deviceMap.put(RequestConstants.CONNECTION_NAME, connectionName);
        return connectionName;
    }


    /**
     * @return the resolution of the device
     */
    public synchronized String getDeviceResolution() {
        // Recomputed on each call from DisplayUtils as "width,height", e.g. 1080 and 1920 give
        // "1080,1920".
        deviceMap.put(RequestConstants.DEVICE_RES,
                DisplayUtils.screenWidth + "," + DisplayUtils.screenHeight);
        return DisplayUtils.screenWidth + "," + DisplayUtils.screenHeight;
    }


    /**
     * Triggers no lookup and only reads what earlier getter calls stored; null means either the
     * key was never filled or it was cached as null.
     */
    public synchronized String getValue(final String key) {
        return deviceMap.get(key);
    }

}
