/*
 * Builds a POST beacon request whose body and headers depend on a JSON extras object and on a list
 * of param names. Callers set these through updateExtras, updateSpecificParams, setUseHeader and
 * updateURL before sending. modifyPOSTParams and modifyHeaders then read "verbosity" from the
 * extras to decide how much goes out: HIGH sends the whole extras JSON plus the named params, LOW
 * strips all params, and any other value sends only the named params. getExtras changes the shared
 * extras object, which also affects later calls.
 */
package com.greedygame.android.network.requests;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.greedygame.android.constants.BeaconConstants;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.RequestHeaders;
import com.greedygame.android.network.RequestParams;
import com.greedygame.android.utilities.NetworkUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is for handling the creation and transmission of beacon requests.
 */
public class BeaconRequest extends NetworkRequest {
    /**
     * The Url for beacon request.
     */
    private String mUrl;
    /**
     * Boolean to determine if beacon needs to be attached as a header or in params.
     */
    private boolean mUseHeader;
    /**
     * The beacon payload to be sent in the request.
     */
    private JSONObject mBeaconExtras;

    /**
     * This array contains the params which have to be configured by the user
     */
    private JSONArray mSpecificParams;

    /**
     * These defaults keep every method usable before configuration: empty extras give verbosity 0
     * through optInt, and an empty params array makes the param loop a no-op.
     */
    public BeaconRequest() {
        mUrl = RequestConstants.API.BEACON.getURL();
        mUseHeader = true;
        mBeaconExtras = new JSONObject();
        mSpecificParams = new JSONArray();
    }

    /**
     * Method to add the extras to be sent under beacon key in payload.
     *
     * @param beaconExtras Json with beacon data
     */
    public void updateExtras(JSONObject beaconExtras) {
        // Replaces the object rather than merging into it. It must not be null, since
        // modifyPOSTParams, modifyHeaders and getExtras all dereference it.
        mBeaconExtras = beaconExtras;
    }

    /**
     * Method to get the names of those beacon params which has to be set by user
     *
     * @param specificParams Array with names specific params to be replaced
     */
    public void updateSpecificParams(JSONArray specificParams) {
        // Each entry is read as a string and used both as the lookup name and as the POST param
        // key.
        mSpecificParams = specificParams;
    }

    /**
     * Method to set whether to add beacon payload data in header or not.
     *
     * @param value Boolean flag.
     */
    public void setUseHeader(boolean value) {
        mUseHeader = value;
    }

    /**
     * Method to update URL in the request.
     *
     * @param url to be added to the request.
     */
    public void updateURL(String url) {
        mUrl = url;
    }

    @Override
    public String getURL() {
        return mUrl;
    }

    @Override
    public void onSuccess(String response) {
        Logger.getLogger().i("[9.0.1] Beacon request Success " + response);
    }

    @Override
    public void onError(VolleyError error) {
        Logger.getLogger().e("[9.0.2] Beacon request Failure " + error);
    }

    @Override
    public int getRequestMethod() {
        return Request.Method.POST;
    }

    @Override
    public void modifyPOSTParams(RequestParams requestparams) {
        // A missing or non-numeric verbosity reads as 0 and is compared with the HIGH and LOW
        // values like any other number.
        int verbosity = mBeaconExtras.optInt(BeaconConstants.VERBOSITY);

        //Select the params according to the verbosity level
        if (verbosity == BeaconConstants.Verbosity.HIGH.getValue()) {
            // HIGH does not return, so after the full extras JSON is placed under "beacons" the
            // loop below still adds the named params.
            requestparams.set(BeaconConstants.BEACONS, mBeaconExtras.toString());
        } else if (verbosity == BeaconConstants.Verbosity.LOW.getValue()) {
            // LOW clears every param, including any set before this method ran, and skips the
            // named params.
            requestparams.removeAll();
            return;
        }

        //Get the values of the params which has to be set by the user and append then to the
        // request params.
        for (int i = 0; mSpecificParams.length() > i; i++) {
            String beaconValue;

            // Names listed in the cases are copied from the extras with optString, which gives an
            // empty string when the key is absent. Any other name goes to
            // NetworkUtilities.getParams. Example: params ["bid","d"] with extras {"bid":"42"} set
            // bid to "42" and d to getParams("d").
            switch (mSpecificParams.optString(i)) {
                case "activity":
                    beaconValue = mBeaconExtras.optString("activity");
                    break;
                case "echo":
                    beaconValue = mBeaconExtras.optString("echo");
                    break;
                case "bid":
                    beaconValue = mBeaconExtras.optString("bid");
                    break;
                case "repeat_count":
                    beaconValue = mBeaconExtras.optString("repeat_count");
                    break;
                case "start_time":
                    beaconValue = mBeaconExtras.optString("start_time");
                    break;
                case "tick":
                    beaconValue = mBeaconExtras.optString("tick");
                    break;
                case "btype":
                    beaconValue = mBeaconExtras.optString("btype");
                    break;
                case "verbosity":
                    beaconValue = mBeaconExtras.optString("verbosity");
                    break;
                case "url":
                    beaconValue = mBeaconExtras.optString("url");
                    break;
                case "check_tick":
                    beaconValue = mBeaconExtras.optString("check_tick");
                    break;
                default:
                    beaconValue = NetworkUtilities.getParams(mSpecificParams.optString(i));
                    break;
            }

            requestparams.set(mSpecificParams.optString(i), beaconValue);
        }
    }

    @Override
    public void modifyHeaders(RequestHeaders requestHeaders) {
        int verbosity = mBeaconExtras.optInt(BeaconConstants.VERBOSITY);

        //If mUseHeader is false, remove all headers unless verbosity is High. With Low verbosity
        // the headers are always removed.
        if (!mUseHeader) {
            if (verbosity != BeaconConstants.Verbosity.HIGH.getValue()) {
                requestHeaders.removeAll();
            }
        } else if (verbosity == BeaconConstants.Verbosity.LOW.getValue()) {
            requestHeaders.removeAll();
        }
    }

    @Override
    public String getExtras() {
        // Removes theme_id from the stored object itself, so a later HIGH-verbosity "beacons"
        // param no longer carries it.
        mBeaconExtras.remove("theme_id");
        return mBeaconExtras.toString();
    }

    @Override
    public String getEventName() {
        return RequestConstants.EventType.BEACON_SESSION.toString();
    }
}
