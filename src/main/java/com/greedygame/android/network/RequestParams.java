/*
 * String-to-string request parameters that can be rendered as a URL-encoded query string, a
 * JSONObject or its text, and can be serialized. Both set and the copy constructor fill a private
 * HashMap, but setParamsMap swaps in the caller's map as the backing map. Serialization writes the
 * count and then key/value pairs, and reading rebuilds a new map.
 */
package com.greedygame.android.network;

import com.greedygame.android.logger.Logger;
import com.greedygame.android.utilities.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams implements Serializable {
	
	private static final long serialVersionUID = 1416417011548091840L;
	private HashMap<String,String> requestParams;
	
	public RequestParams(){
		requestParams = new HashMap<String,String>();
	}
	
	/**
	 * Copies the entries into a new map, so later puts or removes on either object do not affect
	 * the other.
	 */
	public RequestParams(RequestParams param){
		requestParams = new HashMap<String,String>();
		
		for(Map.Entry<String, String> params : param.getParamMap().entrySet()){
			requestParams.put(params.getKey(), params.getValue());
		}
	}
	
	/**
	 * Returns the live map, so callers can change it without set's null and empty checks.
	 */
	public HashMap<String, String> getParamMap() {
		return requestParams;
	}

	public void set(String key,String value){

		// Null or empty keys and values are dropped without any error.
		if(!StringUtils.isNullOrEmpty(key) && !StringUtils.isNullOrEmpty(value)){
			requestParams.put(key, value);
		}
		
	}
	
	public String get(String key){
		return requestParams.get(key);
	}
	
	public void remove(String key){
		requestParams.remove(key);
	}
	
	public void removeAll(){
		requestParams.clear();
	}

	/**
	 * Replaces the backing map with the given one; the map is not copied.
	 */
	public void setParamsMap(HashMap<String,String> params){
		requestParams = params;
	}
	
	/**
	 * Example: {a=1, b=x y} gives "a=1&b=x+y", because URLEncoder turns a space into a plus. Order
	 * follows HashMap iteration, not insertion, and an empty map gives "".
	 */
	public String urlGETFormat()
		throws UnsupportedEncodingException{
		StringBuilder result = new StringBuilder();
		boolean first = true;

	    for (Map.Entry<String, String> entry : requestParams.entrySet()) {
	        if (first) {
	            first = false;
	        } else {
	            result.append("&");
	        }

	        result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
	    }

	    return result.toString();
	}
	
	public JSONObject getJSON(){
		JSONObject jObj = new JSONObject();
		
		for(Map.Entry<String, String> param : requestParams.entrySet()){
			try {
				// JSONObject.put throws JSONException for a null key; that entry is logged and
				// skipped, and the rest are kept.
				jObj.put(param.getKey(),param.getValue());
			} catch (JSONException je) {
				Logger.getLogger().e("[9.1] Error in converting request parameter to json. Skipping", je);
			}
		}
		return jObj;
	}
	
	public boolean isEmpty(){
		return requestParams.isEmpty();
	}
	
	@Override
	public String toString(){
		// Gives the JSON text, not the query string form.
		return getJSON().toString().trim();
	}
	
	private void readObject(ObjectInputStream in) 
		    throws IOException, ClassNotFoundException{
		// Reads the count and then the pairs, in the order writeObject writes them.
		requestParams = new HashMap<String, String>();
		
		int size = in.readInt();
		for(int i = 0; i < size ;i++ ){
			String key = (String) in.readObject();
			String value = (String) in.readObject();
			requestParams.put(key, value);
		}
	}
	
	private void writeObject(ObjectOutputStream oos) 
	throws IOException{
		oos.writeInt(requestParams.size());
		for(Map.Entry<String, String> param : requestParams.entrySet()) {
			oos.writeObject(param.getKey());
			oos.writeObject(param.getValue());
		}
	}

	
}
