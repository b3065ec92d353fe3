/*
 * Performs the startup GET that assigns a theme and configures beacons and DeathStar syncing.
 * Device and environment values are gathered once in the constructor into urlGETParams. getURL
 * encodes that map into the query string, and modifyParams copies it into the request params.
 * onSuccess parses the JSON, passes its parts to the agent, CampaignManager, BeaconManager and
 * DeathStarManager, then calls the InitListener. Every failure path ends in the listener's
 * onError.
 */
package com.greedygame.android.network.requests;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.agent.InitListener;
import com.greedygame.android.beacons.BeaconManager;
import com.greedygame.android.constants.BeaconConstants;
import com.greedygame.android.constants.DeathStarConstants;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.sql.DeathStarManager;
import com.greedygame.android.utilities.NetworkUtilities;
import com.greedygame.android.utilities.StringUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class InitRequest extends NetworkRequest {

    private InitListener mApiListener;
    private transient Logger logger;
    private RequestParams urlGETParams;

    public InitRequest(InitListener apiListener) {
        this.mApiListener = apiListener;
        logger = Logger.getLogger() ;

        // All values, including ts, are captured when the request is built, so every later send
        // reuses them rather than reading fresh ones.
        urlGETParams = new RequestParams();
        urlGETParams.set("ll", NetworkUtilities.getParams("ll"));
        urlGETParams.set("lla", NetworkUtilities.getParams("lla"));
        urlGETParams.set("os", NetworkUtilities.getParams("os"));
        urlGETParams.set("beacon_version", NetworkUtilities.getParams("beacon_version"));
        urlGETParams.set("ds_version", NetworkUtilities.getParams("ds_version"));
        urlGETParams.set("model", NetworkUtilities.getParams("model"));
        urlGETParams.set("carrier", NetworkUtilities.getParams("carrier"));
        urlGETParams.set("netn", NetworkUtilities.getParams("netn"));
        urlGETParams.set("ct", NetworkUtilities.getParams("ct"));
        urlGETParams.set("cr", NetworkUtilities.getParams("cr"));
        urlGETParams.set("bundle", NetworkUtilities.getParams("bundle"));
        urlGETParams.set("mcc", NetworkUtilities.getParams("mcc"));
        urlGETParams.set("d", NetworkUtilities.getParams("d"));
        urlGETParams.set("ts", Long.toString(getEventTime()));
    }

    @Override
    public void onSuccess(String response) {
        JSONObject jsonResponse;

        try {
            jsonResponse = new JSONObject(response);
        } catch (JSONException e) {
            logger.e("[9.6.1] Error in forming json out of server's response");
            mApiListener.onError();
            return;
        }

        String themeId = jsonResponse.optString(RequestConstants.THEME_ID);

        if (StringUtils.isNullOrEmpty(themeId)) {
            logger.i("[9.6.2] No theme id assigned");
            mApiListener.onError();
            return;
        }

        GreedyGameAgent.getInstance().setRandomId(jsonResponse.optString(RequestConstants.RANDOM));
        // If "expiry" is absent or not numeric, the fallback is the current time plus the default
        // theme expiry.
        long expiry = jsonResponse.optLong(RequestConstants.THEME_EXPIRY, System.currentTimeMillis() + RequestConstants.THEME_EXPIRY_DEFAULT);

        CampaignManager.getInstance().incomingThemeFromServer(themeId, expiry);

        // optJSONArray returns null when "beacons" is absent or not an array, and that null is
        // passed straight to BeaconManager.
        BeaconManager.getInstance().setValues(jsonResponse.optJSONArray(BeaconConstants.BEACONS));

        JSONObject eventsJSON = jsonResponse.optJSONObject(RequestConstants.INIT_EVENTS);
        // DeathStar settings are nested under "events". A response without "events" leaves
        // DeathStarManager untouched but still counts as success.
        if (eventsJSON != null) {
            DeathStarManager.getInstance().setValues(eventsJSON.optJSONObject(DeathStarConstants.DEATH_STAR));
        } else {
            logger.i("[9.6.3] No events defined in json response");
        }

        mApiListener.onSuccess();
    }

    @Override
    public void onError(VolleyError error) {
        logger.d("[9.6.5] Init job has given up hope. -_-");
        mApiListener.onError();
    }

    @Override
    public int getMaxRetry() {
        // Allows up to 3 retries, and unlike the DeathStar and float requests this one is stored,
        // since shouldAddToDB returns true.
        return 3;
    }

    @Override
    public boolean shouldAddToDB() {
        return true;
    }

    @Override
    public int getRequestMethod() {
        return Request.Method.GET;
    }

    @Override
    public String getURL() {
        String url;
        try {
            url = RequestConstants.API.INIT.getURL().concat("?" + urlGETParams.urlGETFormat());
            logger.i("[9.6.6] INIT get request. Request URL: " + url);
        } catch (UnsupportedEncodingException e) {
            logger.e("[9.6.6] Could not decode url for INIT get request. Request will fail.");
            // Returns a null URL when encoding fails; the log above states that the request will
            // then fail.
            url = null;
        }

        return url;
    }

    @Override
    public void modifyParams(RequestParams requestparams) {
        // Replaces the request's param map with the constructor's map, so the params and the query
        // string come from the same values.
        requestparams.setParamsMap(urlGETParams.getParamMap());
    }

    @Override 
    public String getEventName() {
        return RequestConstants.EventType.GGINIT.toString();
    }

    @Override 
    public Request.Priority getRequestPriority() {
        return Request.Priority.HIGH;
    }

}
