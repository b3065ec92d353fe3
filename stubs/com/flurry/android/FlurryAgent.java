/*
 * Stand-in for the Flurry analytics SDK (not served by any registry here), with just the members
 * FlurryTest calls. It records what it is given - events with their data, timed events until they
 * are ended, user properties and payments - and logs each.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent
{
    public static String apiKey;
    public static boolean logEnabled;
    public static final List<String> events = new ArrayList<String>();
    public static final Map<String, Map> eventData = new HashMap<String, Map>();
    public static final List<String> timedEvents = new ArrayList<String>();
    public static final Map<String, Object> userProperties = new HashMap<String, Object>();
    public static final List<String> payments = new ArrayList<String>();

    public static class Builder
    {
        private boolean withLog;

        public Builder withLogEnabled(boolean enabled)
        {
            withLog = enabled;
            return this;
        }

        /**
         * Only stores the key and log flag and writes a log line; unlike the Flurry SDK, it starts
         * no analytics session and sends nothing to Flurry.
         */
        public void build(Context context, String key)
        {
            apiKey = key;
            logEnabled = withLog;
            record("init key=" + key + " log=" + withLog);
        }
    }

    private static void record(String what)
    {
        Log.d("Flurry", what);
    }

    public static void logEvent(String name, boolean timed)
    {
        logEvent(name, null, timed);
    }

    /**
     * Events stay in these static lists and the debug log, where the SDK would report them to
     * Flurry; eventData keeps only the latest map for each name.
     */
    public static void logEvent(String name, Map data, boolean timed)
    {
        events.add(name);
        if (data != null)
        {
            eventData.put(name, new HashMap(data));
        }
        if (timed)
        {
            timedEvents.add(name);
        }
        record("event " + name + " data=" + data + " timed=" + timed);
    }

    public static void endTimedEvent(String name)
    {
        endTimedEvent(name, null);
    }

    public static void endTimedEvent(String name, Map data)
    {
        timedEvents.remove(name);
        if (data != null)
        {
            eventData.put(name, new HashMap(data));
        }
        record("end timed event " + name + " data=" + data);
    }

    public static void setLogEnabled(boolean enabled)
    {
        logEnabled = enabled;
        record("log " + enabled);
    }

    private static void setProperty(String name, Object value)
    {
        userProperties.put(name, value);
        record(name + "=" + value);
    }

    public static void setVersionName(String versionName)
    {
        setProperty("versionName", versionName);
    }

    public static void setUserId(String userId)
    {
        setProperty("userId", userId);
    }

    public static void setAge(int age)
    {
        setProperty("age", age);
    }

    public static void setGender(byte gender)
    {
        setProperty("gender", gender);
    }

    public static void setLocation(float latitude, float longitude)
    {
        setProperty("location", latitude + "," + longitude);
    }

    public static void setReportLocation(boolean enabled)
    {
        setProperty("reportLocation", enabled);
    }

    public static void logPayment(String productName, String productId, int quantity, double price,
                                  String currency, String transactionId, Map params)
    {
        String payment = productName + "/" + productId + " x" + quantity + " " + price + " " + currency
                + " " + transactionId + " " + params;
        payments.add(payment);
        record("payment " + payment);
    }
}
