/*
 * Tests the game's reminder services under Robolectric. ServiceCreator asks Android to start a
 * service, and runStartedService plays the system's part by creating the service or reusing the
 * running one, then delivering the start command. fireAlarm sends the next scheduled alarm's
 * PendingIntent and returns the first notification posted. gameInFront sets the task list that
 * decides whether a reminder may show. The running map carries live services between calls, so a
 * second start reaches the same instance as it would on a device.
 */
package com.telnodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telnodor.notificationservice.AchievementBroadcastReceiver;
import com.telnodor.notificationservice.ServiceCreator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    private Application app;
    private ShadowAlarmManager alarms;
    /**
     * Keyed by the service's class name; keeping the controller lets a repeated start call
     * onStartCommand on the existing instance instead of creating a second one.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The shadow keeps every alarm the services schedule, so tests can read trigger times and
        // intervals.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void gameInFront(boolean inFront)
    {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only the package matters: the game's own package puts the game in front, and the
        // launcher package puts it away.
        task.topActivity = new ComponentName(inFront ? app.getPackageName() : "com.android.launcher", "Top");
        // Replaces any earlier task list with this single task.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
    }

    /** Android's part: stops what the game stopped, then creates the service it asked for, or starts the running one. */
    @SuppressWarnings("unchecked")
    private void runStartedService() throws Exception
    {
        // Handles every stop request first, so a stop followed by a start creates a fresh service;
        // a stopped service that never ran here is skipped.
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; )
        {
            ServiceController<? extends Service> service = running.remove(stopped.getComponent().getClassName());
            if (service != null)
            {
                service.destroy();
            }
        }
        // Each call needs one pending start; with none, started is null and the next line fails.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<? extends Service> service = running.get(started.getComponent().getClassName());
        if (service == null)
        {
            // create() runs onCreate once for the new instance.
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started).create();
            running.put(started.getComponent().getClassName(), service);
        }
        // Every start is delivered with flags 0 and start id 1.
        service.withIntent(started).startCommand(0, 1);
    }

    /** The alarm goes off. */
    private Notification fireAlarm() throws Exception
    {
        // getNextScheduledAlarm removes the alarm from the shadow's list, while
        // peekNextScheduledAlarm leaves it there.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        alarm.operation.send();
        // Running the looper delivers the broadcast sent by the PendingIntent, so the receiver has
        // posted its notification before the check.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns only the first notification, so tests that need a second reminder cancel the
        // earlier ones first.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    private static String text(Notification notification)
    {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void energyAlarmNotifiesFullEnergyWhileTheGameIsAway() throws Exception
    {
        // The trigger time must lie in [before + 60000, now + 60000]; with before = 1000 and now =
        // 1005 that is 61000 to 61005.
        long before = System.currentTimeMillis();
        ServiceCreator.StartEnergyService(app, 60000);
        runStartedService();
        long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(at >= before + 60000 && at <= System.currentTimeMillis() + 60000);

        gameInFront(false);
        Notification notification = fireAlarm();
        assertEquals("Now ,You Have Full Energy", text(notification));
        assertEquals("TableTennis3D", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aNewEnergyTimeMovesTheRunningServicesAlarm() throws Exception
    {
        // The second start reaches the already running service, which must replace its alarm:
        // exactly one alarm remains, due no earlier than 600000 ms after the second start.
        ServiceCreator.StartEnergyService(app, 300000);
        runStartedService();
        long before = System.currentTimeMillis();
        ServiceCreator.StartEnergyService(app, 600000);
        runStartedService();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= before + 600000);
    }

    @Test
    public void remindersComeWhileTheGameHasNoTask() throws Exception
    {
        // No gameInFront call here, so the task list is empty and the reminder still shows.
        ServiceCreator.StartEnergyService(app, 1000);
        runStartedService();
        assertEquals("Now ,You Have Full Energy", text(fireAlarm()));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ServiceCreator.StartAchievementService(app, new String[]{"Ace"});
        runStartedService();
        assertEquals("Ace achievement is near to complete.", text(fireAlarm()));
    }

    @Test
    public void noReminderWhileTheGameIsInFront() throws Exception
    {
        ServiceCreator.StartEnergyService(app, 1000);
        runStartedService();
        gameInFront(true);
        assertNull(fireAlarm());
    }

    @Test
    public void achievementReminderNamesAStoredAchievement() throws Exception
    {
        ServiceCreator.StartAchievementService(app, new String[]{"Smash King"});
        runStartedService();
        gameInFront(false);
        assertEquals("Smash King achievement is near to complete.", text(fireAlarm()));
    }

    @Test
    public void achievementReminderStaysQuietWithoutAchievementsAndStops() throws Exception
    {
        // An empty list still schedules an alarm, but firing it posts nothing.
        ServiceCreator.StartAchievementService(app, new String[0]);
        runStartedService();
        gameInFront(false);
        assertNull(fireAlarm());

        ServiceCreator.StartAchievementService(app, new String[]{"Ace"});
        runStartedService();
        // Stopping the service must cancel its alarm; a null peek means no alarm is left.
        new AchievementBroadcastReceiver().StopAchievementService(app);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void dailyReminderRepeatsWithOneOfItsTexts() throws Exception
    {
        ServiceCreator.StartDailyService(app);
        runStartedService();
        // The daily reminder is a repeating alarm with an interval of one day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());

        ServiceCreator.StartEnergyService(app, 1000);
        runStartedService();
        assertEquals(2, alarms.getScheduledAlarms().size());

        gameInFront(false);
        // Chooses the repeating alarm by its interval instead of relying on the order of the two
        // alarms.
        ShadowAlarmManager.ScheduledAlarm daily = alarms.getScheduledAlarms().get(0).getIntervalMs() > 0
                ? alarms.getScheduledAlarms().get(0) : alarms.getScheduledAlarms().get(1);
        daily.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String shown = text(shadowOf(nm).getAllNotifications().get(0));
        assertTrue(shown, Arrays.asList("HeadToHead is amazing To Play", "Play With Other Bat To Defeat Expert",
                "Expert is Waiting To Play a Match With You").contains(shown));
        // Showing a daily reminder stores the time it was shown under this preference key.
        assertNotNull(app.getSharedPreferences("TableTennis3DNotifications", 0).getAll().get("LastReminderMilis"));
    }
}
