/*
 * Bridges Android Wi-Fi control to a Unity scene. The activity-based constructor registers the
 * instance for network and supplicant broadcasts, and Unity then calls the public methods to scan,
 * connect, or toggle Wi-Fi and the hotspot. A scan registers a one-time receiver that stores the
 * results and sends them as JSON to the Unity object WifiController. ConnectToHotSpotWifi searches
 * those stored results and records a pending request. onReceive then reports success when the
 * connected SSID matches, or failure on an authentication error. The pending flag and last
 * requested SSID are the state shared between the request and the broadcast handlers.
 */
package com.telnodor.wifi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class WifiUnity extends BroadcastReceiver {


    public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static final String ACTION_TETHER_STATE_CHANGED = "android.net.conn.TETHER_STATE_CHANGED";
    public static final String TAG = "Unity";

    private Context context;
    /**
     * Leaves context, wifiManager, results and the request fields unset. onReceive still copes:
     * OnNetworkStateChange fetches wifiManager lazily, and because isConnectRequested stays false
     * the null lastRequestedSSID is never compared.
     */
    public WifiUnity()
    {

    }
    private Activity mainActivity;
    private WifiManager wifiManager;
    /**
     * Latest scan list. It starts empty, so a connect request made before the first scan broadcast
     * matches nothing.
     */
    private List<ScanResult> results;
    /**
     * Non-null once the scan receiver is registered; RegisterWifiScanResult uses it to register
     * only once.
     */
    private BroadcastReceiver scanResultReceiver;
    public WifiUnity(Activity act)
    {
        // The request fields start empty and not pending, so no success is reported until
        // ConnectToHotSpotWifi sets them.
        lastRequestedSSID= "";
        lastRequestedSSIDPassKey= "";
        isConnectRequested = false;
        mainActivity = act;
        context = act.getApplicationContext();

        results = new ArrayList<>();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);


        RegisterWifiStateChange();

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        iFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        iFilter.addAction("supplicantError");

        // Registers this instance with the application context, so onReceive runs for these
        // actions independent of the activity's lifecycle.
        context.registerReceiver(this,iFilter);

    }
    public boolean isConnectedViaWifi(String SSID) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getSSID reports a named network wrapped in double quotes, so they are stripped first;
        // for example "\"Home\"" becomes Home and matches the argument Home.
        String connectedSSID = wifiInfo.getSSID().replace("\"","");
        return connectedSSID.equals(SSID);
    }

    /**
     * Set by ConnectToHotSpotWifi and read by OnNetworkStateChange. The flag is cleared on a
     * matching connection or through OnWifiConnectionFailed.
     */
    private String lastRequestedSSID;
    private String lastRequestedSSIDPassKey;
    private boolean isConnectRequested;
    public void ConnectToHotSpotWifi(String SSID,String passKey)
    {
        Log.i("TheAppGuruz","Yes" + SSID);
        lastRequestedSSID = SSID;
        lastRequestedSSIDPassKey = passKey;
        isConnectRequested = true;
        // Searches the results stored by the last scan, so a scan must have completed for the SSID
        // to be found.
        connectToHotSpotWifi(SSID, passKey,results);
    }
    public boolean isWifiHotSpotAvailable()
    {
        return WifiController.isHotSpotOn(context);
    }
    public boolean isWifiOn()
    {
        return wifiManager.isWifiEnabled();
    }
    public void enableWifi(boolean enable)
    {
        // If the WifiController hotspot check reports on, the hotspot is switched off before the
        // Wi-Fi radio state is set.
        if(WifiController.isHotSpotOn(context))
            WifiController.activeWifiHotSpot(context,false,"");

        wifiManager.setWifiEnabled(enable);
    }
    public boolean startHotSpot(String wifiName)
    {
        // Wi-Fi is switched off before the hotspot is started. If the hotspot is already on, true
        // is returned without another call.
        wifiManager.setWifiEnabled(false);

        if(!WifiController.isHotSpotOn(context))
            return  WifiController.activeWifiHotSpot(context,true,wifiName);
        else
            return true;
    }
    public boolean stopHotSpot()
    {
        if(!WifiController.isHotSpotOn(context))
            return  true;
        else
            return WifiController.activeWifiHotSpot(context,false,"");

    }

    private void buildAlertMessageNoGps() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mainActivity);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        mainActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final android.app.AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Handed back to the activity's permission-result callback to identify this request.
     */
    private static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 0;
    public void ScanWifiHotSpot()
    {

        // On Android 6.0 and later, a missing coarse-location permission only triggers the request
        // and returns without scanning, so the caller must call again after the grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && this.mainActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED )
        {
            this.mainActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
            Log.i("Unity", "Permission");
        }
        else
        {
            LocationManager manager = (LocationManager) this.mainActivity.getSystemService( Context.LOCATION_SERVICE );
            Log.i("Unity", "Is GPS Is On : " + manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            // A disabled GPS provider only shows the prompt; the scan below still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                // The dialog is built on the UI thread because this method may be called from
                // another thread.
                this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WifiUnity.this.buildAlertMessageNoGps();
                    }
                });
            }

            RegisterWifiScanResult();
            wifiManager.startScan();
            Log.i("Unity", "Scan Request Fired");
        }
    }

    private void RegisterWifiScanResult()
    {
        if (scanResultReceiver != null)
            return;
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered on the activity rather than the application context; later scans reuse this
        // receiver.
        this.mainActivity.registerReceiver(scanResultReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context c, Intent intent) {
                results = wifiManager.getScanResults();

                // Three parallel lists: index i in each refers to the same scan entry.
                List<String > ids = new ArrayList<>();
                List<String > securityModes = new ArrayList<>();
                List<Boolean > isConnected = new ArrayList<>();

                for (ScanResult scanResult : results)
                {
                    Log.i("TheAppGuruz","R " + scanResult.SSID);
                    ids.add(scanResult.SSID);

                    isConnected.add(isConnectedViaWifi(scanResult.SSID));
                    securityModes.add (getScanResultSecurity(scanResult));

                }

                JSONArray SSID_JSON = new JSONArray(ids);
                JSONArray securityMode_JSON = new JSONArray(securityModes);
                JSONArray isConnected_JSON = new JSONArray(isConnected);

                List<JSONArray > data = new ArrayList<>();
                data.add(SSID_JSON);
                data.add(securityMode_JSON);
                data.add(isConnected_JSON);

                // The payload has the shape [[ssid,...],[mode,...],[connected,...]]. For example,
                // two networks give [["A","B"],["PSK","OPEN"],[true,false]].
                JSONArray summary = new JSONArray(data);
                UnityPlayer.UnitySendMessage("WifiController", "_onWifiScanResult", summary.toString());
            }
        }, iFilter);

    }
    private void RegisterWifiStateChange()
    {

    }
    private void OnNetworkStateChange(Context mContext,Intent intent)
    {
        // Only network-state broadcasts carry this extra; supplicant broadcasts yield null and
        // skip the check.
        NetworkInfo networkInfo = intent
                .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (wifiManager == null){
            wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }
        if (networkInfo != null
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The flag is tested before lastRequestedSSID is read, so an instance with no pending
            // request never touches the SSID field. The comparison strips quotes, but the value
            // sent to Unity keeps them.
            if(isWifiOn() && isConnectRequested && lastRequestedSSID.equals(wifiInfo.getSSID().replace("\"","")))
            {
                UnityPlayer.UnitySendMessage("WifiController", "_onConnectedToWifiNetwork", wifiInfo.getSSID());
                isConnectRequested = false;
            }

        }
    }

    private void OnWifiConnectionFailed(String message)
    {
        isConnectRequested = false;
        UnityPlayer.UnitySendMessage("WifiController", "_onWifiConnectionFailed", message);
    }
    private void ConnectToOpneNetwork(String ssid, List<ScanResult> scanResultList) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // Every matching entry is configured in turn, so several access points sharing one SSID
        // each add a network.
        for(ScanResult result : scanResultList){
            if (result.SSID.equals(ssid)) {
                // WifiConfiguration takes a plain-text SSID wrapped in double quotes.
                wifiConfiguration.SSID = "\"" + ssid + "\"";
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                // addNetwork returns -1 on failure; the result is checked only after enabling and
                // saving.
                int res = wifiManager.addNetwork(wifiConfiguration);
                wifiManager.enableNetwork(res, true);
                wifiManager.setWifiEnabled(true);
                boolean changeHappen = wifiManager.saveConfiguration();
                // Failure is reported if either the add returned -1 or the save returned false.
                if(res != -1 && changeHappen)
                {
                    Log.i("TheAppGuruz","Change");
                }
                else
                {
                    OnWifiConnectionFailed("ERROR_IN_CONNECT");
                    Log.i("TheAppGuruz","Change Not");
                }
            }
        }
    }
    // Only open networks are configured; the passkey is not used.
    private void connectToHotSpotWifi(String ssid, String passkey, List<ScanResult> scanResultList) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        for(ScanResult result : scanResultList){
            if (result.SSID.equals(ssid)) {
                // The mode comes from getScanResultSecurity, so any entry showing WEP, PSK or EAP
                // is skipped silently.
                if(getScanResultSecurity(result).equalsIgnoreCase("OPEN")) {
                    Log.i("TheAppGuruz","Open " + result.SSID);
                    wifiConfiguration.SSID = "\"" + ssid + "\"";
                    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    int res = wifiManager.addNetwork(wifiConfiguration);
                    wifiManager.enableNetwork(res, true);
                    wifiManager.setWifiEnabled(true);
                }
            }
        }
    }

    private String getScanResultSecurity(ScanResult scanResult) {
        final String cap = scanResult.capabilities;
        // Checked from last to first, so EAP wins over PSK, and PSK over WEP. For example,
        // "[WPA2-PSK-CCMP][ESS]" gives PSK, "[WPA2-EAP-CCMP]" gives EAP, and "[ESS]" falls through
        // to OPEN.
        final String[] securityModes = { "WEP", "PSK", "EAP" };
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i];
            }
        }

        return "OPEN";
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.i("Wifi","Action : " + intent.getAction());

        if(action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
        {
            SupplicantState supl_state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

            // The state is only logged; no state here changes the request fields.
            switch(supl_state){
                case ASSOCIATED:
                    Log.i(TAG, "ASSOCIATED");
                    break;
                case ASSOCIATING:
                    Log.i(TAG, "ASSOCIATING");
                    break;
                case AUTHENTICATING:
                    Log.i(TAG, "Authenticating...");
                    break;
                case COMPLETED:
                    Log.i(TAG, "Connected");
                    break;
                case DISCONNECTED:
                    Log.i(TAG, "Disconnected");
                    break;
                case DORMANT:
                    Log.i(TAG, "DORMANT");
                    break;
                case FOUR_WAY_HANDSHAKE:
                    Log.i(TAG, "FOUR_WAY_HANDSHAKE");
                    break;
                case GROUP_HANDSHAKE:
                    Log.i(TAG, "GROUP_HANDSHAKE");
                    break;
                case INACTIVE:
                    Log.i(TAG, "INACTIVE");
                    break;
                case INTERFACE_DISABLED:
                    Log.i(TAG, "INTERFACE_DISABLED");
                    break;
                case INVALID:
                    Log.i(TAG, "INVALID");
                    break;
                case SCANNING:
                    Log.i(TAG, "SCANNING");
                    break;
                case UNINITIALIZED:
                    Log.i(TAG, "UNINITIALIZED");
                    break;
                default:
                    Log.i(TAG, "Unknown");

            }


            // -1 is the fallback when the broadcast carries no error extra, so it never equals
            // ERROR_AUTHENTICATING.
            int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
            Log.i("Wifi","Error" + supl_error);
            if(supl_error== WifiManager.ERROR_AUTHENTICATING){
                isConnectRequested = false;
                OnWifiConnectionFailed("ERROR_AUTHENTICATING");
            }

        }
        // Runs for every received action, including supplicant and "supplicantError" broadcasts;
        // OnNetworkStateChange ignores any without network info.
        OnNetworkStateChange(context,intent);

    }

}
