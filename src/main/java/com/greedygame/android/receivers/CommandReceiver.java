package com.greedygame.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the debug commands broadcast to the SDK on to {@link BroadcastCommandManager}; the agent
 * registers it at init.
 */
public class CommandReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.greedygame.command";

    @Override
    public void onReceive(Context context, Intent intent) {
        BroadcastCommandManager.getInstance().processAction(intent);
    }
}
