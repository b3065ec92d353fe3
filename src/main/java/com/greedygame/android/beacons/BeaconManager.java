/*
 * Runs the beacons from the init answer on one daemon timer. setValues cancels any running timer,
 * rebuilds the beacon list from the JSON array and schedules a single task at the shortest check
 * interval among them. Each tick calls check, which lets every beacon decide from the current time
 * whether to send, expire or wait. setValues and check both lock the manager, so a tick never sees
 * a half-rebuilt list. Each Beacon keeps its own next send time, run count and state, moving from
 * INITIALISED to RUNNING and then to COMPLETE or EXPIRED.
 */
package com.greedygame.android.beacons;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.BeaconConstants;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.requests.BeaconRequest;
import com.greedygame.android.network.requests.EventRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the beacons of the init answer on their schedule. Each beacon starts at its start_time
 * (epoch ms, now when absent), is sent every tick ms, repeat_count times (no limit when absent),
 * and expires at expiry (epoch ms, never when absent), which is reported as an event. The schedule
 * is checked every check_tick ms, at least {@link BeaconConstants#CHECK_INTERVAL_MIN}.
 */
public class BeaconManager {
    private static BeaconManager mInstance;
    private final List<Beacon> mBeacons = new ArrayList<Beacon>();
    private Timer mTimer;

    public static synchronized BeaconManager getInstance() {
        if (mInstance == null) {
            mInstance = new BeaconManager();
        }
        return mInstance;
    }

    /**
     * Replaces the running beacons with those given; null stops them all.
     */
    public synchronized void setValues(JSONArray beacons) {
        // The old timer is cancelled first, so beacons from an earlier init stop sending.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mBeacons.clear();
        if (beacons == null) {
            Logger.getLogger().i("[13.1.1] No beacons in init");
            return;
        }

        long now = System.currentTimeMillis();
        // Starts at the largest value and keeps the smallest interval. Each interval is raised to
        // the minimum first: with a minimum M, check_tick values of M/2 and 3M become M and 3M, so
        // the timer runs every M.
        long checkInterval = Long.MAX_VALUE;
        for (int i = 0; i < beacons.length(); i++) {
            JSONObject config = beacons.optJSONObject(i);
            // Array entries that are not objects are skipped.
            if (config != null) {
                mBeacons.add(new Beacon(config, now));
                checkInterval = Math.min(checkInterval, Math.max(BeaconConstants.CHECK_INTERVAL_MIN,
                        config.optLong(BeaconConstants.CHECK_INTERVAL, BeaconConstants.CHECK_INTERVAL_MIN)));
            }
        }
        // When no entry was an object, no timer is started.
        if (mBeacons.isEmpty()) {
            return;
        }
        Logger.getLogger().i("[13.1.2] Scheduling " + mBeacons.size() + " beacons");
        // A daemon thread, so the timer does not keep the process alive.
        mTimer = new Timer("GreedyGameBeacons", true);
        // The delay of 0 makes the first check run at once.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                check();
            }
        }, 0, checkInterval);
    }

    private synchronized void check() {
        long now = System.currentTimeMillis();
        for (Beacon beacon : mBeacons) {
            beacon.check(now);
        }
    }

    private static class Beacon {
        private final JSONObject config;
        private final long tick;
        private final int repeatCount;
        private final long expiry;
        private long nextRun;
        private int runs;
        private RequestConstants.BeaconState state = RequestConstants.BeaconState.INITIALISED;

        Beacon(JSONObject config, long now) {
            this.config = config;
            // A missing tick defaults to 0, which makes the beacon complete after its first send.
            tick = config.optLong(BeaconConstants.TICK_TIME, 0);
            // A missing or 0 repeat count means no limit.
            repeatCount = config.optInt(BeaconConstants.RUN_COUNT, 0);
            // A missing or 0 expiry means the beacon never expires.
            expiry = config.optLong(BeaconConstants.EXPIRY, 0);
            // A start time in the past, or a missing one, means the beacon is due now.
            nextRun = Math.max(now, config.optLong(BeaconConstants.START_TIME, 0));
        }

        void check(long now) {
            // Completed and expired beacons do nothing more.
            if (state != RequestConstants.BeaconState.INITIALISED && state != RequestConstants.BeaconState.RUNNING) {
                return;
            }
            // Expiry is checked before sending, so a beacon due at or after its expiry reports the
            // expiry and is not sent.
            if (expiry > 0 && now >= expiry) {
                state = RequestConstants.BeaconState.EXPIRED;
                Logger.getLogger().i("[13.1.3] Beacon expired " + config.optString(BeaconConstants.ID));
                EventRequest expired = new EventRequest(RequestConstants.EventType.BEACON_EXPIRED_EVENT);
                expired.setPayloadEvent(config.optString(BeaconConstants.ID));
                expired.submit();
                return;
            }
            if (now < nextRun) {
                return;
            }
            send(now);
            runs++;
            // The next run counts from this check's time, so late ticks push every later send
            // back. With tick 5000 and repeat_count 3, sends happen near t, t+5000 and t+10000,
            // and the third makes it COMPLETE.
            nextRun = now + tick;
            state = (tick <= 0 || (repeatCount > 0 && runs >= repeatCount))
                    ? RequestConstants.BeaconState.COMPLETE : RequestConstants.BeaconState.RUNNING;
        }

        private void send(long now) {
            BeaconRequest request = new BeaconRequest();
            try {
                // Copied through toString and reparsed, so the added fields do not change the
                // stored config.
                JSONObject extras = new JSONObject(config.toString());
                extras.put(BeaconConstants.CURRENT_ACTIVITY, GreedyGameAgent.getInstance().getActivityName());
                extras.put(RequestConstants.THEME_ID, CampaignManager.getInstance().getActiveTheme());
                // Only session-type beacons carry the send time.
                if (config.optInt(BeaconConstants.TYPE) == BeaconConstants.TYPE_SESSION) {
                    extras.put(BeaconConstants.TIME_STAMP, now);
                }
                request.updateExtras(extras);
            } catch (JSONException e) {
                Logger.getLogger().e("[13.1.4] Beacon extras", e);
            }
            // The request's default URL is replaced only when the config names one.
            if (config.has(BeaconConstants.URL)) {
                request.updateURL(config.optString(BeaconConstants.URL));
            }
            // Headers are used unless the config sets use_header to false.
            request.setUseHeader(config.optBoolean(BeaconConstants.USE_HEADER, true));
            JSONArray params = config.optJSONArray(BeaconConstants.PARAMS);
            if (params != null) {
                request.updateSpecificParams(params);
            }
            Logger.getLogger().i("[13.1.5] Sending beacon " + config.optString(BeaconConstants.ID));
            request.submit();
        }
    }
}
