/*
 * Receives the timer and energy alarms and posts a reminder only when this app is not the top
 * task. The int extra ServiceIndex picks the notification. A value of 0, which MyService's daily
 * alarm sets, gives a random play reminder and then calls ServiceCreator.AddMilisToPref. Any other
 * value, or a missing extra (default 1), gives the full-energy message that EnergyService's alarm
 * asks for. Both kinds share notification id 1, so each replaces the other.
 */
package com.telnodor.notificationservice;

import android.app.ActivityManager;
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

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    private static final int NOTIF_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent)
    {

        Log.i("Unity", "Enrgy Notication");

        ActivityManager mngr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(Integer.MAX_VALUE);

        // An empty task list yields "", which never equals the package name, so that case is
        // treated as background.
        String runningActivity=taskList.isEmpty() ? "" : taskList.get(0).topActivity.getPackageName();
        boolean isAppRunningInForegroundBool =runningActivity.equalsIgnoreCase(context.getPackageName());

        // Logs the negation of the foreground flag, so true here means the app is in the
        // background.
        Log.i("Unity", "Is Running "+!runningActivity.equalsIgnoreCase(context.getPackageName()));

        if (!isAppRunningInForegroundBool)
        {
            if (intent.getIntExtra("ServiceIndex", 1) == 0)
                TimerNotification(context);
            else
                EnergySlotNotification(context);
        }

    }

    public void TimerNotification(Context context) {
        Log.i("Unity", "Energy Notication Inside Method");

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        long when = System.currentTimeMillis();

        int iconId = context.getResources().getIdentifier("app_icon", "drawable", "com.telnodor.tabletennis3D");

                Notification notification = new Notification(iconId, "reminder", when);

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent notificationIntent = new Intent(context, UnityPlayerNativeActivity.class);
        
        String textMessage ="Expert is Waiting To Play a Match With You";
        
        Random generator = new Random();

        int min=0;
        // With min at 0 the bound is 3, so randCountPlay is 0, 1 or 2: 0 and 1 replace the
        // message, and 2 keeps the default text.
        int maxRange=3;

        int rangeLimit=(maxRange-min)+min;

        int randCountPlay = generator.nextInt(rangeLimit)+min;

        if(randCountPlay==0)
        {
            textMessage="HeadToHead is amazing To Play";
        }
        else if(randCountPlay==1)
        {
            textMessage="Play With Other Bat To Defeat Expert";
        }

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context.getApplicationContext(), "TableTennis3D", textMessage, contentIntent);

        nm.notify(NOTIF_ID, notification);

        // Runs only on the timer path, after the notification has been posted.
        ServiceCreator.AddMilisToPref(context);

        
    }

    /**
     * Shows fixed text with no random choice; it is reached for any ServiceIndex other than 0.
     */
    public void EnergySlotNotification(Context context)

    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        long when = System.currentTimeMillis();

        int iconId = context.getResources().getIdentifier("app_icon", "drawable", "com.telnodor.tabletennis3D");

        Notification notification = new Notification(iconId, "reminder", when);


        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Intent notificationIntent = new Intent(context, UnityPlayerNativeActivity.class);

        notificationIntent.putExtra("A","Al;arm");


        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);


        notification.setLatestEventInfo(context.getApplicationContext(), "TableTennis3D", "Now ,You Have Full Energy", contentIntent);

        nm.notify(NOTIF_ID, notification);
    }

}
