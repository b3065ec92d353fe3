package com.greedygame.android.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.greedygame.android.adhead.BannerContent;
import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.helper.ThemesObject;
import com.greedygame.android.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class that handles all Database operation of the Core
 * <p/>
 * Takes care of creations, updations and readings.
 */
public class DungeonMaster extends SQLiteOpenHelper {
    private static final String GGCORE_DB = "ggcore.db";
    private static final int GGCORE_VERSION = 9;
    private static DungeonMaster mDungeonMaster = null;
    private static int mLastFetchedValue = 0;

    public static synchronized DungeonMaster getInstance() {
        if (mDungeonMaster == null) {
            mDungeonMaster = new DungeonMaster();
        }
        Context context = GreedyGameAgent.getAppContext();
        Log.i("!!!!",context.getDatabasePath(GGCORE_DB).getAbsolutePath());

        return mDungeonMaster;
    }

    private DungeonMaster() {
        super(GreedyGameAgent.getAppContext(), GGCORE_DB, null, GGCORE_VERSION);
    }

    /**
     * Create eventlog, themes and floatads tables on first database creation
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DungeonQueryHelper.EVENT_LOG_CREATE_QUERY);
        sqLiteDatabase.execSQL(DungeonQueryHelper.THEMES_CREATE_QUERY);
        sqLiteDatabase.execSQL(DungeonQueryHelper.FLOATADS_CREATE_QUERY);
    }

    /**
     * Handle upgrade for any new version of update
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            sqLiteDatabase.beginTransaction();

            // drop all existing tables
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + DungeonContract.EventEntry.TABLE);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS themes");
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS floatads");

            // create table meta data and setup
            onCreate(sqLiteDatabase);
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Inserts the event object to eventlog
     *
     * @param eventInterface the event to be enqueued
     * @return ID of the inserted row
     */

    public long enqueue(DungeonInterface eventInterface) {
        return enqueue(eventInterface.getEventName(), eventInterface.getEventTime(), eventInterface.getExtras());
    }

    /**
     * Reset the last fetched ID used in batch syncing
     */
    protected void resetLastFetched() {
        mLastFetchedValue = 0;
    }

    /**
     * Inserts the event to eventlog as per the parameters
     *
     * @param event   name of the event
     * @param created time of event creation
     * @param extras  extras to be recorded for the event
     * @return ID of the inserted row
     */
    private long enqueue(String event, long created, String extras) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DungeonContract.EventEntry.EVENT, event);
        values.put(DungeonContract.EventEntry.CREATED_AT, created);
        values.put(DungeonContract.EventEntry.EXTRAS, extras);
        values.put(DungeonContract.EventEntry.QUEUED, DungeonContract.EventEntry.IS_QUEUED);

        long id = db.insert(DungeonContract.EventEntry.TABLE, null, values);
        Logger.getLogger().d("[11.4.1] DeathStar inserting event : " + event + " created : " + created);
        return id;
    }

    /**
     * Dequeues(used for syncing) all the events on first start of service
     */
    public void dequeueAll() {
        SQLiteDatabase db = getWritableDatabase();

        try {
            db.beginTransaction();
            db.execSQL(DungeonQueryHelper.DEQUEUE_ALL_QUERY);
            db.setTransactionSuccessful();
            Logger.getLogger().d("[11.4.2] DeathStar dequeue all entries ");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Dequeues the entry with the given id
     */
    public void dequeue(long _id) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(DungeonQueryHelper.getDequeueQuery(_id));

        Logger.getLogger().d("[11.4.3] DeathStar dequeued entry with id: " + _id);

    }

    /**
     * Updates SYNCED_AT and Dequeue entries while syncing [sync events with
     * server]
     */
    public void updateSyncedAndDequeue(long _id, long syncedAt) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DungeonContract.EventEntry.SYNCED_AT, syncedAt);

        db.update(DungeonContract.EventEntry.TABLE, values, DungeonContract.EventEntry._ID
                + "=" + _id + " AND " + DungeonContract.EventEntry.SYNCED_AT + "='0'", null);
        dequeue(_id);

        Logger.getLogger().i("[11.4.4] DeathStar syncing ID :" + _id + " syncedAt: " + syncedAt);
    }

    /**
     * Updates SYNCED_AT and Dequeues entries while syncing [sync events with
     * server]
     */
    public void updateSyncedAndDequeue(List<Integer> _ids, long syncedAt) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            db.execSQL(DungeonQueryHelper.getSyncingAndDequeueQuery(_ids, syncedAt));
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

    }

    /**
     * Increments TRIES for syncing
     */
    public void updateTries(long _id) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(DungeonQueryHelper.incrementTriesCount(_id));

        Logger.getLogger().d("[11.4.5] DeathStar incrementing tries with id: " + _id);

    }

    /**
     * @param cursor current cursor pointing to the event object
     * @return Event object of the event with ID which is queried
     */
    private EventObject getEvent(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex(DungeonContract.EventEntry._ID));
        long createdAt = cursor
                .getLong(cursor.getColumnIndex(DungeonContract.EventEntry.CREATED_AT));
        long syncedAt = cursor
                .getLong(cursor.getColumnIndex(DungeonContract.EventEntry.SYNCED_AT));
        int tries = cursor.getInt(cursor.getColumnIndex(DungeonContract.EventEntry.TRIES));
        String event = cursor.getString(cursor.getColumnIndex(DungeonContract.EventEntry.EVENT));
        String extras = cursor.getString(cursor.getColumnIndex(DungeonContract.EventEntry.EXTRAS));

        return new EventObject(id, event, createdAt, syncedAt, tries, extras);
    }

    /**
     * Returns list of events to be synced
     *
     * @param type     type of events to be synced
     * @param after    starting time of events
     * @param before   ending time of events
     * @param maxLimit max number of rows to be fetched
     * @return The events to be synced as a list
     */
    public ArrayList<EventObject> getEventsList(int type, long after, long before, int maxLimit) {

        String eventListQuery = DungeonQueryHelper.getEventsListQuery(type, after, before, maxLimit,
                mLastFetchedValue);

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        Cursor cursor = db.rawQuery(eventListQuery, null);
        cursor.moveToFirst();

        ArrayList<EventObject> eventsList = new ArrayList<>();

        for (int i = 0; i < cursor.getCount(); i++) {
            EventObject event = getEvent(cursor);

            // Setting queued as true
            ContentValues cv = new ContentValues();
            cv.put(DungeonContract.EventEntry.QUEUED, DungeonContract.EventEntry.IS_QUEUED);
            db.update(DungeonContract.EventEntry.TABLE, cv, DungeonContract.EventEntry._ID + "="
                    + event.getId(), null);

            eventsList.add(event);
            cursor.moveToNext();
        }

        if (eventsList.size() > 0) {
            mLastFetchedValue = eventsList.get(eventsList.size() - 1).getId();
        }
        // End Transaction
        db.setTransactionSuccessful();
        db.endTransaction();
        Logger.getLogger().i("[11.4.6] DeathStar creating events for syncing: ");
        cursor.close();
        return eventsList;
    }

    /**
     * Adds theme to the Database
     *
     * @param themeObject Theme object to be added
     */
    public void addTheme(ThemesObject themeObject) {

        if (!TextUtils.isEmpty(themeObject.getThemeID())) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("theme_id", themeObject.getThemeID());
            values.put("random_id", themeObject.getRandomID());
            values.put("expiry", themeObject.getExpiryAt());

            db.insert("themes", null, values);

            Logger.getLogger().i("[11.4.7] Inserting theme : " + themeObject.getThemeID() + " randomID " + themeObject.getRandomID()
                    + " expiry " + themeObject.getExpiryAt());
        }
    }

    /**
     * Checks in DB whether the theme with specified parameters is already cached
     */
    public boolean isThemeCached(String themeID, String randomID) {

        Logger.getLogger().i("[11.4.8] ThemesDB : Checking if already cached");
        boolean isCached = false;
        String isThemesQuery = DungeonQueryHelper.getThemeCachedQuery(themeID, randomID);

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(isThemesQuery, null);

        if (cursor.moveToFirst()) {
            int value = cursor.getInt(0);
            isCached = (value == 1);
        }
        cursor.close();
        return isCached;
    }

    /**
     * Deletes the themes that are expired
     */
    public void deleteExpiredThemes(long createdAt) {

        // Deleting all floats
        Logger.getLogger().i("[11.4.9] Deleting expired themes");
        String expiredThemes = DungeonQueryHelper.getExpiredThemesQuery(createdAt);
        Cursor cursor = getWritableDatabase().rawQuery(expiredThemes, null);

        cursor.moveToFirst();

        for (int i = 0; i < cursor.getCount(); i++) {
            String deleteFloat = DungeonQueryHelper.getExpiredFloats(cursor.getString(cursor.getColumnIndex("theme_id"))
                    + "-" + cursor.getString(cursor.getColumnIndex("random_id")));
            getWritableDatabase().execSQL(deleteFloat);
            cursor.moveToNext();
        }

        cursor.close();
        String deleteThemesQuery = DungeonQueryHelper.getDeleteExpiredThemesQuery(createdAt);
        getWritableDatabase().execSQL(deleteThemesQuery);
        Logger.getLogger().d("[11.4.10] Expired themes deleted");
    }

    /**
     * Deletes the themes from a themeID list
     *
     * @param themeIDList theme IDs to be deleted
     */
    public void deleteThemes(List<String> themeIDList) {
        String deleteQuery = DungeonQueryHelper.getDeleteThemeQuery(themeIDList);
        executeQuery(deleteQuery);

    }

    /**
     * Deletes a theme from the db
     */
    public void deleteTheme(int id) {

        String themeUnits = DungeonQueryHelper.getThemeQuery(id);
        Cursor cursor = getWritableDatabase().rawQuery(themeUnits, null);
        cursor.moveToFirst();
        String deleteFloats = DungeonQueryHelper.getExpiredFloats(cursor.getString(cursor.getColumnIndex("theme_id"))
                + "-" + cursor.getString(cursor.getColumnIndex("random_id")));
        getWritableDatabase().execSQL(deleteFloats);

        String deleteQuery = DungeonQueryHelper.getDeleteThemeQuery(id);
        executeQuery(deleteQuery);

        cursor.close();
    }


    /**
     * Helper function to execute a query in the transaction block
     *
     * @param deleteQuery Query to be executed
     */
    private void executeQuery(String deleteQuery) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        db.execSQL(deleteQuery);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Convert the raw cursor pointing to a themes to a
     * ThemesObject object
     *
     * @param cursor Raw Cursor pointing to a themes object
     * @return ThemesObject object of the theme which the cursor points to
     */
    private ThemesObject getTheme(Cursor cursor) {
        int dungeonID = cursor.getInt(cursor.getColumnIndex("_id"));
        String themeID = cursor.getString(cursor.getColumnIndex("theme_id"));
        String randomID = cursor.getString(cursor.getColumnIndex("random_id"));
        long expiry = cursor.getLong(cursor.getColumnIndex("expiry"));
        String extras = cursor.getString(cursor.getColumnIndex("extras"));

        return new ThemesObject(dungeonID, themeID, randomID, expiry, extras);
    }

    /**
     * Convert the raw cursor pointing to a themes to a
     * ThemesObject object
     *
     * @param rawCursor Cursor pointing to the first row of the result of the query
     * @return List of ThemesObject for all rows from the query
     */
    private ArrayList<ThemesObject> getThemeList(Cursor rawCursor) {
        ArrayList<ThemesObject> themesObjects = new ArrayList<>(rawCursor.getCount());

        rawCursor.moveToFirst();

        for (int i = 0; i < rawCursor.getCount(); i++) {
            ThemesObject themesObject = getTheme(rawCursor);
            themesObjects.add(themesObject);
            rawCursor.moveToNext();
        }

        rawCursor.close();
        return themesObjects;
    }

    /**
     * List of all the expired themes as ThemesObject
     *
     * @param createdAt createdAt to be compared
     * @return List of Themes that are expired
     */
    public ArrayList<ThemesObject> getExpiredThemes(long createdAt) {
        String expiredThemes = DungeonQueryHelper.getExpiredThemesQuery(createdAt);
        Cursor cursor = getWritableDatabase().rawQuery(expiredThemes, null);

        return getThemeList(cursor);
    }

    /**
     * Returns ArrayList having all themes stored in the db
     *
     * @return List of themes
     */
    public ArrayList<ThemesObject> getAllThemes() {

        String themesQuery = DungeonQueryHelper.getAllThemesQuery();
        SQLiteDatabase mSqLiteDatabase = getWritableDatabase();
        mSqLiteDatabase.beginTransaction();
        Cursor cursor = mSqLiteDatabase.rawQuery(themesQuery, null);

        ArrayList<ThemesObject> themesObjects = getThemeList(cursor);

        // End Transaction
        mSqLiteDatabase.setTransactionSuccessful();
        mSqLiteDatabase.endTransaction();
        return themesObjects;

    }

    /**
     * To get update theme info so that db can update
     * Checks for the theme with same theme ID but has a different random ID
     */
    public ThemesObject getThemeUpdated(String themeID, String randomID) {

        String themeQuery = DungeonQueryHelper.getThemesUpdateQuery(themeID, randomID);
        Cursor cursor = getWritableDatabase().rawQuery(themeQuery, null);

        ArrayList<ThemesObject> currentThemes = getThemeList(cursor);

        if (!currentThemes.isEmpty()) {
            return currentThemes.get(0);
        }
        return null;
    }

    /**
     * Insert the content of the ad into the database with its corresponding theme id and unit id
     */
    public void insertFloatAd(String themeID, String adUnitId, String adContent) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("theme_id", themeID);
        values.put("unit_id", adUnitId);
        values.put("json", adContent);

        db.insert("floatads", null, values);
        Logger.getLogger().d("[11.4.11] FloatAdDB inserting float unit:" + adUnitId);

    }

    /**
     * Inserts the content of the preview ad into the database with its corresponding theme id and unit id
     */
    public void insertPreviewFloatAd(String themeID, String adUnitId, String adContent) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("theme_id", themeID);
        values.put("unit_id", adUnitId);
        values.put("json", adContent);
        values.put("ispreview", 1);

        db.insert("floatads", null, values);
        Logger.getLogger().d("[11.4.11] FloatAdDB inserting float unit:" + adUnitId);

    }

    /**
     * Returns the banner content that is associated with the ad unit id and theme id
     */

    public BannerContent getBannerContent(String adUnitId, String themeID) {
        JSONObject adContent;
        BannerContent bannerContent = null;
        String bannerQuery = DungeonQueryHelper.getBannerContentQuery(adUnitId, themeID);

        Cursor cursor = getWritableDatabase().rawQuery(bannerQuery, null);
        adContent = null;
        if (cursor.getCount() != 0) {
            try {
                cursor.moveToFirst();
                adContent = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
            } catch (JSONException e) {
                Logger.getLogger().d("[11.4.12]retrieving float unit:" + adUnitId);

            }

            cursor.close();
            bannerContent = new BannerContent(adUnitId, adContent);
            return bannerContent;
        }
        cursor.close();
        return bannerContent;
    }

    /**
     * Deletes the preview ads from the db by checking its ispreview property
     */
    public void deletePreviewFloats() {
        String deletePreviewFloats = DungeonQueryHelper.getDeletePreviewFloats();
        getWritableDatabase().execSQL(deletePreviewFloats);

    }
}
