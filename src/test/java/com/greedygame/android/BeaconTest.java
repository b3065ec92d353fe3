/*
 * Checks how the agent sends the beacons listed in the server's init answer. Each beacon is posted
 * to its own url repeat_count times, with fields chosen by its verbosity. An expired beacon is
 * reported as a beacon_expired event instead of being sent, and one whose start_time is still in
 * the future is not sent during the test.
 */
package com.greedygame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adapi.AdApiServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest extends SdkTestBase
{
    /**
     * Builds one beacon entry; repeat_count 2 is why each test expects two requests per beacon,
     * and params names the bid and d fields that a verbose beacon carries.
     */
    private JSONObject beacon(String id, int verbosity) throws Exception
    {
        return new JSONObject().put("bid", id).put("tick", 100).put("repeat_count", 2).put("verbosity", verbosity)
                .put("params", new JSONArray().put("bid").put("d")).put("url", server.getBase() + "/beacons/" + id);
    }

    @Test
    public void beaconsAreSentOnTheirScheduleWithTheirVerbosity() throws Exception
    {
        server.beacons.put(beacon("high", 2)).put(beacon("medium", 1)).put(beacon("low", 0));
        init("logo.png");
        await(() -> server.received("beacons/high").size() == 2 && server.received("beacons/low").size() == 2
                && server.received("beacons/medium").size() == 2);
        // The extra wait after two requests have arrived confirms that the count stops at
        // repeat_count and does not keep growing.
        Thread.sleep(400);
        assertEquals(2, server.received("beacons/high").size());

        AdApiServer.Received high = server.received("beacons/high").get(0);
        assertEquals("high", high.fields.get("bid"));
        assertEquals("1.0", high.fields.get("d"));
        JSONObject sent = new JSONObject(high.fields.get("beacons"));
        assertEquals("1001-a1", sent.getString("theme_id"));
        assertEquals(activity.getClass().getName(), sent.getString("activity"));

        AdApiServer.Received medium = server.received("beacons/medium").get(0);
        assertEquals("medium", medium.fields.get("bid"));
        // Verbosity 2 sends the params plus a JSON beacons field holding the theme id and
        // activity, 1 sends only the params, and 0 sends no fields at all.
        assertTrue(!medium.fields.containsKey("beacons"));

        assertTrue(server.received("beacons/low").get(0).fields.isEmpty());
    }

    @Test
    public void expiredBeaconIsReportedNotSent() throws Exception
    {
        server.beacons.put(beacon("old", 2).put("expiry", System.currentTimeMillis() - 1000));
        init("logo.png");
        await(() -> server.received("events").size() == 1);
        AdApiServer.Received expired = server.received("events").get(0);
        assertEquals("beacon_expired", expired.fields.get("event"));
        assertEquals("old", expired.fields.get("payload"));
        assertTrue(server.received("beacons/old").isEmpty());
    }

    @Test
    public void laterBeaconWaitsForItsStartTime() throws Exception
    {
        server.beacons.put(beacon("later", 2).put("start_time", System.currentTimeMillis() + 60000));
        init("logo.png");
        // Sleeping and then awaiting gives any send due in that time the chance to be counted
        // before the list is checked.
        Thread.sleep(500);
        await(() -> true);
        List<AdApiServer.Received> sent = server.received("beacons/later");
        assertTrue(sent.isEmpty());
    }
}
