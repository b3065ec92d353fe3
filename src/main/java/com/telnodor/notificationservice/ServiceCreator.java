package com.telnodor.notificationservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The game's entry to the reminders: stores what the services read and starts them.
 */
public class ServiceCreator
{
    private static final String PREFS_NAME = "TableTennis3DNotifications";

    private static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Full energy in the given time: EnergyService sets its alarm from the stored "miliseconds" when
     * it is created, so a running one is stopped first.
     */
    public static void StartEnergyService(Context context, long miliseconds)
    {
        getPrefs(context).edit().putLong("miliseconds", miliseconds).commit();
        context.stopService(new Intent(context, EnergyService.class));
        context.startService(new Intent(context, EnergyService.class));
    }

    /** Achievements that are near to complete; the reminder names one of them. */
    public static void StartAchievementService(Context context, String[] achievements)
    {
        getPrefs(context).edit().putString("Achievements", new JSONArray(Arrays.asList(achievements)).toString()).commit();
        context.startService(new Intent(context, AchievementService.class));
    }

    /** The daily reminder. */
    public static void StartDailyService(Context context)
    {
        context.startService(new Intent(context, MyService.class));
    }

    public static long GetDataFromPref(String key, Context context)
    {
        return getPrefs(context).getLong(key, 0);
    }

    public static String[] GetAchievementFromPref(String key, Context context)
    {
        try
        {
            JSONArray stored = new JSONArray(getPrefs(context).getString(key, "[]"));
            String[] achievements = new String[stored.length()];
            for (int i = 0; i < achievements.length; i++)
            {
                achievements[i] = stored.getString(i);
            }
            return achievements;
        }
        catch (JSONException e)
        {
            Log.e("Unity", "Stored achievements unreadable " + e);
            return new String[0];
        }
    }

    /** Records when the daily reminder was last shown. */
    public static void AddMilisToPref(Context context)
    {
        getPrefs(context).edit().putLong("LastReminderMilis", System.currentTimeMillis()).commit();
    }
}
