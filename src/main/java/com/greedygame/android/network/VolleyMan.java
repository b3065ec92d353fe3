/*
 * A lazily created singleton that owns one Volley RequestQueue, built from the agent's application
 * context. When created it starts the queue if the network is available and stops it otherwise.
 * startQueue and stopQueue toggle it afterwards, and addToRequestQueue adds requests to it. Every
 * method checks that the queue exists first.
 */
package com.greedygame.android.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.LoggerConstants;
import com.greedygame.android.utilities.NetworkUtilities;

public class VolleyMan {

	private static VolleyMan mInstance;
	private RequestQueue mRequestQueue;
	/**
	 * Static and set only by the constructor; getRequestQueue returns null until it is set.
	 */
	private static Context mContext;

	private VolleyMan(Context context)
	{
		mContext = context;
		mRequestQueue = getRequestQueue();
		VolleyLog.setTag(LoggerConstants.DEFAULT_TAG);

		// The context must be non-null; otherwise getRequestQueue returns null above and this call
		// throws.
		boolean isConnected = NetworkUtilities.isNetworkAvailable(context.getApplicationContext());
		if(isConnected){
			mRequestQueue.start();
		} else {
			mRequestQueue.stop();
		}


	}

	/**
	 * Synchronized, so concurrent first calls create only one instance; the agent must be
	 * initialized before the first call.
	 */
	public static synchronized VolleyMan getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new VolleyMan(GreedyGameAgent.getAppContext());
		}
		return mInstance;
	}

	RequestQueue getRequestQueue()
	{
		if(mRequestQueue == null)
		{
			if(mContext == null)
				return null;

			mRequestQueue = Volley.newRequestQueue(mContext);
		}

		return mRequestQueue;
	}

	public void startQueue()
	{
		// These null checks cover a queue that was never built because the context was null.
		if(mRequestQueue != null) mRequestQueue.start();
	}

	public void stopQueue()
	{
		if(mRequestQueue != null) mRequestQueue.stop();
	}

	public void addToRequestQueue(Request req)
	{
		if(mRequestQueue != null) mRequestQueue.add(req);
	}

}
