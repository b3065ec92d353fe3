package com.greedygame.android.engagement_window;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.helper.RedirectionUrlHelper;
import com.greedygame.android.helper.ReportEventHelper;

/**
 * The engagement window of a float unit. A link opened in its page is reported as a click and
 * handed to {@link RedirectionUrlHelper}, which opens it in the app its scheme names.
 */
public class EngageWebView extends WebView {
    private String mUnitId;

    public EngageWebView(Context context) {
        super(context);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ReportEventHelper.getInstance().reportFloatAdEvents(RequestConstants.EventType.GG_ADCLICK, mUnitId);
                RedirectionUrlHelper.redirect(url);
                return true;
            }
        });
    }

    public void setUnitID(String unitId) {
        mUnitId = unitId;
    }
}
