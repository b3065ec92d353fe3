package com.greedygame.android.sql;

import android.provider.BaseColumns;

/**
 * This class holds the schema for the Themes Table.
 */
public final class ThemesContract {
	public ThemesContract() {
	}
	   /* Inner class that defines the Themes contents */
    public static abstract class ThemesEntry implements BaseColumns {
        public static final String TABLE = "themes";
        public static final String THEME_ID = "theme_id";
        public static final String EXTRAS = "extras";
        public static final String EXPIRY = "expiry";
        public static final String RANDOM_ID = "random_id";
    }
}
