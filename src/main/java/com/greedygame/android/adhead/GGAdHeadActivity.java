package com.greedygame.android.adhead;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.engagement_window.EngageWebView;
import com.greedygame.android.engagement_window.EngagementWindowManager;
import com.greedygame.android.helper.ReportEventHelper;
import com.greedygame.android.logger.Logger;

/**
 * The ad-head screen a float ad opens: it shows the engagement window of the page in the "url"
 * extra for the unit in "unit_id", and reports the ad's open and close.
 */
public class GGAdHeadActivity extends Activity {
    private EngageWebView mWindow;
    private FrameLayout mContent;
    private String mUnitId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnitId = getIntent().getStringExtra("unit_id");
        String url = getIntent().getStringExtra("url");
        Logger.getLogger().i("[8.1.1] Ad head for " + mUnitId + " showing " + url);

        mWindow = EngagementWindowManager.getInstance().getEngagementInstance(url);
        if (mWindow.getUrl() == null) {
            mWindow.loadUrl(url);
        }
        mContent = new FrameLayout(this);
        setContentView(mContent);
        ReportEventHelper.getInstance().reportFloatAdEvents(RequestConstants.EventType.GG_ADOPEN, mUnitId);
    }

    /** Screens of one page share its window: the one in front takes it. */
    @Override
    protected void onResume() {
        super.onResume();
        mWindow.setUnitID(mUnitId);
        if (mWindow.getParent() != null) {
            ((ViewGroup) mWindow.getParent()).removeView(mWindow);
        }
        mContent.addView(mWindow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDestroy() {
        mContent.removeView(mWindow);
        ReportEventHelper.getInstance().reportFloatAdEvents(RequestConstants.EventType.GG_ADCLOSE, mUnitId);
        super.onDestroy();
    }
}
