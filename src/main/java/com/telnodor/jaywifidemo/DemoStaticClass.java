/*
 * Static counterparts of the logging methods, plus one method that pushes a fixed string into the
 * Unity runtime.
 */
package com.telnodor.jaywifidemo;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class DemoStaticClass
{
    public static void DemoStaticMethod()
    {
        Log.d("Unity", "DemoStaticMethod called");
    }

    public static void DemoStaticMethodWithArgument(String msg)
    {
        Log.d("Unity", "DemoStaticMethodWithArgument called "+msg);
    }

    public static int DemoStaticMethodWithReturnType()
    {
        Log.d("Unity", "DemoStaticMethodWithReturnType called and return 5");
        return 5;
    }

    public static void DemoUnitySendMessage()
    {
        Log.d("Unity", "DemoUnitySendMessage called");
        // The first argument names the receiving scene object, the second names the method to
        // invoke on it, and the third is passed to that method as its string argument.
        UnityPlayer.UnitySendMessage("Panel - BasicTest", "OnMessageReceived", "This is msg");
    }
}
