/*
 * Offers two country lookups: a JSON listing of every ISO country with its display name and code,
 * and the country of the device's current mobile network.
 */
package com.telnodor.deviceconf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

public class DeviceConf {

    /**
     * Returns a two-element JSON array, names first and codes second, whose entries line up by
     * index. Names follow the default locale, for example [["Andorra",...],["AD",...]].
     */
    public String PrintCountryInfo()
    {
        Map<String, String> countryhash = new HashMap<String, String>();
        List<JSONArray> JSONdata =  new ArrayList<JSONArray>();
        List<String> JSONc_name = new ArrayList<String>();
        List<String> JSONc_code = new ArrayList<String>();

        for (String iso : Locale.getISOCountries()) {
            Locale l = new Locale("", iso);
            //put the name-code pair in a hasmap
            countryhash.put(l.getDisplayCountry(), iso);
            JSONc_name.add(l.getDisplayCountry());
            JSONc_code.add(l.getCountry());
        }
        // prepare the JSON for output

        JSONArray jsArray = new JSONArray(JSONc_name);
        JSONArray jsArray2 = new JSONArray(JSONc_code);
        JSONdata.add(jsArray); // country name array
        JSONdata.add(jsArray2); // country code array
        return new JSONArray(JSONdata).toString();

    }

    public String GetMyCountryCode(Activity c )
    {
        // Needs a live Activity for getSystemService. The cast assumes a TelephonyManager is
        // returned.
        TelephonyManager tm =(TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

        // Returns whatever country code TelephonyManager reports for the registered network,
        // unchanged.
        return tm.getNetworkCountryIso();
    }

}
