package com.greedygame.android.sql;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.greedygame.android.constants.DeathStarConstants;
import com.greedygame.android.logger.Logger;

import java.util.List;

/**
 * Static helper methods for retrieving SQL query strings
 */
class DungeonQueryHelper {
    public static final String DEQUEUE_ALL_QUERY =
            "UPDATE " + DungeonContract.EventEntry.TABLE + " SET " +
                    DungeonContract.EventEntry.QUEUED + " = " + DungeonContract.EventEntry.NOT_QUEUED;

    public static final String EVENT_LOG_CREATE_QUERY = "CREATE TABLE "
            + DungeonContract.EventEntry.TABLE + "("
            + DungeonContract.EventEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + DungeonContract.EventEntry.EVENT + " TEXT NOT NULL,"
            + DungeonContract.EventEntry.CREATED_AT + " INTEGER NOT NULL,"
            + DungeonContract.EventEntry.SYNCED_AT + " integer DEFAULT 0, "
            + DungeonContract.EventEntry.TRIES + " integer DEFAULT 0,"
            + DungeonContract.EventEntry.QUEUED + " integer DEFAULT 0,"
            + DungeonContract.EventEntry.EXTRAS + " TEXT DEFAULT '{}', UNIQUE("
            + DungeonContract.EventEntry.EVENT + ","
            + DungeonContract.EventEntry.CREATED_AT + " )"
            + ")";
    public static final String THEMES_CREATE_QUERY = "CREATE TABLE themes("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "theme_id TEXT NOT NULL,"
            + "random_id TEXT NOT NULL,"
            + "expiry integer , "
            + "extras TEXT DEFAULT '{}', UNIQUE("
            + "theme_id,"
            + "random_id )"
            + ")";
    public static final String FLOATADS_CREATE_QUERY = "CREATE TABLE floatads("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "theme_id TEXT NOT NULL,"
            + "unit_id TEXT NOT NULL,"
            + "json TEXT NOT NULL,"
            + "ispreview INTEGER DEFAULT 0, UNIQUE("
            + "theme_id,"
            + "unit_id )"
            + ")";

    /**
     * Quotes a value as an SQL string literal; a null value becomes 'null'
     *
     * @param value value to be quoted
     * @return the escaped and quoted literal
     */
    private static String escape(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Generates the query for Dequeueing the event identified by {@param _id}
     *
     * @param _id Id of the event to be dequeued
     * @return the raw query string
     */
    public static String getDequeueQuery(long _id) {
        return "UPDATE " + DungeonContract.EventEntry.TABLE + " SET "
                + DungeonContract.EventEntry.QUEUED + "=" + DungeonContract.EventEntry.NOT_QUEUED
                + " WHERE " + DungeonContract.EventEntry._ID + "=" + _id;
    }

    /**
     * Generates the query to increment the Tries for the Event identified by {@param _id}
     *
     * @param _id Id of the event
     * @return the raw query string
     */
    public static String incrementTriesCount(long _id) {
        return "UPDATE " + DungeonContract.EventEntry.TABLE + " SET "
                + DungeonContract.EventEntry.TRIES + "="
                + DungeonContract.EventEntry.TRIES + "+1 WHERE "
                + DungeonContract.EventEntry._ID + "=" + _id;
    }

    /**
     * Generates the query for fetching the list of events for sync with parameters specifying the content
     *
     * @param type          type of the events to be fetched
     * @param after         start time
     * @param before        end time
     * @param batchSize     maximum number of rows to be fetched
     * @param lastFetchedId id of the last fetched event; only later ids are fetched
     * @return the raw query to be execute
     */
    public static String getEventsListQuery(int type, long after, long before, int batchSize, int lastFetchedId) {
        String eventListQuery = "";
        if (type == DeathStarConstants.Type.ALL.getValue()) {
            // Query to get synced and non-synced keys
            eventListQuery = "SELECT * from "
                    + DungeonContract.EventEntry.TABLE + " WHERE ("
                    + "(" + DungeonContract.EventEntry.CREATED_AT + ">" + after + ") AND "
                    + "(" + DungeonContract.EventEntry.CREATED_AT + " < " + before + ") AND "
                    + "(" + DungeonContract.EventEntry.QUEUED + "='" + DungeonContract.EventEntry.NOT_QUEUED + "')"
                    + " AND " + "(" + DungeonContract.EventEntry._ID + " > " + lastFetchedId + ")) LIMIT " + batchSize;

        } else if (type == DeathStarConstants.Type.NOT_SYNCED.getValue()) {
            // Query to get only non-synced keys
            eventListQuery = "SELECT * from "
                    + DungeonContract.EventEntry.TABLE + " WHERE ("
                    + "(" + DungeonContract.EventEntry.CREATED_AT + ">" + after + ") AND "
                    + "(" + DungeonContract.EventEntry.CREATED_AT + " < " + before + ") AND "
                    + DungeonContract.EventEntry.SYNCED_AT + "='0' AND "
                    + DungeonContract.EventEntry.QUEUED + "='" + DungeonContract.EventEntry.NOT_QUEUED + "'"
                    + " AND " + DungeonContract.EventEntry._ID + " > " + lastFetchedId + ") LIMIT " + batchSize;
        }
        return eventListQuery;
    }

    /**
     * Generates the SQL query for checking whether the theme with a particular theme identified by
     * {@param themeId} and {@param randomID} is currently cached
     *
     * @param themeId  theme id of the theme
     * @param randomID random id of the theme
     * @return the query to be executed
     */
    public static String getThemeCachedQuery(String themeId, String randomID) {
        return "SELECT EXISTS ( SELECT * from themes WHERE theme_id=" + escape(themeId)
                + " AND random_id=" + escape(randomID) + ")";
    }

    /**
     * Generates the SQL query for deleting a list of cached themes with the matching themeIDs
     *
     * @param themeIDList theme ids to be deleted
     * @return the corresponding query
     */
    public static String getDeleteThemeQuery(List<String> themeIDList) {
        return "DELETE FROM themes WHERE _id IN (" + TextUtils.join(", ", themeIDList) + ")";
    }

    /**
     * Generates the SQL query for deleting themes whose expiry is before the given timestamp
     *
     * @param createdAt timestamp before which themes have expired
     * @return the query to be executed
     */
    public static String getDeleteExpiredThemesQuery(long createdAt) {
        return "DELETE from themes WHERE expiry < " + createdAt;
    }

    /**
     * Generates the SQL query for deleting theme with row id
     *
     * @param id row id of the theme
     * @return the query to be executed
     */
    public static String getDeleteThemeQuery(int id) {
        return "DELETE from themes"
                + " WHERE "
                + "_id=" + id;
    }

    /**
     * Generates SQL query for fetching all the themes expiring before {@param createdAt}
     *
     * @param createdAt timestamp before which themes have expired
     * @return SQL query to be executed
     */
    public static String getExpiredThemesQuery(long createdAt) {
        return "SELECT * from themes WHERE expiry < " + createdAt;
    }

    /**
     * Returns sql query for getting all the themes from themes table
     *
     * @return the query to be executed
     */
    public static String getAllThemesQuery() {
        return "SELECT * from themes";
    }

    /**
     * Generates SQL query to get the theme with ID: {@param id}
     *
     * @param id id of row an id of theme
     * @return a query string
     */
    public static String getThemeQuery(long id) {
        return "SELECT * from themes"
                + " WHERE _id =" + id;
    }

    /**
     * Generates SQL query to get the theme undergoing update SQL query to get the theme
     *
     * @param themeIDUpdate  Theme ID which is to be updated
     * @param currentRandomID Random ID of the theme that is currently stored
     * @return a query string
     */

    public static String getThemesUpdateQuery(String themeIDUpdate, String currentRandomID) {
        return "SELECT * from themes"
                + " WHERE theme_id = " + escape(themeIDUpdate)
                + " AND random_id"
                + " !=" + escape(currentRandomID);
    }

    /**
     * Generates the query string for querying for the banner content specified by {@param adUnitId}
     * and {@param themeID}
     *
     * @param adUnitId Ad UnitId of the specific ad
     * @param themeID  theme id of the ad
     * @return the query to be executed for query for banner ad with a particular adUnitId
     */
    public static String getBannerContentQuery(String adUnitId, String themeID) {
        return "SELECT * from floatads WHERE "
                + "unit_id = " + escape(adUnitId) + " AND " +
                "theme_id=" + escape(themeID);
    }

    /**
     * Generates the insertion query to be used for adding a new event to eventlog table
     *
     * @param event   event name to be inserted to eventlog
     * @param created timestamp of event creation
     * @param extras  the event extras to be recorded in the event log
     * @return the raw query string for enqueueing
     */
    public static String getEnqueueQuery(String event, long created, String extras) {
        return "INSERT INTO " +
                DungeonContract.EventEntry.TABLE +
                "( " +
                DungeonContract.EventEntry.EVENT +
                " , " +
                DungeonContract.EventEntry.CREATED_AT +
                " , " +
                DungeonContract.EventEntry.EXTRAS +
                " , " +
                DungeonContract.EventEntry.QUEUED +
                ") " +
                "VALUES " +
                "(" +
                escape(event) +
                " , " +
                created +
                " , " +
                escape(extras) +
                " , " +
                DungeonContract.EventEntry.IS_QUEUED +
                ")";
    }

    /**
     * Generates SQL query to be run for updation  of syncing of events
     *
     * @param _ids     IDs to be updated
     * @param syncedAt synced at timestamp
     * @return the raw query to be executed
     */
    public static String getSyncingAndDequeueQuery(List<Integer> _ids, long syncedAt) {
        StringBuilder updateQuery = new StringBuilder("UPDATE ")
                .append(DungeonContract.EventEntry.TABLE)
                .append(" SET ")
                .append(DungeonContract.EventEntry.SYNCED_AT)
                .append(" = ")
                .append(syncedAt)
                .append(", " + DungeonContract.EventEntry.QUEUED + " = " + DungeonContract.EventEntry.NOT_QUEUED)
                .append(" WHERE ")
                .append(DungeonContract.EventEntry._ID)
                .append(" IN  ")
                .append("(");

        int size = _ids.size();
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                updateQuery.append(",");
            }
            updateQuery.append(_ids.get(i));
        }
        updateQuery.append(")");
        Logger.getLogger().d(updateQuery.toString());

        return updateQuery.toString();
    }

    /**
     * Returns query to delete the expired float block using theme id
     * @param themeid theme id of the expired theme
     * @return sql query to be executed
     */
    public static String getExpiredFloats(String themeid) {
        return "DELETE from floatads WHERE theme_id =" + escape(themeid);

    }

    /**
     * Returns query to delete the preview float ads
     *
     * @return sql query to be executed
     */
    public static String getDeletePreviewFloats() {
        return "DELETE from floatads WHERE ispreview=" + 1;
    }
}
