/*
 * Builds, once at class load, a static list of ad vendors outside the IAB list and a flat list of
 * the ad networks they cover. Separately, it saves and restores the user's per-network simple
 * consent as one JSON string in SharedPreferences. Each entry holds an enabled flag and a decision
 * time. Storing writes the whole map. Reading rebuilds it from the default preferences and keeps
 * only networks in the static list.
 */
package com.taltator.addapptr.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.taltator.addapptr.AdNetwork;
import com.taltator.addapptr.module.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider class for non-IAB {@link NonIABVendor} objects.
 */
public class NonIABVendorlistProvider {

	private static final List<NonIABVendor> vendorsList = new ArrayList<>();
	/**
	 * One vendor may add several networks, so positions in this list do not line up with positions
	 * in vendorsList.
	 */
	private static final List<AdNetwork> nonIABAdNetworks = new ArrayList<>();

	/**
	 * Reading always uses the default SharedPreferences, so storeSimpleConsentMap must be given
	 * that same instance for the map to be read back.
	 */
	private static final String SIMPLE_CONSENT_MAP = "AATKit_SimpleConsentMap";
	private static final String JSON_ENABLED_KEY = "enabled";
	private static final String JSON_DECISION_TIME_KEY = "decision_time";

	/**
	 * Overload for vendors without a partners page; the null partners URL hides that link in the
	 * row.
	 */
	private static void addVendor(@NonNull String name, @NonNull String privacyPolicyUrl, AdNetwork... adNetworks) {
		addVendor(name, privacyPolicyUrl, null, adNetworks);
	}

	private static void addVendor(@NonNull String name, @NonNull String privacyPolicyUrl, String partnersUrl, AdNetwork... adNetworks) {
		vendorsList.add(new NonIABVendor(name, privacyPolicyUrl, partnersUrl));
		nonIABAdNetworks.addAll(Arrays.asList(adNetworks));
	}

	/**
	 * A static list of supported Ad Networks that are not available in the IAB vendor list.
	 */
	static
    {
        // The order of these calls sets the row order in NonIABVendor.ListAdapter.
        addVendor("Amazon Web Services, Inc.", "https://aws.amazon.com/privacy/",  AdNetwork.AMAZONHB);
        addVendor("AppLovin Corporation", "https://www.applovin.com/privacy/", AdNetwork.APPLOVIN);
        addVendor("Criteo SA", "https://www.criteo.com/privacy/",  AdNetwork.CRITEO);
        addVendor("Facebook Ireland Limited", "https://www.facebook.com/policy.php", AdNetwork.FACEBOOK);
        addVendor("Fyber Group", "https://www.fyber.com/privacy-policy/",  AdNetwork.INNERACTIVE);
        addVendor("Google LLC", "https://policies.google.com/privacy", AdNetwork.ADMOB, AdNetwork.ADX, AdNetwork.DFP);
        addVendor("InMobi Pte Ltd", "https://www.inmobi.com/privacy-policy/", AdNetwork.INMOBI);
        addVendor("MoPub (Twitter Inc.)", "https://www.mopub.com/legal/privacy/", "https://www.mopub.com/legal/partners/", AdNetwork.MOPUB);
        addVendor("Unity Technologies", "https://unity3d.com/legal/privacy-policy",  AdNetwork.UNITYADS);
        addVendor("Vungle, Inc.", "https://vungle.com/privacy/",  AdNetwork.VUNGLE);
        addVendor("Yandex", "https://yandex.com/legal/privacy/", AdNetwork.YANDEX);
    }

	/**
	 * Returns the static list itself, not a copy.
	 */
	public static List<AdNetwork> getNonIABAdNetworks() {
		return nonIABAdNetworks;
	}

	static List<NonIABVendor> getVendorsList() {
		return vendorsList;
	}

	public static Map<AdNetwork, Pair<Boolean, Long>> readStoredSimpleConsentMap(Context context) {
		// Built fresh on each call; with no stored string the result is an empty map.
		Map<AdNetwork, Pair<Boolean, Long>> simpleConsentMap = new HashMap<>();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String simpleConsentMapJsonString = sharedPreferences.getString(SIMPLE_CONSENT_MAP, null);
		if (simpleConsentMapJsonString != null) {
			try {
				JSONObject simpleConsentMapJson = new JSONObject(simpleConsentMapJsonString);
				Iterator<String> iterator = simpleConsentMapJson.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// valueOf throws for an unknown name; the catch below then stops reading,
					// keeping entries already added and dropping the rest.
					AdNetwork network = AdNetwork.valueOf(key);
					JSONObject json = simpleConsentMapJson.getJSONObject(key);
					// Stored entries for networks no longer in the static list are skipped.
					if (getNonIABAdNetworks().contains(network)) {
						// getBoolean and getLong throw when a field is missing, which also ends
						// reading through the catch below.
						simpleConsentMap.put(network, new Pair<>(json.getBoolean(JSON_ENABLED_KEY), json.getLong(JSON_DECISION_TIME_KEY)));
					}
				}
			} catch (Exception e) {
				if (Logger.isLoggable(Log.ERROR)) {
					Logger.e(NonIABVendorlistProvider.class, "Exception when reading simple consent map", e);
				}
			}

		}
		return simpleConsentMap;
	}

	/**
	 * Writes one object keyed by network name, each value holding "enabled" and "decision_time";
	 * readStoredSimpleConsentMap parses this same shape.
	 */
	public static void storeSimpleConsentMap(Map<AdNetwork, Pair<Boolean, Long>> map, SharedPreferences sharedPreferences) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<AdNetwork, Pair<Boolean, Long>> entry : map.entrySet()) {
			JSONObject entryJson = new JSONObject();
			entryJson.put(JSON_ENABLED_KEY, entry.getValue().first);
			entryJson.put(JSON_DECISION_TIME_KEY, entry.getValue().second);
			json.put(entry.getKey().toString(), entryJson);
		}

		String jsonString = json.toString();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(SIMPLE_CONSENT_MAP, jsonString);
		// apply() returns before the write reaches storage; a JSONException from building the
		// object propagates to the caller, and nothing is written then.
		editor.apply();
	}
}
