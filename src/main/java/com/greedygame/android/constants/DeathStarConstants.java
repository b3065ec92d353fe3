/*
 * Names the keys of the deathstar sync configuration and gives its defaults, a 60,000 ms sleep and
 * batches of 50, along with a Type enum whose getValue codes are 0 for ALL and 1 for NOT_SYNCED.
 */
package com.greedygame.android.constants;

public class DeathStarConstants {

    //Death_Star
    public static final String DEATH_STAR = "deathstar";
    public static final String TYPE = "ds_type";
    public static final String SYNC_BEFORE = "sync_before";
    public static final String SYNC_AFTER = "sync_after";
    public static final String BATCH_SIZE = "batchsize";
    public static final String INTERVAL  = "interval";
    public static final String SYNC_URL = "url";
    public static final int SLEEP_TIME_MS = 60 * 1000;
    public static final int DEFAULT_BATCH_SIZE = 50;

    public enum Type {

        ALL(0),
        NOT_SYNCED(1);

        private int mValue;

        Type(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
