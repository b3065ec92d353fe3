/*
 * Exposes the Flurry analytics agent through static wrappers, so callers need no instance. Each
 * method passes its arguments unchanged to the matching FlurryAgent call, and most first write a
 * debug line under the tag "Unity". The initFlurry overloads configure and start the agent, and
 * endTimeEvent closes an event opened by a timed fireEvent call.
 */
package com.example.flurrydemo;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryTest
{
  // FLURRY METHODS
  public static void initFlurry(Activity activity,String key,boolean enabled_logging)
  {
    Log.d("Unity","INIT CALLED ANDROID1");

    new FlurryAgent.Builder()
                    .withLogEnabled(enabled_logging)
                    .build(activity, key);
  }

  /**
   * Works like the three-argument overload, but with logging forced on and the key fixed in code.
   */
  public static void initFlurry(Activity activity)
  {
    Log.d("Unity","INIT CALLED ANDROID2");
    new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .build(activity, "YOUR_FLURRY_API_KEY");
  }

  /**
   * With timedEvent true, the event stays open until endTimeEvent is called with the same name, so
   * Flurry records how long it lasted.
   */
  public static void fireEvent(String evtName,boolean timedEvent)
  {
    Log.d("Unity","FIRE EVENT ANDROID");
      FlurryAgent.logEvent(evtName, timedEvent);
  }

  /**
   * evtData holds the event parameters as a raw map.
   */
  public static void fireEventWithData(String evtName,HashMap evtData,boolean timedEvent)
  {
    Log.d("Unity","FIRE EVENT WITH DATA ANDROID");
      FlurryAgent.logEvent(evtName, evtData, timedEvent);
  }

  public static void setLogEnabled(boolean bEnabled)
  {
    Log.d("Unity","FIRE EVENT ANDROID");
      FlurryAgent.setLogEnabled(bEnabled);
  }

  public static void setVersionName (final String versionName)
	{
    Log.d("Unity","SET VERSION NAME ANDROID");
		FlurryAgent.setVersionName(versionName);
	}

   public static void setUserId( final String userId )
	{
    Log.d("Unity","SET USER ID ANDROID");
		FlurryAgent.setUserId (userId);
	}

  public static void setAge(final int age)
  {
    Log.d("Unity","SET AGE ANDROID");
    FlurryAgent.setAge(age);
  }

  public static void setLocation (final float latitude, final float longitude)
	{
    Log.d("Unity","SET LOCATION ANDROID");
		FlurryAgent.setLocation(latitude, longitude);
	}

  public static void setReportLocation(final boolean enabled )
	{
    Log.d("Unity","SET REPORT LOCATION ANDROID");
		FlurryAgent.setReportLocation(enabled);
	}

  public static void setGender(byte gender)
  {
    FlurryAgent.setGender(gender);
  }

  /**
   * The params given here are attached when the timed event ends.
   */
  public static void endTimeEvent(String eventId, HashMap params)
  {
      FlurryAgent.endTimedEvent(eventId, params );

  }
  public static void endTimeEvent(String eventId)
  {
      FlurryAgent.endTimedEvent(eventId);
  }

  public static void logPayment(String productName,String productId,int quantity,float price,String currency, String transactionId, HashMap params)
  {
    Log.d("Unity","LOG PAYMENT CALLED ANDROID");
    FlurryAgent.logPayment(productName, productId, quantity, price, currency, transactionId, params );
  }
}
