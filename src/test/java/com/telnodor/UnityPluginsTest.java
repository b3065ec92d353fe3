/*
 * Exercises the game's small Unity-facing plugins on a Robolectric UnityPlayerNativeActivity:
 * country data from DeviceConf, the demo classes, the Flurry wrapper and the hotspot broadcast
 * receiver. Messages that reach Unity are read from the static list UnityPlayer.sentMessages.
 * Analytics calls are read from FlurryAgent's static fields. Each test builds its own activity
 * after emptying the message list.
 */
package com.telnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.example.flurrydemo.FlurryTest;
import com.flurry.android.FlurryAgent;
import com.telnodor.deviceconf.DeviceConf;
import com.telnodor.jaywifidemo.DemoClass;
import com.telnodor.jaywifidemo.DemoStaticClass;
import com.telnodor.wifi.ApClientConnection;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest
{
    private Activity activity;

    @Before
    public void setUp()
    {
        // The list is static and outlives each test; it is emptied so that get(0) is this test's
        // first message.
        UnityPlayer.sentMessages.clear();
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
    }

    @Test
    public void countryInfoListsNamesAndCodesSideBySide() throws Exception
    {
        // The answer is a JSON array of two parallel arrays, names then codes, where index i in
        // one matches index i in the other. If "US" were missing, us would stay -1 and
        // getString(-1) would throw.
        JSONArray info = new JSONArray(new DeviceConf().PrintCountryInfo());
        JSONArray names = info.getJSONArray(0);
        JSONArray codes = info.getJSONArray(1);
        assertEquals(names.length(), codes.length());
        int us = -1;
        for (int i = 0; i < codes.length(); i++)
            if (codes.getString(i).equals("US")) us = i;
        assertEquals("United States", names.getString(us));
    }

    @Test
    public void countryCodeComesFromTheMobileNetwork()
    {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The code is returned as the network reports it, here in lower case.
        shadowOf(tm).setNetworkCountryIso("in");
        assertEquals("in", new DeviceConf().GetMyCountryCode(activity));
    }

    @Test
    public void demoCallsAnswerAndMessageUnity()
    {
        assertEquals(5, new DemoClass().DemoMethodWithReturnType());
        assertEquals(5, DemoStaticClass.DemoStaticMethodWithReturnType());
        DemoStaticClass.DemoUnitySendMessage();
        // Each message is an array of object name, method name and text, joined here with "|".
        assertEquals("Panel - BasicTest|OnMessageReceived|This is msg", String.join("|", UnityPlayer.sentMessages.get(0)));
    }

    @Test
    public void flurryCallsReachTheAnalyticsWithTheirValues()
    {
        FlurryTest.initFlurry(activity, "KEY1", false);
        assertEquals("KEY1", FlurryAgent.apiKey);
        // The one-argument overload uses the placeholder key and turns logging on.
        FlurryTest.initFlurry(activity);
        assertEquals("YOUR_FLURRY_API_KEY", FlurryAgent.apiKey);
        assertTrue(FlurryAgent.logEnabled);

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("level", "3");
        FlurryTest.fireEvent("match_won", false);
        FlurryTest.fireEventWithData("match_lost", data, false);
        // true makes this a timed event, listed in timedEvents until endTimeEvent removes it.
        FlurryTest.fireEvent("rally", true);
        assertTrue(FlurryAgent.timedEvents.contains("rally"));
        FlurryTest.endTimeEvent("rally");
        assertTrue(!FlurryAgent.timedEvents.contains("rally"));
        assertTrue(FlurryAgent.events.contains("match_won"));
        assertEquals("3", FlurryAgent.eventData.get("match_lost").get("level"));

        FlurryTest.setUserId("player7");
        FlurryTest.setAge(31);
        // The location is kept as "latitude,longitude" text: 1.5f and 2.5f give "1.5,2.5".
        FlurryTest.setLocation(1.5f, 2.5f);
        assertEquals("player7", FlurryAgent.userProperties.get("userId"));
        assertEquals(31, FlurryAgent.userProperties.get("age"));
        assertEquals("1.5,2.5", FlurryAgent.userProperties.get("location"));

        // A payment is recorded as text beginning "name/id xquantity", here "Bat/bat_1 x2".
        FlurryTest.logPayment("Bat", "bat_1", 2, 0.99f, "USD", "tx9", new HashMap());
        assertTrue(FlurryAgent.payments.get(FlurryAgent.payments.size() - 1).startsWith("Bat/bat_1 x2"));
    }

    @Test
    public void hotspotChangeReachesTheManifestReceiver()
    {
        // The broadcast reaches the receiver declared in the manifest, which shows a toast with
        // fixed text followed by the action.
        activity.sendBroadcast(new Intent(ApClientConnection.WIFI_AP_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("In the Recevier" + ApClientConnection.WIFI_AP_STATE_CHANGED_ACTION, ShadowToast.getTextOfLatestToast());
    }
}
