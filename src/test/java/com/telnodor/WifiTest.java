/*
 * Tests the game's two Wi-Fi bridges to Unity against Robolectric's Wi-Fi, location and
 * connectivity shadows. WifiAndroidPlugin is used through static calls after it is constructed
 * with the activity, and WifiUnity through an instance. Every test starts from the same scan:
 * "Home" secured with WPA2 and "Club" open, with Club as the connected network. Tests play the
 * system's part by sending the broadcasts Android would send, then run the main looper and read
 * the last message that reached Unity. Location permission and GPS state, both set by
 * grantLocation, decide whether scanning and joining may go ahead.
 */
package com.telnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.telnodor.jaywifidemo.WifiAndroidPlugin;
import com.telnodor.wifi.WifiUnity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiTest
{
    private Activity activity;
    private WifiManager wifiManager;

    @Before
    public void setUp()
    {
        // Static and shared across tests, so it is emptied before each one.
        UnityPlayer.sentMessages.clear();
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A capability string with WPA2-PSK is reported as PSK, and one with only [ESS] as OPEN.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                scanResult("Home", "[WPA2-PSK-CCMP][ESS]"), scanResult("Club", "[ESS]")));
        // Club as the connected SSID is why WifiUnity marks Club, and only Club, as connected in
        // its scan report.
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setSSID("Club");
        shadowOf(wifiManager).setConnectionInfo(connected);
    }

    private static ScanResult scanResult(String ssid, String capabilities)
    {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    /**
     * Grants both location permissions at once; gpsOn sets whether the GPS provider is enabled.
     */
    private void grantLocation(boolean gpsOn)
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
    }

    private String[] lastMessage()
    {
        // Runs the looper first, so receivers triggered by a broadcast have sent their message
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
    }

    @Test
    public void pluginSendsScannedSsidsToUnity()
    {
        new WifiAndroidPlugin(activity);
        grantLocation(true);
        // Returns 1 once permission is granted and GPS is on; without permission it returns -1.
        assertEquals(1, WifiAndroidPlugin.ScanWifi());
        // Sends the broadcast the system would send when a scan has finished.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        String[] message = lastMessage();
        assertEquals("WifiScanResult", message[1]);
        assertEquals("[\"Home\",\"Club\"]", message[2]);
    }

    @Test
    public void pluginJoinPermissionAsksForLocationThenForGps()
    {
        new WifiAndroidPlugin(activity);
        // Without permission the result is -1 and fine location is requested; with permission but
        // GPS off it becomes -2.
        assertEquals(-1, WifiAndroidPlugin.HasRequiredPermissionForJoinHotspot());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(-1, WifiAndroidPlugin.ScanWifi());
        grantLocation(false);
        assertEquals(-2, WifiAndroidPlugin.HasRequiredPermissionForJoinHotspot());
    }

    @Test
    public void pluginConnectsToAnOpenHotspot()
    {
        new WifiAndroidPlugin(activity);
        WifiAndroidPlugin.ConnectToHotspot("Club");
        // The first element of the last enabled network is its network id; the stored SSID keeps
        // the quotes Android's configuration format needs.
        WifiConfiguration joined = shadowOf(wifiManager).getWifiConfiguration(shadowOf(wifiManager).getLastEnabledNetwork().first);
        assertEquals("\"Club\"", joined.SSID);
    }

    /** A WifiUnity whose scan, with location granted, has come back. */
    private WifiUnity scannedWifiUnity()
    {
        WifiUnity wifiUnity = new WifiUnity(activity);
        grantLocation(true);
        wifiUnity.ScanWifiHotSpot();
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return wifiUnity;
    }

    @Test
    public void wifiUnityScanReportsSsidsSecurityAndConnection()
    {
        WifiUnity wifiUnity = scannedWifiUnity();
        String[] message = lastMessage();
        assertEquals("_onWifiScanResult", message[1]);
        // Three parallel arrays, in scan order: SSIDs, security types, and whether each one is the
        // connected network.
        assertEquals("[[\"Home\",\"Club\"],[\"PSK\",\"OPEN\"],[false,true]]", message[2]);

        // A scan after results have already arrived sends exactly one result message, without
        // another broadcast.
        UnityPlayer.sentMessages.clear();
        wifiUnity.ScanWifiHotSpot();
        assertEquals("_onWifiScanResult", lastMessage()[1]);
        assertEquals(1, UnityPlayer.sentMessages.size());
    }

    @Test
    public void wifiUnityScanWithoutPermissionAsksAndWithGpsOffShowsTheDialog()
    {
        WifiUnity wifiUnity = new WifiUnity(activity);
        wifiUnity.ScanWifiHotSpot();
        // WifiUnity asks for coarse location, whereas the plugin asked for fine.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        grantLocation(false);
        wifiUnity.ScanWifiHotSpot();
        shadowOf(Looper.getMainLooper()).idle();
        // With permission granted but GPS off, the scan shows this dialog instead of scanning.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Your GPS seems to be disabled, do you want to enable it?", shadowOf(dialog).getMessage());
    }

    @Test
    public void wifiUnityJoinsAnOpenNetworkAndReportsTheConnection()
    {
        WifiUnity wifiUnity = scannedWifiUnity();
        lastMessage();

        // Joining the secured "Home" leaves no enabled network, while the open "Club" with an
        // empty password is enabled.
        wifiUnity.ConnectToHotSpotWifi("Home", "secret");
        assertEquals(null, shadowOf(wifiManager).getLastEnabledNetwork());
        wifiUnity.ConnectToHotSpotWifi("Club", "");
        int joined = shadowOf(wifiManager).getLastEnabledNetwork().first;
        assertEquals("\"Club\"", shadowOf(wifiManager).getWifiConfiguration(joined).SSID);

        // A connected Wi-Fi NetworkInfo in the state-change broadcast makes WifiUnity report the
        // connection to Unity.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        String[] message = lastMessage();
        assertEquals("_onConnectedToWifiNetwork", message[1]);
        assertTrue(wifiUnity.isConnectedViaWifi("Club"));
    }

    @Test
    public void wifiUnityReportsAnAuthenticationError()
    {
        new WifiUnity(activity);
        // The cast selects the Parcelable overload of putExtra; the supplicant error code is
        // reported to Unity by its name.
        activity.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        String[] message = lastMessage();
        assertEquals("_onWifiConnectionFailed", message[1]);
        assertEquals("ERROR_AUTHENTICATING", message[2]);
    }

    @Test
    public void wifiUnityTurnsWifiOnAndOffAndLeavesAHotspotThisDeviceCannotMake()
    {
        WifiUnity wifiUnity = new WifiUnity(activity);
        // isWifiOn reads back the state that enableWifi set on the Wi-Fi shadow.
        wifiUnity.enableWifi(false);
        assertFalse(wifiUnity.isWifiOn());
        wifiUnity.enableWifi(true);
        assertTrue(wifiUnity.isWifiOn());

        // This shadow device offers no hotspot: it is reported unavailable, stopping still reports
        // true, starting fails, and Wi-Fi is left off afterwards.
        assertFalse(wifiUnity.isWifiHotSpotAvailable());
        assertTrue(wifiUnity.stopHotSpot());
        assertFalse(wifiUnity.startHotSpot("TT3D"));
        assertFalse(wifiUnity.isWifiOn());
    }
}
