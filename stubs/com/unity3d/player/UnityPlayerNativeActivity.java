/*
 * Stand-in for Unity's game activity (the host engine, not rebuilt here): the activity that the
 * plug-ins are handed and that the notifications open.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity
{
}
