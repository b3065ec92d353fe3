/*
 * Tests the float ad unit shown by GreedyButton. A click opens GGAdHeadActivity with the unit id
 * and the path of the local creative, its WebView loads the unit's html page from the server, and
 * opening and closing the screen post gg_adopen and gg_adclose events. Links inside the page are
 * handed to other apps and counted as gg_adclick. The button's behaviour is also checked before
 * init, for an unknown unit, through getIncent and after remove.
 */
package com.greedygame.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.greedygame.android.adhead.GGAdHeadActivity;
import com.greedygame.android.exceptions.AgentInitNotCalledException;
import com.greedygame.android.nativeviews.GreedyButton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FloatAdTest extends SdkTestBase
{
    /**
     * The page the ad head should load, which is float1.html in theme 1001-a1 under the game's
     * folder on the server.
     */
    private String page()
    {
        return server.getBase() + "/tabletennis3d/delivery/1001-a1/float1.html";
    }

    /** Places the float ad, clicks it and returns the ad-head screen it opened, with its window. */
    private ActivityController<GGAdHeadActivity> openAdHead() throws Exception
    {
        init("logo.png");
        GreedyButton button = new GreedyButton(activity);
        activity.setContentView(button);
        button.fetchHeadAd("float1");
        assertTrue(button.performClick());
        // The click only records an intent for the new screen, so the intent is taken from the
        // shadow and built into a live screen below; its localpath must point at the downloaded
        // float1.png.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GGAdHeadActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("float1", opened.getStringExtra("unit_id"));
        assertTrue(opened.getStringExtra("localpath").endsWith("greedygame/units/1001-a1/float1.png"));
        assertTrue(new File(opened.getStringExtra("localpath")).isFile());
        // setup runs create, start and resume, so the page is already loaded when this returns.
        return Robolectric.buildActivity(GGAdHeadActivity.class, opened).setup();
    }

    private WebView window(GGAdHeadActivity adHead)
    {
        View content = adHead.findViewById(android.R.id.content);
        // Walks from the content frame to its first child and then to that child's first child, so
        // it depends on the ad head's layout keeping the WebView in that position.
        return (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) content).getChildAt(0)).getChildAt(0);
    }

    private String event(int index)
    {
        // Name of the event at this index, in the order the server received the events.
        return server.received("events").get(index).fields.get("event");
    }

    @Test
    public void clickOpensTheAdHeadScreenWithTheUnitsPage() throws Exception
    {
        ActivityController<GGAdHeadActivity> adHead = openAdHead();
        assertEquals(page(), shadowOf(window(adHead.get())).getLastLoadedUrl());
        await(() -> server.received("events").size() == 1);
        assertEquals("gg_adopen", event(0));
        assertEquals("float1", server.received("events").get(0).fields.get("unit_id"));

        // By the end of pause, stop and destroy the close event has been posted, which brings the
        // count to two.
        adHead.pause().stop().destroy();
        await(() -> server.received("events").size() == 2);
        assertEquals("gg_adclose", event(1));
    }

    @Test
    public void aDoubleTapOpensTwoScreensThatEachShowThePageAndClose() throws Exception
    {
        ActivityController<GGAdHeadActivity> first = openAdHead();
        // The first screen is paused and the button underneath is clicked again, which opens a
        // second screen from a second intent while the first is only stopped.
        first.pause();
        ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        ActivityController<GGAdHeadActivity> second = Robolectric.buildActivity(GGAdHeadActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        first.stop();
        assertEquals(page(), shadowOf(window(second.get())).getLastLoadedUrl());

        second.pause();
        // The first screen, resumed after the second is paused, still shows the page.
        first.restart().resume();
        assertEquals(page(), shadowOf(window(first.get())).getLastLoadedUrl());
        second.stop().destroy();
        first.pause().stop().destroy();
        // Two opens and two closes give four events, and the last of them is a close.
        await(() -> server.received("events").size() == 4);
        assertEquals("gg_adclose", event(3));
    }

    @Test
    public void linksInTheWindowOpenTheirAppsAndCountAsClicks() throws Exception
    {
        WebView window = window(openAdHead().get());
        await(() -> server.received("events").size() == 1);

        // Returning true means the WebView does not load the link itself; instead a market link
        // becomes an ACTION_VIEW intent started from the application.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "market://details?id=com.telnodor.tabletennis3D"));
        Intent market = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.telnodor.tabletennis3D"), market.getData());

        // For an fb: link, the href query parameter is decoded and used as the intent data, with
        // no package set.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "fb://page/1?href=https%3A%2F%2Fexample.com%2Ftt3d");
        Intent facebook = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/tt3d"), facebook.getData());
        assertEquals(null, facebook.getPackage());

        await(() -> server.received("events").size() == 3);
        assertEquals("gg_adclick", event(1));
        assertEquals("gg_adclick", event(2));

        // a device without an app store
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "market://details?id=com.telnodor.tabletennis3D"));
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void floatAdBranches() throws Exception
    {
        GreedyButton button = new GreedyButton(activity);
        try
        {
            // fetchHeadAd before init throws AgentInitNotCalledException.
            button.fetchHeadAd("float1");
            fail();
        }
        catch (AgentInitNotCalledException expected)
        {
        }

        init("logo.png");
        final StringBuilder incents = new StringBuilder();
        // getIncent reports false for an unknown unit and sets no click listener; for float1 it
        // reports true and sets one, and a repeated call reports true again.
        button.getIncent("unknown", state -> incents.append(state).append(';'));
        assertFalse(button.hasOnClickListeners());
        assertEquals("false;", incents.toString());

        button.getIncent("float1", state -> incents.append(state).append(';'));
        assertTrue(button.hasOnClickListeners());
        button.getIncent("float1", state -> incents.append(state).append(';'));
        assertEquals("false;true;true;", incents.toString());

        // remove hides the button, and fetchHeadAd with true shows it again.
        button.remove();
        assertEquals(View.GONE, button.getVisibility());
        button.fetchHeadAd("float1", true);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.remove();
        // After remove, fetching an unknown unit sets no listener, and a later fetch of float1
        // makes the button visible again.
        button.fetchHeadAd("unknown");
        assertFalse(button.hasOnClickListeners());
        button.fetchHeadAd("float1");
        assertEquals(View.VISIBLE, button.getVisibility());
    }
}
