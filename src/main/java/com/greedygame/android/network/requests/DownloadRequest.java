/*
 * Volley GET request that returns a response body as raw bytes for file downloads. Headers come
 * from its own RequestHeaders object, the priority can be changed, and the parsed bytes go to a
 * listener registered through onDownload.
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

import java.util.Map;

public class DownloadRequest extends Request<byte[]> {

    private final RequestHeaders headers;
    private final RequestParams params;

    private Response.Listener<byte[]> mListener;

    private Priority requestPriority = Priority.NORMAL;

    private int mStatusCode;

    public DownloadRequest(String mUrl, Response.ErrorListener errorListener) {
        super(Method.GET, mUrl, errorListener);

        // Uses a 30 s timeout with no retries, so a slow download fails once instead of
        // repeating. Volley's response cache is turned off for these bytes.
        setRetryPolicy(new DefaultRetryPolicy(RequestConstants.VOLLEY_REQ_EXPIRY_MS,
                RequestConstants.VOLLEY_RETRY_ATTEMPTS, RequestConstants.VOLLEY_INCREMENT_FACTOR));
        setShouldCache(false);

        headers = new RequestHeaders();
        params = new RequestParams();
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // If no listener has been set through onDownload by the time the response arrives, the
        // bytes are dropped.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers.getHeaderMap();
    }

    public RequestHeaders headers() {
        return headers;
    }

    public RequestParams params() {
        return params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Recorded while Volley parses the response; getStatusCode returns 0 until a response has
        // been parsed.
        mStatusCode = response.statusCode;
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public Priority getPriority() {
        return requestPriority;
    }

    public void setPriority(Priority priority) {
        requestPriority = priority;
    }

    public void onDownload(Response.Listener<byte[]> downloadBytes) {
        this.mListener = downloadBytes;
    }
}
