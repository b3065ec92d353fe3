/*
 * Builds the common headers sent with SDK HTTP requests and checks for connectivity.
 * setDefaultHeaders fills a RequestHeaders object by calling getParams for each device key.
 * getParams looks a key up first in DeviceConstants, then in SDKConstants. Only for theme_id and
 * game_id does it fall back to the CampaignManager and GreedyGameAgent singletons. Optional
 * headers depend on the agent's current debug flag, game engine and random id.
 */
package com.greedygame.android.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.DeviceConstants;
import com.greedygame.android.constants.SDKConstants;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.network.RequestHeaders;

/**
 * Utility class to handle network requests in the SDK.
 */
public class NetworkUtilities {
	
	
	
	public static void setDefaultHeaders(RequestHeaders rHeaders){
		// A null headers object makes the call a no-op instead of throwing.
		if(rHeaders!=null){
			rHeaders.set("advid", getParams("advid"));
			rHeaders.set("ai5", getParams("ai5"));
			rHeaders.set("ai", getParams("ai"));
			rHeaders.set("deviceid", getParams("deviceid"));
			rHeaders.set("uuid", getParams("uuid"));
			rHeaders.set("appv", getParams("appv"));
			// The SDK version and number are fixed literals here and are not looked up through
			// getParams.
			rHeaders.set("sdkv", "8.1");
			rHeaders.set("sdkn", "9");
            rHeaders.set("http.useragent", System.getProperty("http.agent"));
			rHeaders.set("Accept", "application/json");
			rHeaders.set("Content-type", "application/json");
			// The debug header is added only when the flag is set. Otherwise it is left out, not
			// sent as "0".
			if(GreedyGameAgent.getInstance().isDebugCampaign){
				rHeaders.set("debug", "1");
			}
			if(!StringUtils.isNullOrEmpty(GreedyGameAgent.getInstance().gameEngine)){
				rHeaders.set("game_engine", GreedyGameAgent.getInstance().gameEngine);
			}
			if(!StringUtils.isNullOrEmpty(GreedyGameAgent.getInstance().getRandomId())) {
				rHeaders.set("random", GreedyGameAgent.getInstance().getRandomId());
			}
		}
	}

	/**
	 * Returns null for a null or empty key, or when no source has a value. An empty string from
	 * either constants store counts as missing, so the lookup falls through to the next source.
	 * For example, "theme_id" that is absent from both stores returns the active theme id, which
	 * may itself be null.
	 */
	public static String getParams(String key){
		if(!StringUtils.isNullOrEmpty(key)){
			String ret = DeviceConstants.getInstance().getValue(key);
			if(!StringUtils.isNullOrEmpty(ret)){
				return ret;
			}
			ret = SDKConstants.getInstance().getValue(key);
			if(!StringUtils.isNullOrEmpty(ret)){
				return ret;
			}
			if(key.equals("theme_id")){
				return CampaignManager.getInstance().getActiveThemeID();
			}

			if(key.equals("game_id")){
				return GreedyGameAgent.getInstance().getGameID();
			}
		}
		return null;
	}
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// Returns false both when there is no active network and when one exists but is not
		// connected.
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
