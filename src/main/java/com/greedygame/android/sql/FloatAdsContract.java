package com.greedygame.android.sql;

import android.provider.BaseColumns;

/**
 * This class holds the schema for the FloatAds Table.
 */
public final class FloatAdsContract {
	public FloatAdsContract(){}
	
	   /* Inner class that defines the FloatAds contents */
    public static abstract class FloatAdsEntry implements BaseColumns {
        public static final String TABLE = "floatads";
        public static final String JSON = "json";
        public static final String IS_PREVIEW = "ispreview";
        public static final String THEME_ID = "theme_id";
        public static final String UNIT_ID = "unit_id";
    }
}
