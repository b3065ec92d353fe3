/*
 * Holds the SDK's process-wide state in one lazily made instance. init checks for the
 * greedy_game_profile string resource, stores the game id, application context, activity name and
 * units, and records the screen metrics. It then applies the stored settings, registers a command
 * receiver once and sends the init request. When the request succeeds, AdDownloader fetches the
 * float and native units, and the active theme is set before the game's listener is told it is
 * done. getNativeUnitPath, onStart and onStop need init to have set the application context;
 * before that they throw AgentInitNotCalledException.
 */
package com.greedygame.android.agent;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.util.DisplayMetrics;

import com.greedygame.android.constants.LoggerConstants;
import com.greedygame.android.constants.PreferenceConstants;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.exceptions.AgentInitNotCalledException;
import com.greedygame.android.exceptions.GameIDNotFoundException;
import com.greedygame.android.exceptions.UnitIDNotFoundException;
import com.greedygame.android.helper.CampaignManager;
import com.greedygame.android.helper.ReportEventHelper;
import com.greedygame.android.helper.SharedPrefHelper;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.network.AdDownloader;
import com.greedygame.android.network.requests.InitRequest;
import com.greedygame.android.receivers.CommandReceiver;
import com.greedygame.android.utilities.DisplayUtils;
import com.greedygame.android.utilities.FileUtils;
import com.greedygame.android.utilities.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * The SDK's entry for the game: init fetches the campaign and its units, then the game asks for
 * the units' local paths and reports its session.
 */
public class GreedyGameAgent {

    /**
     * How native units are named to the delivery API: by their path in the theme, or by their id.
     */
    public enum FetchType {
        DOWNLOAD_BY_PATH,
        DOWNLOAD_BY_ID
    }

    private static GreedyGameAgent mInstance;
    /**
     * Null until init runs; checkInit, SharedPrefHelper and SDKConstants all read it through
     * getAppContext.
     */
    private static Context mAppContext;

    public boolean isDebugCampaign = false;
    public String gameEngine = null;

    private String mGameID;
    private String mActivityName;
    private String mRandomId;
    private ArrayList<String> mUnits = new ArrayList<String>();
    private CommandReceiver mCommandReceiver;

    /**
     * The instance is created on first use; synchronized so two threads cannot each create one.
     */
    public static synchronized GreedyGameAgent getInstance() {
        if (mInstance == null) {
            mInstance = new GreedyGameAgent();
        }
        return mInstance;
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    /**
     * Starts the SDK for the game's activity: sends the init request and, once it is answered,
     * downloads the native and float units, telling the listener the progress and the end.
     *
     * @throws GameIDNotFoundException when the string resource greedy_game_profile is missing
     */
    public void init(Activity activity, ArrayList<String> units, ArrayList<String> floatUnits,
                     final FetchType fetchType, final AdDownloader.DownloadListenerInterface listener) {
        // getIdentifier returns 0 when the resource does not exist, so that case is checked before
        // getString, which would fail on id 0.
        int profileId = activity.getResources().getIdentifier("greedy_game_profile", "string", activity.getPackageName());
        if (profileId == 0 || StringUtils.isNullOrEmpty(activity.getString(profileId))) {
            throw new GameIDNotFoundException();
        }
        mGameID = activity.getString(profileId);
        // Must be set before applySettings, because SharedPrefHelper opens the preferences through
        // getAppContext.
        mAppContext = activity.getApplicationContext();
        mActivityName = activity.getClass().getName();
        // Copied, so later changes to the caller's list do not change which units
        // getNativeUnitPath accepts.
        mUnits = new ArrayList<String>(units);
        final ArrayList<String> floatUnitList = new ArrayList<String>(floatUnits);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Static fields in DisplayUtils, so other SDK code reads the screen size without an
        // activity.
        DisplayUtils.screenDensity = metrics.density;
        DisplayUtils.screenWidth = metrics.widthPixels;
        DisplayUtils.screenHeight = metrics.heightPixels;

        // Runs before the request is built, so an API base stored in the preferences is in place
        // for it.
        applySettings();
        // The receiver is registered only once, even when init is called again on the same
        // instance.
        if (mCommandReceiver == null) {
            mCommandReceiver = new CommandReceiver();
            mAppContext.registerReceiver(mCommandReceiver, new IntentFilter(CommandReceiver.ACTION));
        }

        new InitRequest(new InitListener() {
            @Override
            public void onSuccess() {
                AdDownloader.DownloadListenerInterface downloadListener = new AdDownloader.DownloadListenerInterface() {
                    @Override
                    public void onProgress(float progress) {
                        listener.onProgress(progress);
                    }

                    @Override
                    public void onError() {
                        listener.onError();
                    }

                    @Override
                    public void onDone() {
                        // The theme is set before the game's onDone runs, so calls the game makes
                        // from there see it.
                        CampaignManager.getInstance().setActiveTheme();
                        listener.onDone();
                    }
                };
                // With no units at all, nothing is downloaded, but the theme is still set and the
                // game is still told it is done.
                if (mUnits.isEmpty() && floatUnitList.isEmpty()) {
                    downloadListener.onDone();
                    return;
                }
                try {
                    new AdDownloader(floatUnitList, mUnits, fetchType, downloadListener).execute();
                } catch (UnsupportedEncodingException e) {
                    // An encoding failure while building or starting the downloader is reported to
                    // the game as onError.
                    Logger.getLogger().e("[1.1.1] Could not start the downloads", e);
                    listener.onError();
                }
            }

            @Override
            public void onError() {
                listener.onError();
            }
        }).submit();
    }

    /**
     * Takes in the settings the debug commands stored: the API base and the logging.
     */
    private void applySettings() {
        SharedPrefHelper prefs = SharedPrefHelper.getSharedPrefHelper();
        String apiBase = prefs.getPrefs(PreferenceConstants.API_PATH, null);
        if (!StringUtils.isNullOrEmpty(apiBase)) {
            // The default base is replaced only when a non-empty value was stored.
            RequestConstants.setApiBase(apiBase);
        }

        Logger logger = Logger.getLogger();
        logger.setDebugLog(prefs.getPrefs(PreferenceConstants.IS_DEBUG_LOGGING, false));
        logger.setFilePath(prefs.getPrefs(PreferenceConstants.LOG_PATH, LoggerConstants.DEFAULT_LOG_PATH));
        logger.setLogFileName(prefs.getPrefs(PreferenceConstants.LOG_FILE_NAME, FileUtils.getNewLogFile()));
        // Logs go to a file only when LOG_ENABLED is true; the path and file name are set either
        // way.
        if (prefs.getPrefs(PreferenceConstants.LOG_ENABLED, false)) {
            logger.setFileWriteStatus(true);
            logger.startLogging();
        }
    }

    /**
     * This only checks that init has started; a failed init request still passes.
     */
    private void checkInit() {
        if (mAppContext == null) {
            throw new AgentInitNotCalledException();
        }
    }

    /**
     * @return the local path of a native unit named in init, where its file is downloaded
     */
    public String getNativeUnitPath(String unitId) {
        checkInit();
        // A unit not named in the last init throws UnitIDNotFoundException, even when a file
        // exists for it.
        if (!mUnits.contains(unitId)) {
            throw new UnitIDNotFoundException();
        }
        return CampaignManager.getInstance().getUnitLocalPath(unitId);
    }

    /** The game's session starts. */
    public void onStart() {
        checkInit();
        ReportEventHelper.getInstance().start(mActivityName);
    }

    /** The game's session stops. */
    public void onStop() {
        checkInit();
        ReportEventHelper.getInstance().stop(mActivityName);
    }

    public String getGameID() {
        return mGameID;
    }

    public String getActivityName() {
        return mActivityName;
    }

    public void setRandomId(String randomId) {
        mRandomId = randomId;
    }

    public String getRandomId() {
        return mRandomId;
    }
}
