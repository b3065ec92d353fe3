/*
 * Service that, when created, schedules a repeating wake-up alarm firing
 * AlarmManagerBroadcastReceiver with ServiceIndex 0, the timer reminder. The alarm first fires one
 * day from now and then every day. Binding returns null and the other callbacks do nothing.
 */
package com.telnodor.notificationservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service
{

@Override
public IBinder onBind(Intent intent) {
        return null;
        }

    public void setOnetimeTimer(Context c){
        AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(c, AlarmManagerBroadcastReceiver.class);

        i.putExtra("ServiceIndex",0);
        // Request code 2 keeps this PendingIntent apart from EnergyService's alarm, which targets
        // the same receiver with code 0; recreating the service replaces this schedule rather than
        // adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(c, 2, i, 0);

        // RTC_WAKEUP wakes the device when the alarm falls due, and INTERVAL_DAY serves as both
        // the first delay and the repeat period.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY , AlarmManager.INTERVAL_DAY, pi);
    }

@Override
public void onCreate() {

         Log.i("Unity", "MainService"+"12345");

        setOnetimeTimer(this);

}

@Override
public void onDestroy() {
        }

@Override
public void onStart(Intent intent, int startid) {
}

}
