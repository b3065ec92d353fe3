package com.greedygame.android.adhead;

import org.json.JSONObject;

/**
 * A stored float unit: its id and the JSON of the float answer, with the engagement page under
 * "url" and the downloaded creative under "localpath".
 */
public class BannerContent {
    private final String mUnitId;
    private final JSONObject mJson;

    public BannerContent(String unitId, JSONObject json) {
        mUnitId = unitId;
        mJson = json != null ? json : new JSONObject();
    }

    public String getUnitId() {
        return mUnitId;
    }

    public String getWebUrl() {
        return mJson.optString("url");
    }

    public String getLocalPath() {
        return mJson.optString("localpath");
    }

    @Override
    public String toString() {
        return mUnitId + " " + mJson;
    }
}
