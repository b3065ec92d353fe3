/*
 * Tests how session events reach the server and the local eventlog table. Events are posted
 * directly and marked with synced_at, or they stay unsynced after refusals and are later sent in
 * batches by the deathstar sync that the server's init answer configures. The tests also check
 * that repeated sessions add no Timer threads.
 */
package com.greedygame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.sql.DungeonMaster;

import adapi.AdApiServer;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest extends SdkTestBase
{
    /**
     * Returns synced_at of the first eventlog row with this event name, or -1 when there is none;
     * a stored but unsynced row reads 0, as the refusal test expects.
     */
    private long syncedAt(String event)
    {
        try (Cursor cursor = DungeonMaster.getInstance().getReadableDatabase().rawQuery(
                "SELECT synced_at FROM eventlog WHERE event = ?", new String[]{event}))
        {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    @Test
    public void stoppedSessionReachesTheServerAndTheLog() throws Exception
    {
        init("logo.png");
        GreedyGameAgent.getInstance().onStart();
        GreedyGameAgent.getInstance().onStop();
        await(() -> server.received("events").size() == 2 && syncedAt("ggstop") > 0);
        AdApiServer.Received stop = server.received("events").get(0);
        // The start and stop events can arrive in either order, so the stop event is picked out by
        // name.
        if (!"ggstop".equals(stop.fields.get("event"))) stop = server.received("events").get(1);
        assertEquals("ggstop", stop.fields.get("event"));
        assertEquals("1001-a1", stop.fields.get("theme_id"));
        assertEquals(activity.getClass().getName(), stop.fields.get("activity"));
        assertTrue(syncedAt("ggstart") > 0);
    }

    @Test
    public void refusedEventStaysInTheLogUntilDeathStarSyncsIt() throws Exception
    {
        init("logo.png");
        // Ten failures cover every try for the stop event; the wait after the tenth confirms that
        // no later try succeeds, so the row stays at 0.
        server.failNext(10);
        GreedyGameAgent.getInstance().onStop();
        await(() -> server.received("events").size() == 10);
        Thread.sleep(200);
        await(() -> true);
        assertEquals(0, syncedAt("ggstop"));

        newProcess();
        // With batchsize 1 the sync sends one event per request, and exactly one request, carrying
        // ggstop, is expected.
        server.deathstar.put("batchsize", 1);
        init("logo.png");
        await(() -> syncedAt("ggstop") > 0);
        List<AdApiServer.Received> synced = server.received("deathstar");
        assertEquals(1, synced.size());
        assertEquals("ggstop", new JSONArray(synced.get(0).fields.get("deathstar")).getJSONObject(0).getString("event"));
    }

    private static long timers()
    {
        // Counts live threads whose names start with Timer-, the default name java.util.Timer
        // gives its threads.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    @Test
    public void deathStarKeepsOneTimerForItsLaterSyncs() throws Exception
    {
        // ds_type 0 with interval 200 makes the syncs repeat; three more sessions must bring more
        // than three syncs but no extra Timer thread.
        server.deathstar.put("ds_type", 0).put("interval", 200);
        init("logo.png");
        long timers = timers();
        for (int session = 0; session < 3; session++)
        {
            GreedyGameAgent.getInstance().onStart();
            Thread.sleep(500);
            await(() -> true);
        }
        assertTrue(server.received("deathstar").size() > 3);
        assertEquals(timers, timers());
    }

    @Test
    public void deathStarSendsTheWholeLogInBatches() throws Exception
    {
        init("logo.png");
        GreedyGameAgent.getInstance().onStart();
        GreedyGameAgent.getInstance().onStop();
        await(() -> syncedAt("ggstop") > 0);

        newProcess();
        // With batchsize 3, the four logged events, gginit, ggstart and ggstop from the first run
        // and gginit from this one, go out as a batch of three and then a batch of one, in log
        // order.
        server.deathstar.put("ds_type", 0).put("batchsize", 3);
        init("logo.png");
        await(() -> server.received("deathstar").size() == 2);
        // The extra wait confirms that no third batch follows.
        Thread.sleep(300);
        await(() -> true);
        List<AdApiServer.Received> batches = server.received("deathstar");
        assertEquals(2, batches.size());
        JSONArray first = new JSONArray(batches.get(0).fields.get("deathstar"));
        JSONArray second = new JSONArray(batches.get(1).fields.get("deathstar"));
        assertEquals("gginit ggstart ggstop", first.getJSONObject(0).getString("event") + " " + first.getJSONObject(1).getString("event")
                + " " + first.getJSONObject(2).getString("event"));
        assertEquals(1, second.length());
        assertEquals("gginit", second.getJSONObject(0).getString("event"));
    }
}
