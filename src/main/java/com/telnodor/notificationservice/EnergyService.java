/*
 * Service that, on creation, reads a delay in milliseconds from preferences through
 * ServiceCreator. It then schedules a one-shot alarm that fires AlarmManagerBroadcastReceiver with
 * ServiceIndex 1, which selects the full-energy notification. Binding returns null and the start
 * and destroy callbacks do nothing, so the alarm is set once per service creation.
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

public class EnergyService extends Service
{

@Override
public IBinder onBind(Intent intent)
{
    // Only logs the miliseconds extra, which defaults to 1000*60*60*10 = 36000000 ms when absent;
    // the delay actually used comes from preferences in onCreate.
    Log.i("Unity","Hello"+intent.getLongExtra("miliseconds",1000*60*60*10));
        return null;
}

    public void StartFullEnergyTimer(Context c,long miliseconds)
    {
        AlarmManager alarms = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);

        Intent intentAlarm = new Intent(c, AlarmManagerBroadcastReceiver.class);

        intentAlarm.putExtra("ServiceIndex",1);

        // Request code 0 is also used by the AchievementService alarm, but the receiver class
        // differs, so the two stay separate; calling this again replaces the earlier energy alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(c, 0, intentAlarm, 0);

        alarms.set(AlarmManager.RTC, System.currentTimeMillis()+miliseconds, alarmIntent);
    }

        /**
         * The shifts accumulate on one calendar, so each printed date builds on the one before it.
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

      Log.i("Unity", "Service Starting I On Start"+ ServiceCreator.GetDataFromPref("miliseconds",this));

       // The stored delay is added to the current wall-clock time; for example, 60000 fires the
       // full-energy alarm one minute after the service is created.
       StartFullEnergyTimer(this,ServiceCreator.GetDataFromPref("miliseconds",this));
}

@Override
public void onDestroy() {
        }

@Override
public void onStart(Intent intent, int startid) {
}

}
