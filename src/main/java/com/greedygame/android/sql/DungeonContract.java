package com.greedygame.android.sql;

import android.provider.BaseColumns;

/**
 * Static constants that are used for creating database and querying for table
 */
public final class DungeonContract {

    public DungeonContract() {
    }

    /**
     * Columns of the events table
     */
    public static abstract class EventEntry implements BaseColumns {
        /**
         * Table name
         */
        public static final String TABLE = "eventlog";
        /**
         * Event name
         */
        public static final String EVENT = "event";
        /**
         * Event timestamp
         */
        public static final String CREATED_AT = "created_at";
        /**
         * Sync timestamp
         */
        public static final String SYNCED_AT = "synced_at";
        /**
         * Number of tries of synced event
         */
        public static final String TRIES = "tries";
        /**
         * If event is in queue for syncing
         */
        public static final String QUEUED = "queued";

        /**
         * Extras in the event
         */
        public static final String EXTRAS = "extras";
        /**
         * Not-queued event
         */
        public static final int NOT_QUEUED = 0;

        /**
         * Queued event
         */
        public static final int IS_QUEUED = 1;
    }
}
