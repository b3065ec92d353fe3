/*
 * Handles command broadcasts that remotely control logging, the stored API base and the debug
 * campaign flag, and answers each accepted command with an ack broadcast. processAction accepts a
 * command when it is discovery or when the intent's to extra names this app's package, applies it,
 * and sends the reply to the sender's package under a fixed action string. Logging state lives in
 * two places that processAction keeps in step: preferences in SharedPrefHelper and the live
 * Logger. getInstance sets up the singleton along with its static helper and logger references, so
 * it must run before processAction.
 */
package com.greedygame.android.receivers;

import android.content.Intent;
import android.text.TextUtils;

import com.greedygame.android.agent.GreedyGameAgent;
import com.greedygame.android.constants.PreferenceConstants;
import com.greedygame.android.constants.RequestConstants;
import com.greedygame.android.constants.SDKConstants;
import com.greedygame.android.helper.SharedPrefHelper;
import com.greedygame.android.logger.Logger;
import com.greedygame.android.utilities.FileUtils;

public class BroadcastCommandManager {
    /**
     * These static fields are filled by getInstance and the constructor, so they stay null until
     * getInstance has run once.
     */
    private static Logger logger;
    private static SharedPrefHelper mPrefHelper;
    private static BroadcastCommandManager mCommandManager;

    private BroadcastCommandManager() {
        logger = Logger.getLogger();
    }

    public static BroadcastCommandManager getInstance() {
        if (mCommandManager == null) {
            mPrefHelper = SharedPrefHelper.getSharedPrefHelper();
            mCommandManager = new BroadcastCommandManager();
        }
        return mCommandManager;
    }


    /**
     * Only stores the path in preferences; nothing in this class applies it to live requests.
     */
    private void setApiPath(String apiPath) {
        mPrefHelper.add(PreferenceConstants.API_PATH, apiPath);
    }

    private String getApiPath() {
        // Falls back to RequestConstants.getApiBase when no path has been stored.
        return mPrefHelper.getPrefs(PreferenceConstants.API_PATH, RequestConstants.getApiBase());
    }

    public void processAction(Intent intent) {
        String command = intent.getStringExtra("cmd");
        // Every receiving app answers discovery, but all other commands are answered only by the
        // app whose package name matches to, compared ignoring case.
        if (command.equalsIgnoreCase("discovery")
                || (SDKConstants.getInstance().getPackageName().equalsIgnoreCase(intent.getStringExtra("to")))) {


            // The reply copies the request id and the original command and swaps from and to, so
            // the sender can match the ack to its request.
            Intent i = new Intent();
            i.putExtra("cmd", "ack");
            i.putExtra("from", SDKConstants.getInstance().getPackageName());
            i.putExtra("to", intent.getStringExtra("from"));
            i.putExtra("requestcmd", intent.getStringExtra("cmd"));
            i.putExtra("sdkv", "8.1");
            i.putExtra("id", intent.getStringExtra("id"));
            logger.i("Before switch");
            // Unlike the checks above, the switch is case-sensitive, so "Discovery" passes the
            // filter but lands in default; it still gets an ack, just with no success or value
            // extra.
            switch (command) {
                case "log":
                    String val = intent.getStringExtra("value");
                    boolean isSuccess;
                    // Values other than on and off change nothing and add no success extra.
                    if (val.equalsIgnoreCase("off")) {
                        // The debug logging flag is stored and applied separately from file
                        // logging, which stopLogging handles.
                        mPrefHelper.add(PreferenceConstants.IS_DEBUG_LOGGING, false);
                        logger.setDebugLog(false);
                        isSuccess = stopLogging();
                        i.putExtra("success", isSuccess);

                        logger.i("[10.0.1] GG logger log turned OFF");

                    } else if (val.equalsIgnoreCase("on")) {
                        mPrefHelper.add(PreferenceConstants.IS_DEBUG_LOGGING, true);
                        logger.setDebugLog(true);
                        String path = intent.getStringExtra("path");
                        String filename = intent.getStringExtra("filename");
                        // The path is applied first because setLogFilePath also generates a fresh
                        // file name; a given filename then overrides that generated one.
                        if (!TextUtils.isEmpty(path))
                            setLogFilePath(path);

                        if (!TextUtils.isEmpty(filename))
                            refreshLogFile(filename);

                        // success is false when file logging was already enabled, even though
                        // debug logging has just been switched on.
                        isSuccess = startLogging();
                        i.putExtra("success", isSuccess);
                        logger.i("[10.0.1] Internal logger log turned ON");

                    }

                    break;

                case "set_api_base":
                    String apiPath = intent.getStringExtra("value");
                    setApiPath(apiPath);
                    i.putExtra("success", true);
                    logger.i("[10.0.1] API base changed");
                    break;

                case "get_api_base":
                    i.putExtra("value", getApiPath());
                    logger.i("[10.0.1] API base sent ");
                    break;

                case "get_sdkv":
                    i.putExtra("value", "8.1");
                    logger.i("[10.0.1] SDK version sent");
                    break;
                case "app_status":
                    // logstatus reports file logging as stored in preferences, while debug_status
                    // reports the agent's in-memory flag.
                    i.putExtra("logstatus", mPrefHelper.getPrefs(PreferenceConstants.LOG_ENABLED, false));
                    i.putExtra("debug_status", GreedyGameAgent.getInstance().isDebugCampaign);
                    logger.i("[10.0.1] App status reported");
                    break;
                case "discovery":
                    logger.i("[10.0.1] Discovery response sent");
                    break;
                case "set_debug":
                    String debugStatus = intent.getStringExtra("value");
                    // Any value other than on, ignoring case, turns debug off; the flag lives only
                    // on the agent instance and is not written to preferences.
                    GreedyGameAgent.getInstance().isDebugCampaign = debugStatus.equalsIgnoreCase("on");
                    i.putExtra("success", true);

                    logger.i("[10.0.1] Setting debug status : " + GreedyGameAgent.getInstance().isDebugCampaign);
                    break;
                case "get_debug":
                    i.putExtra("value", GreedyGameAgent.getInstance().isDebugCampaign);
                    logger.i("[10.0.1] Debug status reported");
                    break;
                default:
                    logger.i("switch default");
                    break;

            }

            // Restricting the reply to the sender's package keeps the ack from reaching other
            // apps.
            i.setPackage(intent.getStringExtra("from"));
            i.setAction("com.greedygame.broadcast");
            GreedyGameAgent.getAppContext().sendBroadcast(i);
            logger.i("[10.0.2] Sending acknowledgement broadcast for " + i.getStringExtra("requestcmd"));
        } else {
            logger.i("Command Not equal returning " + SDKConstants.getInstance().getPackageName() + " and " + intent.getStringExtra("to"));
        }

    }

    /**
     * Returns true only when file logging was enabled and closing the file succeeded; when logging
     * is already off it changes nothing and returns false.
     */
    private boolean stopLogging() {
        boolean isStopped = false;
        if (mPrefHelper.getPrefs(PreferenceConstants.LOG_ENABLED, false)) {
            logger.i("[10.1.1] Stopping logfile");
            mPrefHelper.add(PreferenceConstants.LOG_ENABLED, false);
            logger.setFileWriteStatus(false);
            isStopped = logger.closeLogFile();
        }
        return isStopped;
    }


    /**
     * Stores and applies the new directory, then stores and switches to a newly generated file
     * name there.
     */
    private void setLogFilePath(String path) {
        logger.i("[10.2.1] File path changed " + path);
        mPrefHelper.add(PreferenceConstants.LOG_PATH, path);
        logger.setFilePath(path);
        String filename = FileUtils.getNewLogFile();
        mPrefHelper.add(PreferenceConstants.LOG_FILE_NAME, filename);
        logger.refreshLogFile(filename);
    }


    private void refreshLogFile(String filename) {
        // processAction only calls this with a non-empty name; the empty case falls back to a
        // generated name, the same way setLogFilePath does.
        if (TextUtils.isEmpty(filename)) {
            String defaultFileName = FileUtils.getNewLogFile();
            mPrefHelper.add(PreferenceConstants.LOG_FILE_NAME, defaultFileName);
            logger.refreshLogFile(defaultFileName);
        } else {
            mPrefHelper.add(PreferenceConstants.LOG_FILE_NAME, filename);
            logger.refreshLogFile(filename);
        }
    }


    private boolean startLogging() {
        boolean isSuccess = false;
        // The LOG_ENABLED guard makes repeated on commands idempotent: only the first one starts
        // the file and returns true.
        if (!mPrefHelper.getPrefs(PreferenceConstants.LOG_ENABLED, false)) {
            mPrefHelper.add(PreferenceConstants.LOG_ENABLED, true);
            logger.setFileWriteStatus(true);
            logger.startLogging();
            isSuccess = true;
            logger.i("[10.3.1] Starting logfile");
        }
        return isSuccess;
    }
}
