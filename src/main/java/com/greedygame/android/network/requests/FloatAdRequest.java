/*
 * Fetches float ad metadata for one unit and makes sure its creative file is on disk before
 * reporting back. onSuccess either finishes at once (no creative, or the local checksum already
 * matches) or queues a DownloadRequest whose bytes handleResponse writes to the chosen path.
 * jsonObj and mLocalPath are set in onSuccess and read later by handleResponse, so they must be
 * set before the download is queued. Results reach OnTaskDone as onDone with the unit id and JSON,
 * onDone(null, null) for bad JSON, or onError for network failures and a creative that cannot be
 * written.
 */
package com.greedygame.android.network.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.network.VolleyMan;
import com.greedygame.android.utilities.FileUtils;
import com.greedygame.android.utilities.NetworkUtilities;
import com.greedygame.android.utilities.StringUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatAdRequest extends NetworkRequest {

    private Response.Listener<byte[]> mDownloadListener;
    private Response.ErrorListener mErrorListener;
    private OnTaskDone onTaskDoneListener;
    private JSONObject jsonObj;
    private String mUnitId;
    private String mLocalPath;
    private Logger mLogger;

    public FloatAdRequest(String unitId, OnTaskDone onTaskDone) {
        this.mUnitId = unitId;
        this.onTaskDoneListener = onTaskDone;
        mLogger = Logger.getLogger();
        // Shared with the creative download, so a failed download reports through the same onError
        // as a failed metadata request.
        mErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onTaskDoneListener.onError();
                mLogger.d("[9.5.1]  FloatAd Job ERROR");
            }
        };

        mDownloadListener = new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                handleResponse(response);
            }
        };
    }

    private void handleResponse(byte[] response) {
        try {
            FileUtils.download(response, mLocalPath);
            // The JSON passed on includes the "localpath" added in onSuccess. An IOException while
            // writing reports through onError.
            onTaskDoneListener.onDone(mUnitId, jsonObj.toString());
        } catch (IOException ioe) {
            mLogger.e("[9.5.2] IOException in handleDownloadResponse : ", ioe);
            onTaskDoneListener.onError();
        }
    }

    @Override
    public void onSuccess(String response) {
        String creativeUrl, checksum;
        try {
            jsonObj = new JSONObject(response);
            creativeUrl = jsonObj.optString("creative");
            checksum = jsonObj.optString("checksum");

            // If either field is missing there is nothing to download, so the JSON is reported
            // without a "localpath" key.
            if (StringUtils.isNullOrEmpty(creativeUrl)
                    || StringUtils.isNullOrEmpty(checksum)) {
                onTaskDoneListener.onDone(mUnitId, jsonObj.toString());
                mLogger.d("[9.5.3] FloatAdJob with no creatives completed" + mUnitId);
                return;
            } else {
                // The file name is the unit id plus the creative's extension: for unit "u1" and
                // extension "png" it becomes "u1.png", resolved through getUnitLocalPath.
                String extension = ".".concat(FileUtils.getExtension(creativeUrl));
                mLocalPath = CampaignManager.getInstance().getUnitLocalPath(mUnitId + extension);
                jsonObj.put("localpath", mLocalPath);
            }
        } catch (JSONException jse) {
            // Reached when the response is not valid JSON or the put fails; the listener receives
            // null for both values.
            onTaskDoneListener.onDone(null, null);
            mLogger.i("[9.5.4] Empty floatAdJob from response, incrementing download count " + jse.toString());
            return;
        }

        String localChecksum = FileUtils.getChecksum(mLocalPath);
        mLogger.i("[9.5.5] localChecksum = " + localChecksum + ", checksum = " + checksum);

        // A missing or mismatched local checksum triggers a fresh download; only an exact string
        // match reuses the existing file.
        if (StringUtils.isNullOrEmpty(localChecksum) || (!checksum.equals(localChecksum))) {
            mLogger.i("[9.5.6] Creative for Float not found : Downloading");
            DownloadRequest creativeRequest = new DownloadRequest(creativeUrl, mErrorListener);
            creativeRequest.onDownload(mDownloadListener);
            creativeRequest.setPriority(Request.Priority.IMMEDIATE);
            NetworkUtilities.setDefaultHeaders(creativeRequest.headers());
            VolleyMan.getInstance().addToRequestQueue(creativeRequest);
        } else {
            mLogger.i("[9.5.7] Creative for Float Already Downloaded");
            mLogger.d("[9.5.8] floatAdJob completed with: bannerContentID " + mUnitId);
            onTaskDoneListener.onDone(mUnitId, jsonObj.toString());
            mLogger.d("[9.5.9] FloatAdJob completed");
        }
    }

    @Override
    public void onError(VolleyError error) {
        if (mUnitId != null)
            mLogger.d("[9.5.10] FloatAdRequest Network Error with ID " + mUnitId);

        onTaskDoneListener.onError();
    }

    @Override
    public String getURL() {
        // Uses the incoming theme, not the active one. For theme "t1" and unit "u1", the result is
        // the float URL followed by "/t1/u1".
        return String.format(RequestConstants.API.FLOAT.getURL().concat("/%s/%s"), CampaignManager.getInstance().getIncomingTheme(), mUnitId);
    }

    @Override
    public void modifyPOSTParams(RequestParams requestParams) {
        requestParams.set("d", NetworkUtilities.getParams("d"));
        requestParams.set("ct", NetworkUtilities.getParams("ct"));
        requestParams.set("ai5", NetworkUtilities.getParams("ai5"));
        requestParams.set("ll", NetworkUtilities.getParams("ll"));
        requestParams.set("lla", NetworkUtilities.getParams("lla"));
        requestParams.set("ts", String.valueOf(getEventTime()));
    }

    @Override
    public String getEventName() {
        return RequestConstants.EventType.FLOAT.toString();
    }

    @Override
    public boolean shouldAddToDB() {
        return false;
    }

    public interface OnTaskDone {
        void onDone(String unitId, String json);
        void onError();
    }
}
