/*
 * Opens a click URL according to its scheme. fb, twitter and whatsapp links go to those apps when
 * they are installed, and anything else is opened with ACTION_VIEW. Each launch uses the agent's
 * application context, so every intent carries FLAG_ACTIVITY_NEW_TASK, which Android requires when
 * starting an activity from a non-activity context.
 */
package com.greedygame.android.helper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.logger.Logger;

public class RedirectionUrlHelper
{
    /**
     * Scheme matching is case-sensitive, and a URI without a scheme falls through to the last
     * branch, which also opens market links.
     */
    public static void redirect ( final String completionUrl )
    {
        final Uri clickUri = Uri.parse (completionUrl);

        if ("fb".equals (clickUri.getScheme ()))
        {
            newFacebookIntent (completionUrl);
        }
        else if ("twitter".equals (clickUri.getScheme ()))
        {
            openTwitterIntent (completionUrl);
        }
        else if ("whatsapp".equals (clickUri.getScheme ()))
        {
            openWhatsappIntent (completionUrl);
        }
        else
        {
            Intent intent = new Intent (Intent.ACTION_VIEW, clickUri);
            intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                GreedyGameAgent.getAppContext ().startActivity (intent);
            }
            catch ( ActivityNotFoundException e )
            {
                Logger.getLogger ().e ("No app opens " + completionUrl, e);
            }
        }
    }


    /* Facebook open-redirection */
    private static void newFacebookIntent ( String url )
    {
        PackageManager pm = GreedyGameAgent.getAppContext ().getPackageManager ();

        final Intent intent = new Intent (Intent.ACTION_VIEW);
        final Uri clickUri = Uri.parse (url);
        try
        {
            // The Facebook app is used only if it exists and is enabled. Otherwise the link's href
            // query parameter is opened as an ordinary URL instead.
            ApplicationInfo info = pm.getApplicationInfo ("com.facebook.katana", 0);
            if (info.enabled)
            {
                intent.setData (clickUri);
                intent.setPackage ("com.facebook.katana");
            }
            else
            {
                intent.setData (Uri.parse (clickUri.getQueryParameter ("href")));
                Logger.getLogger ().i ("Facebook not installed");
            }

        }
        catch ( PackageManager.NameNotFoundException e )
        {
            intent.setData (Uri.parse (clickUri.getQueryParameter ("href")));
            Logger.getLogger ().i ("Facebook not installed");
        }
        intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        GreedyGameAgent.getAppContext ().startActivity (intent);
    }

    /* Twitter open-redirection */
    private static void openTwitterIntent ( String twitter )
    {
        PackageManager packageManager = GreedyGameAgent.getAppContext ().getPackageManager ();

        try
        {
            // getPackageInfo throws when the app is absent, which skips the launch. The broad
            // catch also absorbs a failed startActivity, and both cases are logged as not
            // installed.
            packageManager.getPackageInfo ("com.twitter.android", 0);

            Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse (twitter));
            intent.setPackage ("com.twitter.android");
            intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
            GreedyGameAgent.getAppContext ().startActivity (intent);
        }
        catch ( Exception e )
        {
            Logger.getLogger ().e ("Twitter not installed", e);
        }
    }


    /** Whatsapp open-redirection */
    private static void openWhatsappIntent ( String url )
    {

        // Only URLs containing send_text can be shared; any other URL is just logged.
        if (!url.contains ("send_text"))
        {
            Logger.getLogger ().d ("Engagement whatsapp message not available");
        }
        else
        {
            PackageManager packageManager = GreedyGameAgent.getAppContext ().getPackageManager ();

            try
            {
                packageManager.getPackageInfo ("com.whatsapp", PackageManager.GET_META_DATA);

                int    indexOf      = "send_text".length ();
                String actualString = url.substring (url.indexOf ("send_text") + indexOf + 1, url.length ());

                // An ACTION_SEND intent with text/plain and EXTRA_TEXT, pinned to WhatsApp, so the
                // message is prefilled rather than opened as a link.
                Intent intent = new Intent (Intent.ACTION_SEND);
                intent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType ("text/plain");

                intent.setPackage ("com.whatsapp");
                intent.putExtra (Intent.EXTRA_TEXT, actualString);
                intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                GreedyGameAgent.getAppContext ().startActivity (intent);
            }
            catch ( PackageManager.NameNotFoundException e )
            {

                Logger.getLogger ().e ("Whatsapp not installed", e);
            }
        }
    }
}
