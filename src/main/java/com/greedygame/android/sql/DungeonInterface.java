/*
 * Supplies the name, creation time and extras that DungeonMaster.enqueue stores as one queued
 * eventlog row.
 */
package com.greedygame.android.sql;

public interface DungeonInterface {
    public String getEventName();

    public long getEventTime();

    public String getExtras();

}
