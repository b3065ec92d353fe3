package com.greedygame.android.engagement_window;

import com.greedygame.android.agent.GreedyGameAgent;

import java.util.HashMap;

/**
 * Keeps one engagement window per page, so the page a float ad loads ahead is the one its ad-head
 * screen shows.
 */
public class EngagementWindowManager {
    private static EngagementWindowManager mInstance;
    private final HashMap<String, EngageWebView> mWindows = new HashMap<String, EngageWebView>();

    public static synchronized EngagementWindowManager getInstance() {
        if (mInstance == null) {
            mInstance = new EngagementWindowManager();
        }
        return mInstance;
    }

    public EngageWebView getEngagementInstance(String url) {
        EngageWebView window = mWindows.get(url);
        if (window == null) {
            window = new EngageWebView(GreedyGameAgent.getAppContext());
            mWindows.put(url, window);
        }
        return window;
    }
}
