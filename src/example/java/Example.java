/*
 * The README's start: Unity's part of the game's Android side, under Robolectric as the Android
 * host. It launches the game's activity, calls the plug-ins the way the game's C# scripts do and
 * prints what each returns and every message that reaches Unity. Inputs come from -D settings.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.example.flurrydemo.FlurryTest;
import com.flurry.android.FlurryAgent;
import com.telnodor.deviceconf.DeviceConf;
import com.telnodor.jaywifidemo.DemoClass;
import com.telnodor.jaywifidemo.DemoStaticClass;
import com.telnodor.jaywifidemo.WifiAndroidPlugin;
import com.telnodor.notificationservice.ServiceCreator;
import com.telnodor.wifi.WifiUnity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Example
{
    private static String arg(String name, String otherwise)
    {
        return System.getProperty(name, otherwise);
    }

    private static void print(String what, Object value)
    {
        System.out.println(what + " -> " + value);
    }

    @Test
    public void run() throws Exception
    {
        Activity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        print("activity", activity.getClass().getName());

        WifiUnity wifiUnity = new WifiUnity(activity);
        new WifiAndroidPlugin(activity);
        print("WifiUnity.isWifiOn", wifiUnity.isWifiOn());
        print("WifiAndroidPlugin.IsWifiEnabled", WifiAndroidPlugin.IsWifiEnabled());
        print("WifiAndroidPlugin.HasRequiredPermissionForJoinHotspot", WifiAndroidPlugin.HasRequiredPermissionForJoinHotspot());

        String countries = new DeviceConf().PrintCountryInfo();
        print("DeviceConf.PrintCountryInfo", countries.substring(0, 60) + "... (" + countries.length() + " chars)");
        print("DeviceConf.GetMyCountryCode", "'" + new DeviceConf().GetMyCountryCode(activity) + "'");

        new DemoClass().DemoMethodWithArgument(arg("demo.message", "hello from Unity"));
        print("DemoClass.DemoMethodWithReturnType", new DemoClass().DemoMethodWithReturnType());
        DemoStaticClass.DemoUnitySendMessage();

        FlurryTest.initFlurry(activity, arg("flurry.key", "EXAMPLE_KEY"), true);
        FlurryTest.fireEvent(arg("flurry.event", "match_started"), false);
        print("Flurry key", FlurryAgent.apiKey);
        print("Flurry events", FlurryAgent.events);

        ServiceCreator.StartEnergyService(activity, Long.parseLong(arg("energy.ms", "600000")));
        ServiceCreator.StartAchievementService(activity, arg("achievements", "Smash King,Top Spin").split(","));
        ServiceCreator.StartDailyService(activity);
        runStartedServices(activity);
        print("energy miliseconds stored", ServiceCreator.GetDataFromPref("miliseconds", activity));
        print("achievements stored", String.join(", ", ServiceCreator.GetAchievementFromPref("Achievements", activity)));
        print("alarms scheduled", shadowOf((android.app.AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE)).getScheduledAlarms().size());

        shadowOf(Looper.getMainLooper()).idle();
        for (String[] message : UnityPlayer.sentMessages)
        {
            print("UnitySendMessage", message[0] + "." + message[1] + "(" + message[2] + ")");
        }
    }

    /** Android's part: creates each service that the game started. */
    @SuppressWarnings("unchecked")
    private static void runStartedServices(Activity activity) throws Exception
    {
        Intent started;
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null)
        {
            print("service started", started.getComponent().getShortClassName());
            Robolectric.buildService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started).create();
        }
    }
}
