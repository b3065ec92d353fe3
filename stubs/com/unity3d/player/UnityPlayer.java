/*
 * Stand-in for Unity's player (the host engine, not rebuilt here). UnitySendMessage logs each
 * message and keeps it, so a run can show what reached the game's C# side.
 */
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
    public static final List<String[]> sentMessages = new ArrayList<String[]>();

    public static void UnitySendMessage(String object, String method, String message)
    {
        Log.d("Unity", "UnitySendMessage " + object + "." + method + "(" + message + ")");
        sentMessages.add(new String[]{object, method, message});
    }
}
