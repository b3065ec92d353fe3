package com.greedygame.android.sql;

import com.greedygame.android.constants.DeathStarConstants;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.helper.SharedPrefHelper;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.requests.DeathStarRequest;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Manager for DungeonMaster db    
 * Handles syncing event log 
 */
public class DeathStarManager {

    private static DeathStarManager mDeathStarManager = null;
    
    /**
     * Creation time up to which events have been synced to the server
     */
    private static long mSyncedTill = 0;
    /**
     * type of events to be synced to server
     */
    private int mType = DeathStarConstants.Type.ALL.getValue();

    /**
     * Interval between syncs (in milliseconds)
     */
    private long mInterval = DeathStarConstants.SLEEP_TIME_MS;

    /**
     * Values for generating query for ids to be synced
     */
    private long mAfter = 0;
    private long mBefore = Long.MAX_VALUE;

    /**
     * Sync end-point
     */
    private String mSyncUrl = RequestConstants.API.DEATHSTAR.getURL();

    /**
     * Max batch size of event objects to be synced at a time
     */
    private int mBatchSize = DeathStarConstants.DEFAULT_BATCH_SIZE;

    /**
     * Death-Star activation state
     */
    private boolean isActive = false;

    /**
     * The one repeating timer of the delayed syncs
     */
    private Timer mTimer;

    private DeathStarResponseListener mDeathStarResponseListener = new DeathStarResponseListener() {
        @Override
        public void onSuccess(long lastSynced) {
            mSyncedTill = lastSynced;
            startSyncing();
        }

        @Override
        public void onError() {
            delayedSync();
        }
    };

    private Logger mLogger = Logger.getLogger();
    private DungeonMaster mDungeonMaster = DungeonMaster.getInstance();
    SharedPrefHelper sharedPrefHelper = SharedPrefHelper.getSharedPrefHelper();

    private DeathStarManager() {
        mDungeonMaster.dequeueAll();
    }

    /**
     * Returns thread safe singleton instance of DeathStarManager
     *
     * @return the singleton DeathStarManager instance
     */
    public static synchronized DeathStarManager getInstance() {
        if (mDeathStarManager == null) {
            mDeathStarManager = new DeathStarManager();
        }
        return mDeathStarManager;
    }

    /**
     * Sets values to DeathStarManager synchronously from config
     *
     * @param dsmJson json fetched from config
     */
    public void setValues(JSONObject dsmJson) {
        mLogger.i("[11.1.1] Initializing DeathStar ");
        isActive = true;
        mType = dsmJson.optInt(DeathStarConstants.TYPE, DeathStarConstants.Type.NOT_SYNCED.getValue());
        mInterval = dsmJson.optLong(DeathStarConstants.INTERVAL, DeathStarConstants.SLEEP_TIME_MS);

        if (dsmJson.has(DeathStarConstants.SYNC_AFTER)) {
            mAfter = dsmJson.optLong(DeathStarConstants.SYNC_AFTER);
            mSyncedTill = mAfter;
        }

        mBefore = dsmJson.optLong(DeathStarConstants.SYNC_BEFORE, Long.MAX_VALUE);
        mSyncUrl = dsmJson.optString(DeathStarConstants.SYNC_URL, RequestConstants.API.DEATHSTAR.getURL());
        mBatchSize = dsmJson.optInt(DeathStarConstants.BATCH_SIZE, DeathStarConstants.DEFAULT_BATCH_SIZE);

        startSyncing();
    }

    /**
     * Schedules batch syncing of event Objects to the server
     */
    private synchronized void delayedSync() {

        if (mTimer != null) {
            return;
        }
        mTimer = new Timer();
        TimerTask task;

        task = new TimerTask() {
            @Override
            public void run() {
                if (isActive) {
                    mDungeonMaster.resetLastFetched();
                    startSyncing();
                }
            }
        };

        mTimer.scheduleAtFixedRate(task, mInterval, mInterval);
    }

    /**
     * Syncs events with the server
     */
    private void startSyncing() {
        ArrayList<EventObject> syncEvents =
                mDungeonMaster.getEventsList(mType, mAfter, mBefore, mBatchSize);

        if (syncEvents.size() == 0) {
            return;
        } else if (syncEvents.size() < mBatchSize) {
            // needs to be synced later
            mAfter = mSyncedTill;
            delayedSync();
            if (syncEvents.size() == 0) {
                return;
            }
        }

        mLogger.i("[11.2.1] DeathStar : Syncing DungeonMaster with " + syncEvents.size() + " entries");
        DeathStarRequest deathStarRequest = new DeathStarRequest(syncEvents);
        deathStarRequest.setSyncUrl(mSyncUrl);
        deathStarRequest.setResponseListener(mDeathStarResponseListener);
        deathStarRequest.submit();

    }
}
