/*
 * Reports a sync request's outcome; the manager stores lastSynced and then requests the next
 * batch.
 */
package com.greedygame.android.sql;

public interface DeathStarResponseListener {
    void onSuccess(long lastSynced);

    void onError();
}
