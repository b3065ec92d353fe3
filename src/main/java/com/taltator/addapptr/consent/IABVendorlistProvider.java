/*
 * Loads the IAB vendor list, and purpose translations when needed, into one shared IABConsentData.
 * It tries a fixed order of sources and stops at the first that parses. The synchronous path reads
 * the cache and then the bundled asset. The asynchronous path downloads first, falls back to the
 * cache and the bundle, and then fetches translations for non-English languages using the vendor
 * list version just parsed. Every successful parse writes its JSON back to SharedPreferences, so
 * the cache fallback holds the last good list. Last, a stored consent string, if present, sets
 * which IAB purposes are enabled and the creation time, and then the delegate receives the data.
 */
package com.taltator.addapptr.consent;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.taltator.addapptr.ConsentHelper;
import com.taltator.addapptr.consent.tool.consent.VendorConsent;
import com.taltator.addapptr.consent.tool.consent.VendorConsentDecoder;
import com.taltator.addapptr.http.GetRequest;
import com.taltator.addapptr.module.Logger;
import com.taltator.addapptr.module.SharedPreferencesHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider class for {@link IABVendor} lists. Includes functionality to parse vendor lists JSON,
 * parse translated purposes JSON and cache the JSON using SharedPreferences.
 */
public class IABVendorlistProvider {
	/**
	 * Passed twice to every GetRequest below, once for each timeout argument.
	 */
	private static final int CONNECTION_TIMEOUT = 2000;
	/**
	 * Holds the last vendor list JSON that parsed successfully; this is the "cache" source in both
	 * fallback chains.
	 */
	private static final String VENDORLIST_PREFERENCES_KEY = "aatkit_vendorlist_json";
	/**
	 * Holds the last translations JSON that parsed successfully, whatever its language.
	 */
	private static final String TRANSLATED_PURPOSES_PREFERENCES_KEY = "aatkit_translated_purposes_json";
	/**
	 * Stored together with the cached translations so the offline path can reject them when they
	 * are for a different language.
	 */
	private static final String TRANSLATED_PURPOSES_LANGUAGE_PREFERENCES_KEY = "aatkit_translated_purposes_language";
	private static final String VENDORLIST_URL = "https://vendorlist.consensu.org/vendorlist.json";
	/**
	 * Filled with the parsed vendor list version and then the language; for example, version 5 and
	 * "de" fill the two placeholders in that order.
	 */
	private static final String TRANSLATED_PURPOSES_URL_FORMAT = "https://vendorlist.consensu.org/v-%d/purposes-%s.json";

    /**
     * Supplies the Context for reading the bundled asset and receives the result of the
     * asynchronous path, so it must be non-null.
     */
    private final Delegate delegate;
    /**
     * The one instance that every parse method mutates in place and that is handed to the delegate
     * or returned to the caller.
     */
    private final IABConsentData consentData = new IABConsentData();

    /**
     * Interface which allows to receive a {@link IABConsentData} object.
     * Also allows to get Context required for reading bundled vendor lists from the assets folder.
     */
    public interface Delegate {
    	/**
    	 * Used only to open the bundled vendor list from the assets.
    	 */
    	Context getContext();
    	/**
    	 * Called at the end of every branch of the asynchronous path, after translations and the
    	 * old consent string have been applied.
    	 */
    	void onVendorlistReady(IABConsentData consentData);
    	/**
    	 * Called when the server, cache and bundle sources all fail to parse the vendor list.
    	 */
    	void onFailedToGetVendorlist();
    }

    /**
     * Class which holds Purpose and Vendor information, vendorListVersion and consent metadata.
     */
    public static class IABConsentData {
    	/**
    	 * Taken from the last vendor list that parsed; translations whose version differs are
    	 * rejected.
    	 */
    	private int vendorListVersion;
    	/**
    	 * Largest id among the vendors that were kept; deleted vendors do not count, and the value
    	 * stays 0 if no vendor is kept.
    	 */
    	private int maxVendorId;
    	/**
    	 * Changed only by a successful translation parse (uppercased there) or by
    	 * getAvailableAcceptedConsentData (stored as given).
    	 */
    	private String consentLanguage = "EN";
		/**
		 * Set from the decoded old consent string; it stays 0 when no string exists or decoding
		 * fails.
		 */
		private long consentCreatedOn;
    	private final List<Purpose> purposes = new ArrayList<>();
    	private final List<IABVendor> vendors = new ArrayList<>();

    	int getVendorListVersion() {
			return vendorListVersion;
		}

		int getMaxVendorId() {
			return maxVendorId;
		}

		String getConsentLanguage() {
			return consentLanguage;
		}

		long getConsentCreatedOn() {
			return consentCreatedOn;
		}

    	/**
		 * @return List of parsed Purposes
		 */
		public List<Purpose> getPurposes() {
			// Returns the backing list itself, so callers and the adapters change the same Purpose
			// objects this provider updates.
			return purposes;
		}

		/**
		 * @return List of parsed Vendors
		 */
		public List<IABVendor> getVendors() {
			// Returns the backing list, sorted by the vendors' natural order after each successful
			// parse.
			return vendors;
		}

	}

    /**
     * Creates a new {@link IABVendorlistProvider} instance.
     * @param delegate Interface which allows us to receive 
     *                 the resulting {@link IABConsentData} and provides 
     *                 Context which is required to read the bundled vendor list from the assets.
     */
	public IABVendorlistProvider(Delegate delegate) {
		this.delegate = delegate;
	}

    /**
     * Reads and parses the available vendor list synchronously. Vendor list is parsed with the following precedence: 
     * <ul>
     * <li>latest vendor list cached during previous use</li>
     * <li>bundled vendor list in the assets folder</li>
     * </ul>
     *
     * @param language Consent language to be set in the returned data.
     * @return Parsed consent data, or null if no source of the vendor list could be parsed.
     */
	public IABConsentData getAvailableAcceptedConsentData(String language) {
		// Parse cached vendorlist, then the bundled one.
		if (parseVendorsJSON(SharedPreferencesHelper.read(VENDORLIST_PREFERENCES_KEY, null), "cache") ||
			parseVendorsJSON(getBundledVendorsJson(), "AATKit bundle")) {
			// Stores the language exactly as passed; only the translation path uppercases it.
			consentData.consentLanguage = language;
			return consentData;
		}
		if (Logger.isLoggable(Log.ERROR)) {
			Logger.e(this, "All sources of vendorlist.json failed to parse.");
		}
		// Null means neither the cache nor the bundled asset produced a parseable list.
		return null;
	}

	/**
	 * Downloads the latest available vendor list from IAB servers, parses it in the following waterfall,
	 * then handles the purpose translations for the provided language and notifies the delegate when the vendor list data is ready.
	 * <ul>
	 * <li>latest vendor list from IAB server</li>
	 * <li>latest vendor list cached during previous use</li>
	 * <li>bundled vendor list in the assets folder</li>
	 * </ul>
	 * @param lang Language for the purposes to be translated, two-letter.
	 */
	public void downloadTranslatedVendorlist(final String lang) {

		// First, try to download the latest version of vendorlist JSON in English only.
		new GetRequest(VENDORLIST_URL, null, new GetRequest.GetRequestListener() {
				@Override
				public void onGetRequestResponse(String result) {
					if (Logger.isLoggable(Log.VERBOSE)) {
						Logger.v(IABVendorlistProvider.this, "Downloaded latest vendorlist JSON.");
					}

					// The server response goes first in the waterfall; if it does not parse, the
					// cache is tried next.
					processVendorlistAndTranslationsJsonWaterfall(result, lang);
				}

				@Override
				public void onGetRequestError() {
					if (Logger.isLoggable(Log.VERBOSE)) {
						Logger.v(IABVendorlistProvider.this, "Failed to download latest vendorlist JSON.");
					}

					// A null response makes parseVendorsJSON fail at once, so the waterfall starts
					// in effect at the cache.
					processVendorlistAndTranslationsJsonWaterfall(null, lang);
				}
			}, CONNECTION_TIMEOUT, CONNECTION_TIMEOUT
		);
	}

	/**
	 * Parses available vendor list and purpose translations in the following waterfall: 
	 * <ul>
	 * <li>latest data from IAB servers.</li>
	 * <li>latest data cached during previous use</li>
	 * <li>bundled vendor list in the assets folder</li>
	 * </ul>
	 *
	 * Vendor list is passed to the delegate as a {@link IABConsentData} object.
	 *
	 * @param jsonServerResponse The latest downloaded vendor list data.
	 * @param language           The language of the purposes to be translated.
	 */
	private void processVendorlistAndTranslationsJsonWaterfall(final String jsonServerResponse, final String language) {
		// Parse vendorlist (in English) in this order:
		if (!parseVendorsJSON(jsonServerResponse, "server") && 
			!parseVendorsJSON(SharedPreferencesHelper.read(VENDORLIST_PREFERENCES_KEY, null), "cache") &&
		    !parseVendorsJSON(getBundledVendorsJson(), "AATKit bundle")) {
			if (Logger.isLoggable(Log.ERROR)) {
				Logger.e(this, "All sources of vendorlist.json failed to parse.");
			}
			// The method continues after this; the language check and the consent string step
			// still run on whatever consentData holds.
			delegate.onFailedToGetVendorlist();
		}

		// If language is not English, continue parsing the right translations in this order:
		if (!language.equals("en")) {
			// Uses the version from whichever source parsed above, so the requested translations
			// match the list that was loaded.
			String translatedPurposesUrl = String.format(Locale.US, TRANSLATED_PURPOSES_URL_FORMAT, consentData.vendorListVersion, language);
			new GetRequest(translatedPurposesUrl, null, new GetRequest.GetRequestListener() {
					@Override
					public void onGetRequestResponse(String response) {
						if (Logger.isLoggable(Log.VERBOSE)) {
							Logger.v(IABVendorlistProvider.this, "Downloaded latest translated purposes JSON for language " + language);
						}
						// Fails when the response cannot be parsed or its version differs; the cached
						// JSON is then tried only when its stored language matches.
						if (!parseTranslatedPurposes(response, "server", language)) {
							String cachedResponse = SharedPreferencesHelper.read(TRANSLATED_PURPOSES_PREFERENCES_KEY, null);
							if (language.equals(SharedPreferencesHelper.read(TRANSLATED_PURPOSES_LANGUAGE_PREFERENCES_KEY, null)))
								parseTranslatedPurposes(cachedResponse, "cache", language);
						}
						// Runs whether or not any translation was applied, so the delegate is
						// always notified on this path.
						parseOldConsentString();
					}

					@Override
					public void onGetRequestError() {
						if (Logger.isLoggable(Log.VERBOSE)) {
							Logger.v(IABVendorlistProvider.this, "Failed to download latest translated purposes JSON for language " + language);
						}
						String cachedResponse = SharedPreferencesHelper.read(TRANSLATED_PURPOSES_PREFERENCES_KEY, null);
						String cachedLanguage = SharedPreferencesHelper.read(TRANSLATED_PURPOSES_LANGUAGE_PREFERENCES_KEY, null);
						// Cached translations are applied only when their stored language matches;
						// parseTranslatedPurposes still checks the version as well.
						if (cachedLanguage != null) {
							if (language.equals(cachedLanguage)) {
								parseTranslatedPurposes(cachedResponse, "cache", language);
							} else if (Logger.isLoggable(Log.VERBOSE)) {
								Logger.v(IABVendorlistProvider.this, "Failed to parse cached translated purposes for language "
										+ language + ". Cached translations are for different language ("
										+ cachedLanguage + ").");
							}
						} else if (Logger.isLoggable(Log.VERBOSE)) {
							Logger.v(IABVendorlistProvider.this, "No cached translated purposes available.");
						}
						// Like the success branch, this ends in delegate notification even when
						// nothing was translated.
						parseOldConsentString();
					}
				}, CONNECTION_TIMEOUT, CONNECTION_TIMEOUT
			);
		} else {
			// Or if language is English, we are done.
			parseOldConsentString();
		}
	}

	/**
	 * Parses vendor list JSON string. 
	 * @param json   The vendor list JSON string to be parsed.
	 * @param source Vendorlist source to be parsed, used only for logging missing or failed parsing.
	 * @return True if vendor data was parsed successfully, false otherwise.
	 */
	private boolean parseVendorsJSON(String json, String source) {
		// A null input fails right away, which lets the caller's chain of conditions move on to
		// the next source.
		if (json == null) {
			if (Logger.isLoggable(Log.VERBOSE)) {
				Logger.v(IABVendorlistProvider.this, "Failed to parse vendorlist JSON from " + source + ", it is null.");
			}
			return false;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			// A source that failed before this one may have added some of its entries.
			consentData.purposes.clear();
			consentData.vendors.clear();
			consentData.maxVendorId = 0;
			// getInt and getJSONArray throw JSONException when a key is missing or has the wrong
			// type; the catch below turns that into false.
			consentData.vendorListVersion = jsonObject.getInt("vendorListVersion");
			JSONArray purposesArray = jsonObject.getJSONArray("purposes");
			JSONArray vendorsArray = jsonObject.getJSONArray("vendors");

			for (int i = 0; i < purposesArray.length(); i++) {
				// Null entries in the array are skipped and do not end the parse.
				if (!purposesArray.isNull(i)) {
					JSONObject purpose = purposesArray.getJSONObject(i);
					// Purposes from the vendor list are marked IAB; translation and consent string
					// handling change only purposes with this flag set.
					consentData.purposes.add(new Purpose(
							purpose.getInt("id"),
							true,
							purpose.getString("name"),
							purpose.getString("description")
					));
				}
			}

			for (int i = 0; i < vendorsArray.length(); i++) {
				if (!vendorsArray.isNull(i)) {
					JSONObject vendor = vendorsArray.getJSONObject(i);
					int id = vendor.getInt("id");
					String name = vendor.getString("name");

					// With a null fallback, optString returns null when the key is absent, so only
					// vendors that have a deletedDate get the date check.
					String deletedDate = vendor.optString("deletedDate", null);
					if (deletedDate != null) {
						try {
							// Expects a UTC timestamp with a literal trailing Z; a fresh formatter
							// is built for each vendor that has a deletedDate.
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
							format.setTimeZone(TimeZone.getTimeZone("Zulu"));
							Date deletedDateParsed = format.parse(deletedDate);
							Date now = new Date();
							// A vendor is dropped only when its deletion time has already passed;
							// a future deletedDate keeps it.
							if (now.after(deletedDateParsed)) {
								if (Logger.isLoggable(Log.VERBOSE)) {
									Logger.v(IABVendorlistProvider.this, "Vendor " + name + " is deleted.");
								}
								continue;
							}
						} catch (ParseException e) {
							// An unparseable date does not drop the vendor; execution falls
							// through and the vendor is added.
							if (Logger.isLoggable(Log.ERROR)) {
								Logger.e(IABVendorlistProvider.this, "Failed to parse deletedDate for vendor", e);
							}
						}
					}

					// A missing purposeIds array throws JSONException and fails the whole parse.
					consentData.vendors.add(new IABVendor(id, name, vendor.getJSONArray("purposeIds")));
					// Tracks the highest id that was kept; for example, kept ids 3, 10 and 7 leave
					// maxVendorId at 10.
					if (id > consentData.maxVendorId) {
						consentData.maxVendorId = id;
					}
				}
			}

			// Sort the vendor list in the natural order of the vendors.
			Collections.sort(consentData.vendors);

			// Written only after the whole parse succeeded, so a failed parse leaves the earlier
			// cache untouched.
			SharedPreferencesHelper.write(VENDORLIST_PREFERENCES_KEY, json);
			if (Logger.isLoggable(Log.VERBOSE)) {
				Logger.v(IABVendorlistProvider.this, "Successfully parsed vendorlist JSON from " + source + ", version: " + consentData.vendorListVersion);
			}
			return true;

		} catch (JSONException e){
			if (Logger.isLoggable(Log.ERROR)) {
				Logger.e(IABVendorlistProvider.this, "Failed to parse vendorlist JSON from " + source, e);
			}
			return false;
		}
	}

	/**
	 * Parses translated purposes in preferred language and applies them to the already parsed IAB purposes.
	 * After successful parsing, the translations JSON and its language are stored in SharedPreferences.
	 *
	 * @param json     Translations JSON string.
	 * @param source   Data source which was parsed, used only for logging missing or failed parsing.
	 * @param language Language of the translations.
	 * @return True if translations were parsed successfully, false otherwise.
	 */
	private boolean parseTranslatedPurposes(String json, String source, String language) {
		if (json == null) {
			if (Logger.isLoggable(Log.VERBOSE)) {
				Logger.v(IABVendorlistProvider.this, "Failed to parse translated purposes JSON from " + source +
						" for language " + language + ", it is null.");
			}
			return false;
		}
		try {
			JSONObject jsonObject = new JSONObject(json);
			// Rejects translations made for another list version; for example, a version 4
			// translation against a version 5 list returns false.
			if (jsonObject.getInt("vendorListVersion") != consentData.vendorListVersion) {
				if (Logger.isLoggable(Log.VERBOSE)) {
					Logger.v(IABVendorlistProvider.this, "Failed to parse translated purposes JSON from " + source +
							" for language " + language + ", version does not match vendorlist version.");
				}
				return false;
			}

			JSONArray purposesArray = jsonObject.getJSONArray("purposes");

			// Each translated id updates the first IAB purpose with the same id; ids not in the
			// list are ignored, and untranslated purposes keep their English text.
			for (int i = 0; i < purposesArray.length(); i++) {
				if (!purposesArray.isNull(i)) {
					JSONObject translatedPurpose = purposesArray.getJSONObject(i);
					int id = translatedPurpose.getInt("id");

					for (Purpose purpose : consentData.purposes) {
						if (purpose.isIAB() && purpose.getId() == id) {
							purpose.setName(translatedPurpose.getString("name"));
							purpose.setDescription(translatedPurpose.getString("description"));
							break;
						}
					}
				}
			}

			// The JSON and its language are stored together so the offline path can later check
			// that they match.
			SharedPreferencesHelper.write(TRANSLATED_PURPOSES_PREFERENCES_KEY, json);
			SharedPreferencesHelper.write(TRANSLATED_PURPOSES_LANGUAGE_PREFERENCES_KEY, language);
			// Uppercased for the consent data; for example, "de" becomes "DE".
			consentData.consentLanguage = language.toUpperCase(Locale.US);
			if (Logger.isLoggable(Log.VERBOSE)) {
				Logger.v(IABVendorlistProvider.this, "Successfully parsed translated purposes JSON from " + source + ", language: " + language);
			}
			return true;

		} catch (JSONException e){
			if (Logger.isLoggable(Log.ERROR)) {
				Logger.e(IABVendorlistProvider.this, "Failed to parse translated purposes JSON from " + source + " for language " + language, e);
			}
			return false;
		}
	}

	/**
	 * Reads bundled assets/vendorlist.json from assets and returns it as a String.
	 * @return Bundled vendor list JSON as a String, or null if it could not be read.
	 */
	private String getBundledVendorsJson() {
		try {
			// Needs the delegate's Context; an IOException from opening or reading the asset
			// produces null.
			final AssetManager assets = delegate.getContext().getAssets();
			final InputStream inputStream = assets.open("vendorlist.json");
			final BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			final StringBuilder builder = new StringBuilder();
			// Lines are joined without newline characters; the JSON still parses because newlines
			// between tokens are only whitespace.
			for (String line=in.readLine(); line!=null; line=in.readLine()) {
				builder.append(line);
			}
			in.close();
			return builder.toString();
		} catch (IOException e) {
			// Null here is treated by parseVendorsJSON as a failed source.
			return null;
		}
	}

	/**
	 * Attempt to parse a consent string from the {@link ConsentHelper}, set previous consent values and notify the delegate when vendor list data is ready.
	 */
	private void parseOldConsentString() {
		// Reads the consent string stored earlier; null means the user has not decided yet, and
		// the purposes keep their current flags.
		String oldConsentString = ConsentHelper.getConsentString();
		if (oldConsentString != null) {
			parseAvailableConsentString(oldConsentString);
		}
		// Reached whether or not decoding succeeded, so the delegate always gets the data.
		delegate.onVendorlistReady(consentData);
	}

	/**
	 * Attempt to parse a consent string and set consent values.
	 * @param consentString Consent string to be decoded.
	 */
	private void parseAvailableConsentString(String consentString) {
		try {
			// Any exception during decoding is caught below; purposes already changed keep their
			// new flags and consentCreatedOn stays unchanged.
			VendorConsent vendorConsent = VendorConsentDecoder.fromBase64String(consentString);
			for (Purpose purpose : consentData.purposes) {
				if (purpose.isIAB()) {
					// Only IAB purposes follow the decoded string; each enabled flag is set to
					// whether that purpose id is allowed.
					purpose.setEnabled(vendorConsent.isPurposeAllowed(purpose.getId()));
				}
			}
			consentData.consentCreatedOn = vendorConsent.getConsentRecordCreated();
		} catch (Exception e) {
			if (Logger.isLoggable(Log.ERROR)) {
				Logger.e(this, "Error parsing old consent string.", e);
			}
		}
	}

	/**
	 * Delegate with empty callbacks that only supplies a Context, enough for
	 * getAvailableAcceptedConsentData, which never calls back.
	 */
	public static class SimpleDelegate implements Delegate
	{
		private Context context;
		public SimpleDelegate(Context context) { this.context = context; }

		@Override
		public Context getContext() { return context; }

		@Override
		public void onVendorlistReady(IABConsentData consentData) {}

		@Override
		public void onFailedToGetVendorlist() {}
	}
}
