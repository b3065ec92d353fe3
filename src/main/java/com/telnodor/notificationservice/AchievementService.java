/*
 * Service whose only work on creation is to schedule a one-shot alarm that fires
 * AchievementBroadcastReceiver ten seconds later. Binding returns null and the start and destroy
 * callbacks do nothing. Each new creation sets the alarm again with an identical PendingIntent,
 * which replaces any alarm still pending.
 */
package com.telnodor.notificationservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

public class AchievementService extends Service
{

@Override
public IBinder onBind(Intent intent) {
        return null;
        }

    /**
     * Request code 0 and the absence of extras must stay as they are, so that
     * AchievementBroadcastReceiver.DisableAlarm can build a matching PendingIntent and cancel this
     * alarm.
     */
    public void StartAchievementAlarm(Context c,long miliseconds)
    {
        AlarmManager alarms = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);

        Intent intentAlarm = new Intent(c, AchievementBroadcastReceiver.class);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(c, 0, intentAlarm, 0);
        Log.i("Unity", "Time : "+miliseconds);

        // RTC does not wake the device, so an alarm that falls due during sleep is delivered at
        // the next wake-up; 10000 ms schedules it ten seconds from now.
        alarms.set(AlarmManager.RTC, System.currentTimeMillis()+miliseconds, alarmIntent);
    }

        /**
         * Each shift applies to the already-shifted calendar, so the last printed date is now plus
         * 20 days, minus 2 months, minus 5 years.
         */
        public void TestCal()
        {
            // get a calendar instance, which defaults to "now"
            Calendar calendar = Calendar.getInstance();

            System.out.println("The current date is : " + calendar.getTime());

            calendar.add(Calendar.DAY_OF_MONTH,  20);
            System.out.println("20 days later: " + calendar.getTime());

            calendar.add(Calendar.MONTH, - 2);
            System.out.println("2 months ago: " + calendar.getTime());

            calendar.add(Calendar.YEAR, - 5);
            System.out.println("5 years ago: " + calendar.getTime());

        }

@Override
public void onCreate() {


      Log.i("Unity", "Achievement Service");
      
        StartAchievementAlarm(this, 10000);
}

@Override
public void onDestroy() {
        }

@Override
public void onStart(Intent intent, int startid) {
}

}
