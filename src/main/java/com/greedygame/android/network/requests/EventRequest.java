/*
 * POSTs one EventType event to the fixed events API, with its timestamp, the active theme, the
 * activity name, and an optional unit id and payload. Unlike EngagementRequest, its URL cannot be
 * changed and its event name comes only from the enum.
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

public class EventRequest extends NetworkRequest {
    private RequestConstants.EventType mEventType;
    private String mPayloadEvent;
    private String mUnitID;

    public EventRequest(RequestConstants.EventType eventType) {
        // The type must not be null, because getEventName and modifyPOSTParams call toString on
        // it.
        mEventType = eventType;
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
     * @param payloadEvent Event
     */
    public void setPayloadEvent(String payloadEvent) {
        this.mPayloadEvent = payloadEvent;
    }

    @Override
    public void onSuccess(String response) {
        Logger.getLogger().i("[9.4.1] Event sync successful");
    }

    @Override
    public void onError(VolleyError error) {
        Logger.getLogger().e("[9.4.2] Error response for EventRequest " + error.toString());
    }

    @Override
    public String getURL() {
        return RequestConstants.API.EVENTS.getURL();
    }

    @Override
    public int getRequestMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getEventName() {
        return mEventType.toString();
    }

    @Override
    public void modifyPOSTParams(RequestParams params) {
        params.set("ts", String.valueOf(getEventTime()));
        params.set("theme_id", CampaignManager.getInstance().getActiveTheme());
        params.set("event", mEventType.toString());

        // Optional fields are skipped when null or empty, so passing an empty string has the same
        // effect as never calling the setter.
        if (!TextUtils.isEmpty(mUnitID))
            params.set("unit_id", mUnitID);

        if (!StringUtils.isNullOrEmpty(mPayloadEvent))
            params.set("payload", mPayloadEvent);

        // The activity name is read from the agent singleton each time the params are built.
        params.set("activity", GreedyGameAgent.getInstance().getActivityName());
    }

}
