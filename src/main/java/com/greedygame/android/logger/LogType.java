/*
 * Severity tag that Log prints between a line's timestamp and its text.
 */
package com.greedygame.android.logger;

public enum LogType {
    ERROR,
    INFO,
    DEBUG
}
