/*
 * The README's start: Unity's part of the game's Android side, under Robolectric as the Android
 * host. It launches the game's activity, calls the plug-ins the way the game's C# scripts do and
 * prints what each returns and every message that reaches Unity. Then it starts the ad SDK against
 * the ad API's stand-in, prints the download and the units' local paths, places and clicks a float
 * ad, prints the screen it opened and its page, and what the API took.
 * Inputs come from -D settings.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.flurrydemo.FlurryTest;
import com.flurry.android.FlurryAgent;
import com.greedygame.android.adhead.GGAdHeadActivity;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.PreferenceConstants;
import com.greedygame.android.nativeviews.GreedyButton;
import com.greedygame.android.network.AdDownloader;
import com.telnodor.deviceconf.DeviceConf;
import com.telnodor.jaywifidemo.DemoClass;
import com.telnodor.jaywifidemo.DemoStaticClass;
import com.telnodor.jaywifidemo.WifiAndroidPlugin;
import com.telnodor.notificationservice.ServiceCreator;
import com.telnodor.wifi.WifiUnity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import adapi.AdApiServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs on Robolectric's Android host, so the activity, services, alarms and main looper below are
 * Robolectric's and can be inspected through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /**
     * Reads a -D system property and falls back to the default when it is unset, so -Dunits=a.png
     * gives "a.png" and no flag gives the default.
     */
    private static String arg(String name, String otherwise)
    {
        return System.getProperty(name, otherwise);
    }

    /**
     * Prints one line as "what -> value"; string concatenation turns a null value into "null".
     */
    private static void print(String what, Object value)
    {
        System.out.println(what + " -> " + value);
    }

    @Test
    public void run() throws Exception
    {
        // setup() takes the activity through create, start and resume, so the plug-ins below get
        // an activity that is already showing.
        Activity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        print("activity", activity.getClass().getName());

        WifiUnity wifiUnity = new WifiUnity(activity);
        // The object is dropped at once; only its construction with the activity comes before the
        // static queries below.
        new WifiAndroidPlugin(activity);
        print("WifiUnity.isWifiOn", wifiUnity.isWifiOn());
        print("WifiAndroidPlugin.IsWifiEnabled", WifiAndroidPlugin.IsWifiEnabled());
        print("WifiAndroidPlugin.HasRequiredPermissionForJoinHotspot", WifiAndroidPlugin.HasRequiredPermissionForJoinHotspot());

        String countries = new DeviceConf().PrintCountryInfo();
        // Prints the first 60 characters and the full length; substring needs at least 60
        // characters, or it throws StringIndexOutOfBoundsException.
        print("DeviceConf.PrintCountryInfo", countries.substring(0, 60) + "... (" + countries.length() + " chars)");
        // The quotes keep an empty result visible as ''.
        print("DeviceConf.GetMyCountryCode", "'" + new DeviceConf().GetMyCountryCode(activity) + "'");

        new DemoClass().DemoMethodWithArgument(arg("demo.message", "hello from Unity"));
        print("DemoClass.DemoMethodWithReturnType", new DemoClass().DemoMethodWithReturnType());
        DemoStaticClass.DemoUnitySendMessage();

        FlurryTest.initFlurry(activity, arg("flurry.key", "EXAMPLE_KEY"), true);
        FlurryTest.fireEvent(arg("flurry.event", "match_started"), false);
        // These are static fields on FlurryAgent, read after the two calls above have run.
        print("Flurry key", FlurryAgent.apiKey);
        print("Flurry events", FlurryAgent.events);

        // The default of 600000 ms is ten minutes; a non-numeric -Denergy.ms makes parseLong throw
        // NumberFormatException.
        ServiceCreator.StartEnergyService(activity, Long.parseLong(arg("energy.ms", "600000")));
        // The default splits into "Smash King" and "Top Spin"; spaces inside a name are kept.
        ServiceCreator.StartAchievementService(activity, arg("achievements", "Smash King,Top Spin").split(","));
        ServiceCreator.StartDailyService(activity);
        // Robolectric only records the startService intents, so the services are created here,
        // before their stored preferences and alarms are read below.
        runStartedServices(activity);
        print("energy miliseconds stored", ServiceCreator.GetDataFromPref("miliseconds", activity));
        print("achievements stored", String.join(", ", ServiceCreator.GetAchievementFromPref("Achievements", activity)));
        print("alarms scheduled", shadowOf((android.app.AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE)).getScheduledAlarms().size());

        // Runs the tasks still queued on the main looper, so work posted there is done before the
        // message list is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (String[] message : UnityPlayer.sentMessages)
        {
            print("UnitySendMessage", message[0] + "." + message[1] + "(" + message[2] + ")");
        }

        // The server's folder comes from -Dadapi.folder.
        AdApiServer server = new AdApiServer(new File(arg("adapi.folder", "stubs/adapi/folder")));
        try
        {
            runAdSdk(activity, server);
        }
        finally
        {
            // Stops the server even when the ad SDK run throws.
            server.stop();
        }
    }

    /** The ad SDK: started against the API's stand-in, as the game starts it. */
    private static void runAdSdk(Activity activity, AdApiServer server) throws Exception
    {
        server.deathstar.put("ds_type", 0);
        // commit() writes synchronously, so the base URL is stored before init runs; applySettings
        // reads it there and hands it to RequestConstants.setApiBase.
        activity.getSharedPreferences(PreferenceConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PreferenceConstants.API_PATH, server.getBase()).commit();
        print("ad API stand-in", server.getBase());

        // Wrapped in an ArrayList because init takes ArrayList and Arrays.asList returns a
        // fixed-size list.
        ArrayList<String> units = new ArrayList<String>(Arrays.asList(arg("units", "logo.png,banner.png").split(",")));
        ArrayList<String> floatUnits = new ArrayList<String>(Arrays.asList(arg("float.units", "float1").split(",")));
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals, and this one must carry the result back out.
        final String[] end = {null};
        GreedyGameAgent.getInstance().init(activity, units, floatUnits, GreedyGameAgent.FetchType.DOWNLOAD_BY_PATH,
                new AdDownloader.DownloadListenerInterface()
                {
                    @Override
                    public void onProgress(float progress)
                    {
                        print("progress", progress);
                    }

                    @Override
                    public void onError()
                    {
                        end[0] = "error";
                    }

                    @Override
                    public void onDone()
                    {
                        end[0] = "done";
                    }
                });
        // Waits until onDone or onError has set end[0]; after 20 s it goes on and prints "init ->
        // null".
        pump(() -> end[0] != null);
        print("init", end[0]);
        for (String unit : units)
        {
            // This throws for a unit that was not passed to init; File.length() gives 0 when
            // nothing exists at the path.
            String path = GreedyGameAgent.getInstance().getNativeUnitPath(unit);
            print("unit " + unit, path + " (" + new File(path).length() + " bytes)");
        }

        GreedyGameAgent.getInstance().onStart();

        GreedyButton button = new GreedyButton(activity);
        // The button is added to the activity's content so it is attached to a window before it is
        // fetched and clicked.
        activity.addContentView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.fetchHeadAd(floatUnits.get(0));
        // performClick returns true only when a click listener was set and called.
        print("float ad " + floatUnits.get(0) + " clicked", button.performClick());
        // Returns the next recorded activity intent and removes it, or null when the click started
        // no screen.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if (opened != null)
        {
            print("screen opened", opened.getComponent().getClassName() + " " + opened.getExtras());
            // The recorded intent carries the unit_id and url extras that onCreate reads; setup()
            // runs onResume, which attaches the window.
            ActivityController<GGAdHeadActivity> adHead = Robolectric.buildActivity(GGAdHeadActivity.class, opened).setup();
            ViewGroup content = adHead.get().findViewById(android.R.id.content);
            // The content's first child is the FrameLayout set in onCreate, and that layout's
            // first child is the EngageWebView added in onResume.
            WebView window = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
            print("page shown", shadowOf(window).getLastLoadedUrl());
            // Running down to destroy calls onDestroy, which reports the ad's close.
            adHead.pause().stop().destroy();
        }

        GreedyGameAgent.getInstance().onStop();
        // Waits until the server has recorded at least four "events" requests, or for 20 s at
        // most.
        pump(() -> server.received("events").size() >= 4);
        Thread.sleep(300);
        // The condition is already true, so the loop is skipped and only the final idle runs,
        // flushing what the pause let through.
        pump(() -> true);
        // Iterates while holding the list's monitor, so additions made under the same lock cannot
        // interleave with the loop.
        synchronized (server.received)
        {
            for (AdApiServer.Received request : server.received)
            {
                print("ad API took", request);
            }
        }
    }

    /** The game's loop: runs the main looper until the condition holds, for 20 s at most. */
    private static void pump(Callable<Boolean> condition) throws Exception
    {
        // The deadline is 20000 ms from now; the condition is checked before each idle, and an
        // exception from call() propagates.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            // The 20 ms sleep gives background threads time to post results between idles.
            Thread.sleep(20);
        }
        // This idle always runs once more, even after a timeout or when the condition held at the
        // start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's part: creates each service that the game started. */
    @SuppressWarnings("unchecked")
    private static void runStartedServices(Activity activity) throws Exception
    {
        Intent started;
        // getNextStartedService removes each intent it returns, so the loop ends once the queue is
        // empty; services started during create are picked up too.
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null)
        {
            print("service started", started.getComponent().getShortClassName());
            // Only onCreate runs through create(), not onStartCommand; the cast is unchecked
            // because the class is found by name.
            Robolectric.buildService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started).create();
        }
    }
}
