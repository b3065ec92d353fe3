/*
 * Base class for HTTP requests sent through the shared Volley queue, with each request optionally
 * stored as a record in DungeonMaster. Subclasses supply the URL and the success and error
 * handlers, and may override the method, priority, retry limit and the header and parameter hooks.
 * submit builds a PriorityRequest, applies the default headers and the hooks, enqueues the record
 * when shouldAddToDB is true and then queues the request. The two listeners close the loop:
 * success marks the record synced and dequeues it, while errors requeue the same request until the
 * retry limit, then dequeue and call onError.
 */
package com.greedygame.android.network.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.RequestHeaders;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.network.VolleyMan;
import com.greedygame.android.sql.DungeonInterface;
import com.greedygame.android.sql.DungeonMaster;
import com.greedygame.android.utilities.NetworkUtilities;
import com.greedygame.android.utilities.StringUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Implements DungeonInterface through getEventTime and getExtras, so the request object itself is
 * what gets enqueued.
 */
public abstract class NetworkRequest implements Serializable, DungeonInterface {
    private static final long serialVersionUID = 1416417011548091839L;

    /**
     * Built fresh on each submit and reused unchanged for every retry; getExtras also reads its
     * params, so it must exist before getExtras is called.
     */
    private PriorityRequest mPriorityRequest; //instance of PriorityRequest

    private Logger logger = Logger.getLogger();

    /**
     * Token returned by DungeonMaster.enqueue; it stays 0 when shouldAddToDB is false, and that 0
     * is still passed to the update and dequeue calls.
     */
    private long dbToken = 0;
    /**
     * Counts failures over the lifetime of this object and is never reset here, so calling submit
     * again does not restart the count.
     */
    private int retryCount = 0;
    /**
     * Set when the object is constructed, not when it is submitted, and returned as the event
     * time.
     */
    private long timestamp = System.currentTimeMillis();


    private boolean shouldAddToDB = true;

    public boolean shouldAddToDB() {
        return shouldAddToDB;
    }

    /**
     * Total attempts allowed, not extra retries; the error listener shows how it is counted.
     */
    public int getMaxRetry() {
        return RequestConstants.REQUEST_RETRY_DEFAULT;
    }

    /**
     * To send the request with another priority, override this method in the subclass.
     *
     * @return Priority of this request. Defaults to Priority.NORMAL
     */
    public Request.Priority getRequestPriority() {
        return Request.Priority.NORMAL;
    }


    /**
     * When getURL is null or empty this only logs, so neither callback ever fires.
     */
    public void submit() {
        String url = getURL();

        if (!StringUtils.isNullOrEmpty(url)) {
            mPriorityRequest = new PriorityRequest(getRequestMethod(), url, mRequestSuccess, mErrorListener);

            NetworkUtilities.setDefaultHeaders(mPriorityRequest.headers());

            switch (getRequestMethod()) {
                case Request.Method.GET:
                    try {
                        // This extended url feeds only the debug log below; the PriorityRequest
                        // keeps the url it was built with.
                        url = url + "?" + mPriorityRequest.params().urlGETFormat();
                    } catch (UnsupportedEncodingException uee) {
                        logger.e("[9.6.1] Could not encode the URL", uee);
                    }
                    // GET requests get the modifyParams hook, and every other method gets
                    // modifyPOSTParams.
                    modifyParams(mPriorityRequest.params());
                    break;
                default:
                    modifyPOSTParams(mPriorityRequest.params());
                    break;
            }

            modifyHeaders(mPriorityRequest.headers());
            mPriorityRequest.setPriority(getRequestPriority());
            logger.d("[9.6.2] URL : " + url);

            // Enqueued before the request is queued, so the record already exists when a listener
            // updates or dequeues it.
            if (shouldAddToDB()) {
                this.dbToken = DungeonMaster.getInstance().enqueue(this);
            }

            VolleyMan.getInstance().addToRequestQueue(mPriorityRequest);
        } else {
            logger.d("[9.6.3] Network Request URL came out null or empty. Not running task. Do not expect callbacks");
        }
    }

    public abstract String getURL();

    public int getRequestMethod() {
        return Request.Method.GET;
    }


    public void modifyHeaders(RequestHeaders requestHeaders) {
        // Do nothing
    }

    public void modifyParams(RequestParams requestparams) {
        // Do nothing
    }

    public void modifyPOSTParams(RequestParams requestparams) {
        // Do nothing
    }

    public abstract void onError(VolleyError e);

    public abstract void onSuccess(String response);

    private Response.Listener<String> mRequestSuccess = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            logger.d("[8.2] Network Request completed successfully");

            // Marks the stored record synced with the completion time and removes it before
            // handing the body to the subclass.
            DungeonMaster.getInstance().updateSyncedAndDequeue(dbToken, System.currentTimeMillis());
            onSuccess(response);
        }
    };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            NetworkResponse response = error.networkResponse;

            if (response != null) {
                // Decoded with the platform default charset and used only for logging.
                String body = new String(response.data);
                logger.d("[8.2] URL Network Request had error. Current Retry count : " + retryCount + body);
            }

            // Incremented before the check, so getMaxRetry counts total attempts: with a limit of
            // 3, the first two failures requeue and the third dequeues and calls onError.
            retryCount++;
            if (retryCount < getMaxRetry()) {
                // The same PriorityRequest object is requeued, keeping its headers and params, and
                // the stored try count is updated.
                VolleyMan.getInstance().addToRequestQueue(mPriorityRequest);
                DungeonMaster.getInstance().updateTries(dbToken);
            } else {
                DungeonMaster.getInstance().dequeue(dbToken);
                onError(error);
            }
        }
    };

    @Override
    public long getEventTime() {

        return timestamp;
    }

    @Override
    public String getExtras() {
        // For these two event types a key is removed from the live request params before they are
        // serialized, so the key is gone from the request afterwards as well.
        if (getEventName().equals(RequestConstants.EventType.DEATHSTAR.toString()))
            mPriorityRequest.params().remove("event");
        if (getEventName().equals(RequestConstants.EventType.BEACON_SESSION.toString()))
            mPriorityRequest.params().remove("theme_id");

        return mPriorityRequest.params().toString();

    }

}
