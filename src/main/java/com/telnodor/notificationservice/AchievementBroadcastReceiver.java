/*
 * Alarm receiver that posts an achievement reminder only when the app is not the top running task.
 * onReceive compares the package of the first running task with this app's package. If they
 * differ, AchievementNotificatiion picks a random achievement name from those stored through
 * ServiceCreator and posts it. The other two methods cancel the alarm that AchievementService
 * schedules and stop that service.
 */
package com.telnodor.notificationservice;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.List;
import java.util.Random;

public class AchievementBroadcastReceiver extends BroadcastReceiver {

    /**
     * With a fixed id, each new achievement reminder replaces the previous one;
     * AlarmManagerBroadcastReceiver uses id 1, so the two kinds of reminder do not replace each
     * other.
     */
    private static final int NOTIF_ID = 2;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("Unity","Recived In Achievement Service");

        ActivityManager mngr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Only the first entry is used. An empty list yields "", which never equals the package
        // name, so that case counts as not in the foreground.
        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);

        String runningActivity = taskList.isEmpty() ? "" : taskList.get(0).topActivity.getPackageName();

        boolean isAppRunningInForegroundBool =runningActivity.equalsIgnoreCase(context.getPackageName());
        if (!isAppRunningInForegroundBool)
        {
            Log.i("Unity", "Yes TRue In Achievement");

            AchievementNotificatiion(context);
        }

    }

    public void StopAchievementService(Context c)
    {
        Log.i("Unity", "Stop Achievement");

        DisableAlarm(c);
        c.stopService(new Intent(c, AchievementService.class));
    }

    public void DisableAlarm(Context c) {
        Log.i("Unity", "Disable Alarm");
        Intent intentAlarm = new Intent(c, AchievementBroadcastReceiver.class);
        // Cancelling works only because this PendingIntent matches the one built in
        // AchievementService.StartAchievementAlarm: same receiver class, request code 0 and no
        // extras.
        PendingIntent pi = PendingIntent.getBroadcast(c, 0, intentAlarm, 0);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

    }

    public void AchievementNotificatiion(Context context)

    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        long when = System.currentTimeMillis();


        // The icon is looked up by name in a fixed package's resources; if no drawable named
        // app_icon is found there, the id is 0.
        int iconId = context.getResources().getIdentifier("app_icon", "drawable", "com.telnodor.tabletennis3D");


        Notification notification = new Notification(iconId, "reminder", when);

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent notificationIntent = new Intent(context, UnityPlayerNativeActivity.class);


        String[] AchievmentData=ServiceCreator.GetAchievementFromPref("Achievements",context);

        Random generator = new Random();
        int min=0;

        int maxRange=AchievmentData.length;

        // With min at 0 this is just the array length, so nextInt picks an index from 0 to
        // length-1; for example, three stored achievements give index 0, 1 or 2.
        int rangeLimit=(maxRange-min)+min;

        // This guard keeps nextInt from getting a bound of 0, which throws; with no stored
        // achievements, nothing is posted.
        if(AchievmentData.length>0)
        {
            int randCountPlay = generator.nextInt(rangeLimit)+min;

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            notification.setLatestEventInfo(context.getApplicationContext(), "TableTennis3D", ""+AchievmentData[randCountPlay]+" achievement is near to complete.", contentIntent);

            nm.notify(NOTIF_ID, notification);
        }

    }

}
