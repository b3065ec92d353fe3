/*
 * Sends a batch of stored events to the DeathStar endpoint as one POST and, on success, marks them
 * synced through DungeonMaster. The constructor copies the non-null events and their ids into
 * parallel lists and records the creation time of the last event. modifyPOSTParams serialises the
 * events, and onSuccess and onError report the outcome to an optional listener. The request has
 * low priority and is not stored itself, since shouldAddToDB returns false.
 */
package com.greedygame.android.network.requests;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.greedygame.android.constants.DeathStarConstants;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.sql.DeathStarResponseListener;
import com.greedygame.android.sql.DungeonMaster;
import com.greedygame.android.sql.EventObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for handling the creation and transmission of deathstar requests.
 */
public class DeathStarRequest extends NetworkRequest {
    /**
     * The Url for deathstar request.
     */
    private String mUrl;

    /**
     * This will keep track of all the events which are being sync.
     */
    private List<EventObject> mEventObjects = new ArrayList<>();

    /**
     * This will contain all the eventIds which are being sync.
     */
    private List<Integer> mEventIDs = new ArrayList<>();

    /**
     * To notify the status of the request.
     */
    private DeathStarResponseListener mDeathStarResponseListener;

    /**
     * To maintain the time for the latest event to be sync.
     */
    private long lastSynced;

    /**
     * @param eventObjects The events to be synced.
     */
    public DeathStarRequest(List<EventObject> eventObjects) {

        // The list must not be null. Null entries are skipped, so the id list and the object list
        // stay the same length and order.
        for (EventObject eventObj : eventObjects) {
            if (eventObj != null) {
                mEventObjects.add(eventObj);
                mEventIDs.add(eventObj.getId());
            }
        }

        mUrl = RequestConstants.API.DEATHSTAR.getURL();

        // lastSynced comes from the last event in list order, not from the largest creation time,
        // and stays 0 for an empty batch.
        if (mEventObjects.size() > 0) {
            EventObject event = mEventObjects.get(mEventObjects.size() - 1);
            lastSynced = event.getCreated();
        }
    }

    /**
     * Method to set the Urls for sync
     *
     * @param url : The url to be synced
     */
    public void setSyncUrl(String url) {
        mUrl = url;
    }


    /**
     * Method to set respective DeathStarResponseListener to receive the callbacks.
     *
     * @param responseListener Responselistener object
     */
    public void setResponseListener(DeathStarResponseListener responseListener) {
        mDeathStarResponseListener = responseListener;
    }


    @Override
    public int getRequestMethod() {
        return Request.Method.POST;
    }

    @Override
    public String getURL() {
        return mUrl;
    }

    @Override
    public void modifyPOSTParams(RequestParams params) {
        try {
            JSONArray syncEvents = new JSONArray();
            for (EventObject eventObject : mEventObjects) {

                JSONObject jsonObjectDeathStar = eventObject.getJSONObject();
                // Every event carries the batch size: with three events, each JSON gets
                // "batchsize": 3.
                jsonObjectDeathStar.put(DeathStarConstants.BATCH_SIZE, mEventIDs.size());
                syncEvents.put(jsonObjectDeathStar);
            }
            params.set(DeathStarConstants.DEATH_STAR, syncEvents.toString());
        } catch (JSONException e) {
            // On a JSON failure the "deathstar" param is left unset rather than partly filled.
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(String response) {
        long syncedAtTime = System.currentTimeMillis();
        // Marks exactly the ids captured at construction with the current time. The listener then
        // receives lastSynced, the creation time of the last event, not this sync time.
        DungeonMaster.getInstance().updateSyncedAndDequeue(mEventIDs, syncedAtTime);
        if (mDeathStarResponseListener != null) {
            mDeathStarResponseListener.onSuccess(lastSynced);
        }
    }

    @Override
    public void onError(VolleyError error) {
        // Nothing is marked synced on failure; only the listener, if one is set, is told.
        if (mDeathStarResponseListener != null) {
            mDeathStarResponseListener.onError();
        }
    }

    @Override
    public boolean shouldAddToDB() {
        return false;
    }

    @Override
    public Request.Priority getRequestPriority() {
        return Request.Priority.LOW;
    }

    @Override
    public String getEventName() {
        return RequestConstants.EventType.DEATHSTAR.toString();
    }

}
