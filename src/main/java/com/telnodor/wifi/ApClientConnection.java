/*
 * Broadcast receiver that shows a long toast naming each received action and logs on entry and
 * exit. Of the three actions it compares against, only the hotspot state change adds a log line;
 * the tethering and airplane-mode branches do nothing.
 */
package com.telnodor.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class ApClientConnection extends BroadcastReceiver {
    public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static final String ACTION_TETHER_STATE_CHANGED = "android.net.conn.TETHER_STATE_CHANGED";
    public static final String TAG = "Unity";
    @Override
    public void onReceive(final Context context, final Intent intent) {

        Toast.makeText(context, "In the Recevier" + intent.getAction(), Toast.LENGTH_LONG).show();
        Log.d(TAG, "mReceiver.onReceive>>" );
        final String action = intent.getAction();

        // The constant is on the left of each equals, so a null action fails every branch instead
        // of throwing.
        if (WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
            Log.d(TAG, "WIFI_AP_STATE_CHANGED_ACTION" );
        } else if (ACTION_TETHER_STATE_CHANGED.equals(action)) {

        } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
        }

        Log.d(TAG, "mReceiver.onReceive<<" );
    }
}
