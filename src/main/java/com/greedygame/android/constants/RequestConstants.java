/*
 * Holds request parameter names, header values, retry and timeout settings, and the endpoint and
 * event enums used when calling the API. The base URL starts as API_BASE but lives in a mutable
 * static that setApiBase can replace at runtime, and API.getURL joins that current base with the
 * agent's game ID and the endpoint name. Several parameter names, such as ANDROID_ID, AI5 and
 * IPV4, also serve as keys of the DeviceConstants device map.
 */
package com.greedygame.android.constants;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.utilities.StringUtils;

/**
 * The class {@link RequestConstants} consists of the parameters used in making HTTP requests to the API
 */
public class RequestConstants {

    public static final String PAYLOAD = "payload";

    public static final String CONTENT_TYPE = "Content-type";
    public static final String CONTENT_VALUE = "application/json";
    public static final String ACCEPT = "Accept";

    // UA Identifiers
    public static final String PROPERTY = "http.agent";
    public static final String USER_PROPERTY = "http.useragent";

    public static final String API_BASE = "https://api.adsdk.example/v1.5";
    /**
     * Read on every getURL call, so a change through setApiBase affects only URLs built
     * afterwards.
     */
    public static String mApiBase = API_BASE;

    // API call variables
    public static final String TIMESTAMP = "ts";
    public static final String RANDOM = "random";
    public static final String DEBUG = "debug";

    // UUID
    public static final String UUID = "uuid";

    /**
     * DeviceConstants stores the raw android ID under this key and its MD5 hash under AI5.
     */
    public static final String ANDROID_ID = "ai";
    public static final String CARRIER_NAME = "carrier";
    public static final String ADVERTISER_ID = "advid";

    public static final String EMAIL = "email";

    public static final String DEVICE_MODEL = "model";
    public static final String DEVICE_OS = "os";
    public static final String LATITUDE_LONGITUDE = "ll";
    public static final String LOCATION_ACCURACY = "lla";

    public static final String GAME_ID = "game_id";

    public static final String INIT_EVENTS = "events";

    public static final String AI5 = "ai5";

    public static final String UNIT_ID = "unit_id";

    public static final String GAME_ENGINE = "game_engine";

    public static final String THEME_ID = "theme_id";
    public static final String THEME_EXPIRY = "expiry";

    public static final String MCC = "mcc";

    //New Params

    public static final String BUNDLE = "bundle";
    public static final String APP_VERSION = "appv";
    public static final String SCREEN_DENSITY = "d";
    public static final String DEVICE_ID = "deviceid";
    public static final String DEVICE_RES = "screen";
    public static final String IPV4 = "ipv4";
    public static final String CONNECTION_TYPE = "ct";
    public static final String CONNECTION_ON_ROAM = "cr";
    public static final String CONNECTION_NAME = "netn";
    public static final String ACTIVITY = "activity";
    public static final String DEATHSTAR_VERSION_NAME = "ds_version";
    public static final String SDK_N = "sdkn";
    public static final String SDK_V = "sdkv";

    public static final int REQUEST_RETRY_DEFAULT = 10;

    public static final String REQUEST_RETRY_PARAM = "retry";
    public static final String IS_DEBUG = "1";
    public static final float VOLLEY_INCREMENT_FACTOR = 1.2f; // 20% Increment
    public static final int VOLLEY_RETRY_ATTEMPTS = 0;
    public static final int VOLLEY_REQ_EXPIRY_MS = 30 * 1000; // 30 secs
    public static final long THEME_EXPIRY_DEFAULT = 7889238000L;

    /**
     * getURL inserts a slash after the base itself, so a base given with a trailing slash produces
     * a doubled slash.
     */
    public static void setApiBase(String apiBase) {
        mApiBase = apiBase;
    }

    public static String getApiBase() {
        return mApiBase;
    }

    /**
     * API endpoints
     */
    public enum API {

        INIT("init"),
        EVENTS("events"),
        HIT("hit"),
        DEATHSTAR("deathstar"),
        BEACON("beacon"),
        DELIVERY("delivery"),
        FLOAT("float");

        private final String value;

        private API(String value)
        {
            this.value = value;
        }

        /**
         * toString gives the path segment used in URLs, while name() still gives the constant
         * name.
         */
        @Override
        public String toString() {
            return value;
        }

        /**
         * Returns null when the agent has no game ID, so callers must handle null; e.g. base "B",
         * game ID "g1" and EVENTS give "B/g1/events".
         */
        public String getURL(){
            String gameID = GreedyGameAgent.getInstance().getGameID();
            return !StringUtils.isNullOrEmpty(gameID) ? mApiBase  + "/" +  gameID + "/" + value : null;
        }
    }

    /** Different type of events**/
    public enum EventType  {

        GGINIT("gginit"),
        GGSTART("ggstart"),
        GGSTOP("ggstop"),
        GG_ADOPEN("gg_adopen"),
        HIT("hit"),
        GG_ADCLOSE("gg_adclose"),
        GG_ADINIT("gg_adinit"),
        GG_CACHED("gg_cached"),
        GG_DOWNLOADED("gg_downloaded"),
        GG_ADCLICK("gg_adclick"),
        GG_REFFERER("referrer"),
        BEACON_SESSION("beacon_session"),
        DEATHSTAR("deathstar"),
        CUSTOM("custom"),
        FLOAT("float"),
        BEACON_EXPIRED_EVENT("beacon_expired");

        private final String value;

        private EventType(String value)
        {
            this.value = value;
        }


        /**
         * toString returns the wire string, so concatenation and logging emit e.g. "gg_adopen" for
         * GG_ADOPEN rather than the constant name.
         */
        @Override
        public String toString() {
            return value;
        }


    }

    /**
     * Beacon Status
     */
    public enum BeaconState {

        /**
         * Only the states are listed; nothing in this enum enforces the order of transitions
         * between them.
         */
        INITIALISED,
        RUNNING,
        PAUSED,
        CANCELLED,
        EXPIRED,
        COMPLETE,

    }

    /**
     * Declared as inner classes but holding only compile-time constants, so fields such as
     * Params.EVENT are read without any instance.
     */
    public class Params {
        public static final String EVENT = "event";
    }

    public class AdConstants {

        public static final String CREATIVE = "creative";
        public static final String CHECKSUM = "checksum";
        public static final String PATH = "path";
        public static final String LOCALPATH = "localpath";

        public static final String deliveryEndPoint = "delivery";

    }

}
