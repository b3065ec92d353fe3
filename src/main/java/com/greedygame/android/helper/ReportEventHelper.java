/*
 * Turns session start/stop and float-ad events into EventRequest submissions, logging each one
 * first; a lazily created single instance holds the logger.
 */
package com.greedygame.android.helper;

import android.text.TextUtils;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.requests.EventRequest;

public class ReportEventHelper {
    private static ReportEventHelper mInstance = null;
    private Logger logger;

    private ReportEventHelper() {

        logger = Logger.getLogger();

    }

    public static ReportEventHelper getInstance() {
        if (mInstance == null) {
            mInstance = new ReportEventHelper();
        }
        return mInstance;
    }

    /**
     * A null activity name becomes empty; start and stop never attach a unit ID.
     */
    public void start(String activityName) {
        recordEvent(RequestConstants.EventType.GGSTART, activityName == null?"":activityName, null);
        logger.i("[17.1] DeathStarDB event : ggstart");
    }

    public void stop(String activityName) {
        recordEvent(RequestConstants.EventType.GGSTOP, activityName == null?"":activityName, null);
        logger.i("[17.2] DeathStarDB event : ggstop");
    }

    public void reportFloatAdEvents(RequestConstants.EventType event, String unitId) {
        logger.i("[17.5] ReportEvent  : floatAdEvent : " + event);
        // The activity name is read from the agent singleton at the moment of reporting.
        recordEvent(event, GreedyGameAgent.getInstance().getActivityName(), unitId);
    }


    /**
     * activityName appears only in the log line. The request carries the event type and, when
     * unitId is non-empty, the unit ID, and it is submitted once per call.
     */
    private void recordEvent(RequestConstants.EventType event, String activityName, String unitId) {

        logger.i("[6.2] Recording event=" + event + ", name=" + activityName + " " + unitId);
        EventRequest eventRequest = new EventRequest(event);
        if(!TextUtils.isEmpty(unitId))
            eventRequest.setUnitID(unitId);
        eventRequest.submit();
    }


}
