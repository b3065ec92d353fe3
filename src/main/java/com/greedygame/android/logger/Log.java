package com.greedygame.android.logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One line for the {@link Logger} queue: its type, its text and when it was made.
 */
public class Log {
    final LogType logType;
    final String msg;
    private final long time = System.currentTimeMillis();

    public Log(String msg) {
        this(LogType.INFO, msg);
    }

    public Log(LogType logType, String msg) {
        this.logType = logType;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time)) + " " + logType + " " + msg;
    }
}
