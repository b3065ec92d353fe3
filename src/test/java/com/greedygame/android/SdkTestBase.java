/*
 * Before each test the base wipes the SDK's static state through reflection and builds the files
 * and folder that an AdApiServer on a free port will serve. It then builds the Unity activity and
 * writes that server's base into the SDK's preferences, so every request in a test reaches its own
 * server. Tests call init with the native unit names they want. init clears the shared progress
 * log, starts the agent and pumps the main looper through await until the listener has logged
 * "done;" or "error;". After each test the server is stopped, and late answers are drained before
 * the next setup runs newProcess again.
 */
package com.greedygame.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Looper;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.beacons.BeaconManager;
import com.greedygame.android.constants.DeviceConstants;
import com.greedygame.android.constants.PreferenceConstants;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.constants.SDKConstants;
import com.greedygame.android.engagement_window.EngagementWindowManager;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.AdDownloader;
import com.greedygame.android.network.VolleyMan;
import com.greedygame.android.receivers.BroadcastCommandManager;
import com.greedygame.android.sql.DeathStarManager;
import com.greedygame.android.sql.DungeonMaster;
import com.unity3d.player.UnityPlayerNativeActivity;

import adapi.AdApiServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Each test starts the SDK as a fresh game process would: its singletons are cleared, and the ad
 * API's stand-in serves a folder with two native units and a float unit.
 */
public abstract class SdkTestBase
{
    /**
     * Built anew in each setup; pointSdkAt writes into its shared preferences, and init hands it
     * to the agent.
     */
    protected Activity activity;
    protected AdApiServer server;
    /**
     * Temporary folder the server answers unit files and float units from; a test may add files to
     * it before calling init.
     */
    protected File serverFolder;
    /**
     * Ordered log of listener callbacks that init's wait condition reads, for example "progress
     * 49;progress 100;done;".
     */
    protected final StringBuilder progress = new StringBuilder();

    /**
     * Every callback only appends to progress, so the order of callbacks stays readable after the
     * run.
     */
    protected final AdDownloader.DownloadListenerInterface listener = new AdDownloader.DownloadListenerInterface()
    {
        @Override
        public void onProgress(float p)
        {
            // The cast truncates toward zero, so a progress of 49.7 is logged as "progress 49;".
            progress.append("progress ").append((int) p).append(';');
        }

        @Override
        public void onError()
        {
            progress.append("error;");
        }

        @Override
        public void onDone()
        {
            progress.append("done;");
        }
    };

    @Before
    public void startProcess() throws Exception
    {
        // Runs first so that singletons left by an earlier test are cleared before this test's
        // server and activity exist.
        newProcess();
        serverFolder = Files.createTempDirectory("adapi").toFile();
        // logo.png and bat.png are native unit files. float1.png and float1.html make up the float
        // unit "float1" that init always asks for: the server offers the .png as its creative with
        // a checksum and the .html as its page.
        Files.write(new File(serverFolder, "logo.png").toPath(), "logo-bytes".getBytes());
        Files.write(new File(serverFolder, "bat.png").toPath(), "bat-bytes".getBytes());
        Files.write(new File(serverFolder, "float1.png").toPath(), "float-bytes".getBytes());
        Files.write(new File(serverFolder, "float1.html").toPath(), "<a href='market://details?id=x'>get</a>".getBytes());
        // Binds a free local port, so each test has its own base; it must exist before pointSdkAt
        // reads getBase.
        server = new AdApiServer(serverFolder);
        // These settings come back in every init answer under events.deathstar.
        server.deathstar.put("ds_type", 1);
        activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        // Must follow the activity, because the setting lives in that activity's shared
        // preferences.
        pointSdkAt(server.getBase());
    }

    @After
    public void stopServer() throws Exception
    {
        // Stops at once, without waiting for exchanges still open.
        server.stop();
        // lets the answers still under way reach this test's game before the next one starts
        Thread.sleep(300);
        // Runs the main-looper tasks those late answers posted, so they don't land in the next
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SDK's own setting for its API base, as the set_api_base command stores it. */
    protected void pointSdkAt(String base)
    {
        // commit writes synchronously, so the base is stored before any init that follows reads
        // it.
        activity.getSharedPreferences(PreferenceConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PreferenceConstants.API_PATH, base).commit();
    }

    protected void init(String... units) throws Exception
    {
        // Cleared because tests call init a second time after newProcess, and a "done;" left from
        // the first run would end the wait at once.
        progress.setLength(0);
        // Native units come from the caller; the float unit list is always just "float1".
        GreedyGameAgent.getInstance().init(activity, new ArrayList<String>(Arrays.asList(units)),
                new ArrayList<String>(Arrays.asList("float1")), GreedyGameAgent.FetchType.DOWNLOAD_BY_PATH, listener);
        // An error also ends the wait without failing; each test checks the files, rows or
        // requests it expects.
        await(() -> progress.toString().contains("done;") || progress.toString().contains("error;"));
    }

    /** Runs the game's main loop until the condition holds. */
    protected void await(Callable<Boolean> condition) throws Exception
    {
        // Gives up after 20 seconds; the failure lists every request the server took, to show how
        // far the SDK got.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; the server took " + server.received);
            // Runs what is queued on the main looper, then sleeps 20 ms so work on other threads
            // can advance before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more pass, so tasks posted along with the final callback have run before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clears what a game process holds, as a new start of the game would. */
    protected static void newProcess() throws Exception
    {
        // Null when no agent has been created yet, and then there is no receiver to unregister.
        Object agent = get(GreedyGameAgent.class, "mInstance");
        Object receiver = agent != null ? field(GreedyGameAgent.class, "mCommandReceiver").get(agent) : null;
        try
        {
            // unregisterReceiver throws IllegalArgumentException when the receiver isn't
            // registered with this context, for example when an earlier test's application
            // registered it.
            if (receiver != null) GreedyGameAgent.getAppContext().unregisterReceiver((BroadcastReceiver) receiver);
        }
        catch (IllegalArgumentException previousTestsApplication)
        {
        }
        // The live instances are shut down here while they can still be reached: the queue is
        // stopped, DeathStar is marked inactive and the database is closed. Their static fields
        // are nulled only after that.
        Object beacons = get(BeaconManager.class, "mInstance");
        if (beacons != null) ((BeaconManager) beacons).setValues(null);
        Object deathStar = get(DeathStarManager.class, "mDeathStarManager");
        if (deathStar != null) set(deathStar, "isActive", false);
        Object volley = get(VolleyMan.class, "mInstance");
        if (volley != null) ((VolleyMan) volley).stopQueue();
        Object dungeon = get(DungeonMaster.class, "mDungeonMaster");
        if (dungeon != null) ((DungeonMaster) dungeon).close();
        // Each listed class must declare a static field named mInstance; otherwise field() throws
        // NoSuchFieldException and the setup fails.
        for (Class<?> type : new Class<?>[]{GreedyGameAgent.class, BeaconManager.class, VolleyMan.class, SDKConstants.class, DeviceConstants.class, EngagementWindowManager.class})
            set(type, "mInstance", null);
        set(GreedyGameAgent.class, "mAppContext", null);
        set(DeathStarManager.class, "mDeathStarManager", null);
        set(DungeonMaster.class, "mDungeonMaster", null);
        set(DungeonMaster.class, "mLastFetchedValue", 0);
        set(CampaignManager.class, "mInstance", null);
        set(CampaignManager.class, "previewThemeId", null);
        set(CampaignManager.class, "isAlreadyCached", false);
        set(BroadcastCommandManager.class, "mCommandManager", null);
        // Restores the built-in default; pointSdkAt then supplies this test's base through
        // preferences.
        RequestConstants.setApiBase(RequestConstants.API_BASE);
        Logger.getLogger().setFileWriteStatus(false);
        Logger.getLogger().setDebugLog(false);
    }

    private static Field field(Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        // Needed because these fields are private.
        field.setAccessible(true);
        return field;
    }

    private static Object get(Class<?> type, String name) throws Exception
    {
        // Passing null as the target works only for static fields.
        return field(type, name).get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception
    {
        field(type, name).set(null, value);
    }

    private static void set(Object target, String name, Object value) throws Exception
    {
        // Looks the field up on the object's runtime class, so the field must be declared there
        // and not on a superclass.
        field(target.getClass(), name).set(target, value);
    }
}
