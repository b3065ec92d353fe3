/*
 * POSTs a single engagement event with its timestamp, active theme and activity name, plus an
 * optional payload and unit id. The event name can be an EventType or any string. The target URL
 * defaults to the events API and can be replaced with setUrl before sending.
 */
package com.greedygame.android.network.requests;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.utilities.StringUtils;

public class EngagementRequest extends NetworkRequest {

    private Logger logger;
    private String eventName;
    private String mUrl;
    private String mPayloadEvent;
    private String mUnitID;

    public EngagementRequest(RequestConstants.EventType type) {
        // Delegates through toString, so an EventType and its string form produce the same
        // request.
        this(type.toString());
    }

    public EngagementRequest(String type) {
        logger = Logger.getLogger();
        this.eventName = type;
        mUrl = RequestConstants.API.EVENTS.getURL();
    }

    /**
     * Set UnitId in request.
     *
     * @param unitID Unit id
     */
    public void setUnitID(String unitID) {
        this.mUnitID = unitID;
    }

    /**
     * Set payload event in request(if any).
     *
     * @param event Event
     */
    public void setPayloadEvent(String event) {
        mPayloadEvent = event;
    }

    /**
     * Method to set the Urls for engagement request
     *
     * @param url : The url to be synced
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Returns Url
     *
     * @return The url set
     */
    @Override
    public String getURL() {
        return mUrl;
    }

    @Override
    public void onSuccess(String response) {
        logger.i("[9.3.1] Engagement Request successful");
    }

    @Override
    public int getRequestMethod() {
        return Request.Method.POST;
    }

    @Override
    public void onError(VolleyError error) {
        logger.e("[9.3.2] Engagement Request had an error " + error.toString());
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public void modifyPOSTParams(RequestParams params) {
        // theme_id is read from CampaignManager when the params are built, not when the request is
        // created, so it reflects the theme active at that moment.
        params.set("ts", String.valueOf(getEventTime()));
        params.set("theme_id", CampaignManager.getInstance().getActiveTheme());

        // Payload and unit id are added only when non-empty; an empty string is treated the same
        // as one that was never set.
        if (!StringUtils.isNullOrEmpty(mPayloadEvent))
            params.set("payload", mPayloadEvent);

        if (!TextUtils.isEmpty(mUnitID))
            params.set("unit_id", mUnitID);

        params.set("event", eventName);
        params.set("activity", GreedyGameAgent.getInstance().getActivityName());
    }

}
