/*
 * Downloads one ad unit file and reports a single success flag to an AdDownloader.OnTaskDoneUnit.
 * The constructor stores the unit id, the path flag and the listener, then builds the Volley
 * success and error listeners that submit attaches to a DownloadRequest queued at immediate
 * priority. getURL assembles the delivery address from the API base, the game id, the incoming
 * theme and the unit id. On success the bytes are written to the unit's local path from
 * CampaignManager, and each handled outcome ends in exactly one onDone call.
 */
package com.greedygame.android.network.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.AdDownloader;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.network.VolleyMan;
import com.greedygame.android.utilities.FileUtils;
import com.greedygame.android.utilities.NetworkUtilities;
import com.greedygame.android.utilities.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class UnitDownloadRequest {
    private String unitId = null;
    private final boolean isDownloadByPath;
    private AdDownloader.OnTaskDoneUnit unitDownloadListener = null;
    private DownloadRequest downloadRequest;

    /**
     * init must run here because submit passes reportSuccess and reportError, which stay null
     * until init assigns them.
     */
    public UnitDownloadRequest(String unit, boolean isDownloadByPath, AdDownloader.OnTaskDoneUnit unitDownloadListener) {
        this.unitId = unit;
        this.unitDownloadListener = unitDownloadListener;
        this.isDownloadByPath = isDownloadByPath;
        init();
    }

    private Logger logger;

    private void init() {
        logger = Logger.getLogger();

        reportSuccess = new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                String out = CampaignManager.getInstance().getUnitLocalPath(unitId);
                boolean success = false;
                try {
                    // The return value of FileUtils.download becomes the reported flag, so a false
                    // result still reaches onDone without the delete below.
                    success = FileUtils.download(response, out);
                } catch (IOException e) {
                    // Removes any partially written file before reporting failure; the return
                    // skips the success log and a second onDone.
                    FileUtils.delete(new File(out));
                    logger.d("[9.7.1] IOException while downloading native unit :" + unitId);
                    unitDownloadListener.onDone(false);
                    return;
                }
                logger.d("[9.7.1] Unit DownloadRequest Success : unitid: " + UnitDownloadRequest.this.unitId);
                unitDownloadListener.onDone(success);
            }
        };


        reportError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logger.d("[9.7.2] Unit DownloadRequest Error : unitid: " + UnitDownloadRequest.this.unitId);
                unitDownloadListener.onDone(false);

            }
        };
    }

    /**
     * Has the same one-flag onDone shape, though the listener this class calls is
     * AdDownloader.OnTaskDoneUnit.
     */
    public interface UnitDownloadListenerInterface {
        public void onDone(boolean isSuccessful);
    }

    private Response.Listener<byte[]> reportSuccess;
    private Response.ErrorListener reportError;

    public void submit() {
        String unitUrl = getURL();
        downloadRequest = new DownloadRequest(unitUrl, reportError);
        downloadRequest.onDownload(reportSuccess);
        // IMMEDIATE ranks unit downloads ahead of the NORMAL default that NetworkRequest uses.
        downloadRequest.setPriority(Request.Priority.IMMEDIATE);
        NetworkUtilities.setDefaultHeaders(downloadRequest.headers());

        VolleyMan.getInstance().addToRequestQueue(downloadRequest);
    }

    public String getURL() {
        RequestParams requestParams = new RequestParams();
        requestParams.set("d", NetworkUtilities.getParams("d"));
        requestParams.set("ct", NetworkUtilities.getParams("ct"));
        // path=1 is added only for by-path downloads, while d and ct always come from
        // NetworkUtilities.getParams.
        if (isDownloadByPath) {
            requestParams.set("path", "1");
        }
        String params = null;
        try {
            params = requestParams.urlGETFormat();
        } catch (UnsupportedEncodingException e) {
            // On an encoding failure params stays null and the URL is built with no query string.
            logger.e("[9.7.3] UnsupportedEncException URL creation FloatAd ", e);
        }
        String endpoint = String.format("delivery/%s/%s",
                CampaignManager.getInstance().getIncomingTheme(), unitId.replace(" ", "%20"));
        if (!StringUtils.isNullOrEmpty(params)) {
            endpoint += "?" + params;
        }
        // Result has the form base/gameId/delivery/theme/unit?query, for example
        // base/42/delivery/t1/hero%20banner?d=...&ct=...
        return String.format("%s/%s/%s", RequestConstants.getApiBase(), GreedyGameAgent.getInstance().getGameID(), endpoint);
    }
}
