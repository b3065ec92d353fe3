/*
 * Volley request that returns the response body as a string, for NetworkRequest. Headers and params
 * come from its own RequestHeaders and RequestParams objects (params form a POST body), and the
 * priority can be changed.
 */
package com.greedygame.android.network.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.network.RequestHeaders;
import com.greedygame.android.network.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class PriorityRequest extends Request<String> {

    private final RequestHeaders headers = new RequestHeaders();
    private final RequestParams params = new RequestParams();
    private final Response.Listener<String> mListener;
    private Priority requestPriority = Priority.NORMAL;

    public PriorityRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        setRetryPolicy(new DefaultRetryPolicy(RequestConstants.VOLLEY_REQ_EXPIRY_MS,
                RequestConstants.VOLLEY_RETRY_ATTEMPTS, RequestConstants.VOLLEY_INCREMENT_FACTOR));
        setShouldCache(false);
    }

    public RequestHeaders headers() {
        return headers;
    }

    public RequestParams params() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers.getHeaderMap();
    }

    @Override
    protected Map<String, String> getParams() {
        return params.getParamMap();
    }

    @Override
    public Priority getPriority() {
        return requestPriority;
    }

    public void setPriority(Priority priority) {
        requestPriority = priority;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            body = new String(response.data);
        }
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Keeps the error listener that Volley drops once a request is finished: NetworkRequest queues
     * this same request again for each retry, and each retry's error must reach it.
     */
    @Override
    protected void onFinish() {
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
