/*
 * A serializable map of HTTP header names to values. set ignores null or empty keys and values.
 * The custom serialization writes the entry count and then each key and value as objects, and on
 * read it rebuilds a fresh HashMap in that same order.
 */
package com.greedygame.android.network;

import com.greedygame.android.utilities.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RequestHeaders implements Serializable {
	
	private static final long serialVersionUID = 1416417011548091841L;

	private HashMap<String,String> requestHeaders;

	public RequestHeaders() {
		requestHeaders = new HashMap<String,String>();
	}

	
	/**
	 * Returns the live map, so changes made through it skip set's null and empty checks.
	 */
	public HashMap<String, String> getHeaderMap() {
		return requestHeaders;
	}

	public void set(String key,String value){
		if(!StringUtils.isNullOrEmpty(key) && !StringUtils.isNullOrEmpty(value)){
			requestHeaders.put(key, value);
		}
	}
	
	
	private void readObject(ObjectInputStream in) 
		    throws IOException, ClassNotFoundException{
		// The map is created here because writeObject stores only the count and the pairs, not the
		// field itself.
		requestHeaders = new HashMap<String, String>();
		
		// Must read in exactly the order writeObject wrote: the count first, then alternating key
		// and value.
		int size = in.readInt();
		for(int i = 0; i < size ;i++ ){
			String key = (String) in.readObject();
			String value = (String) in.readObject();
			requestHeaders.put(key, value);
		}
	}
	
	private void writeObject(ObjectOutputStream oos) 
	throws IOException{
		oos.writeInt(requestHeaders.size());
		for(Map.Entry<String, String> headerPair : requestHeaders.entrySet()) {
			oos.writeObject(headerPair.getKey());
			oos.writeObject(headerPair.getValue());
		}
	}

	public String get(String key)
	{
		return requestHeaders.get(key);
	}

	public void remove(String key){
		requestHeaders.remove(key);
	}

	public void removeAll(){
		requestHeaders.clear();
	}
}
