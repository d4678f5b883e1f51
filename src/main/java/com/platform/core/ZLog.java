/*
 * Routes log messages at debug, error, info, verbose and warning levels to five native methods,
 * one per level. Each public method forwards its tag and message unchanged to the native method
 * for its level, and several pairs, such as debug and debugMessage, do the same thing. The
 * variants that take a Throwable first join the message and the throwable's stack trace, as
 * rendered by Log.getStackTraceString, into one string.
 */
package com.platform.core;

import android.util.Log;

@SuppressWarnings(value={"SameReturnValue"})
public class ZLog
{
    public static void debug(String tag, String message) {
        logDebug(tag, message);
    }

    public static void error(String tag, String message) {
        logError(tag, message);
    }

    public static void errorWithStackTrace(String tag, String message, Throwable t) {
        // The message and trace are joined by one newline, so the message "Login failed" becomes
        // the first line and the trace lines follow below it.
        logError(tag, String.format("%s\n%s", message, Log.getStackTraceString(t)));
    }

    public static void info(String tag, String message) {
        logInfo(tag, message);
    }

    public static void verbose(String tag, String message) {
        logVerbose(tag, message);
    }

    public static void debugMessage(String tag, String message) {
        logDebug(tag, message);
    }

    public static void debugWithStackTrace(String tag, String message, Throwable t) {
        logDebug(tag, String.format("%s\n%s", message, Log.getStackTraceString(t)));
    }

    public static void errorMessage(String tag, String message) {
        logError(tag, message);
    }

    public static void errorWithException(String tag, String message, Throwable t) {
        logError(tag, String.format("%s\n%s", message, Log.getStackTraceString(t)));
    }

    public static void infoMessage(String tag, String message) {
        logInfo(tag, message);
    }

    public static void verboseMessage(String tag, String message) {
        logVerbose(tag, message);
    }

    public static void warning(String tag, String message) {
        logWarning(tag, message);
    }

    private native static void logDebug(String tag, String message);

    private native static void logError(String tag, String message);

    private native static void logInfo(String tag, String message);

    private native static void logVerbose(String tag, String message);

    private native static void logWarning(String tag, String message);

    public static void warningWithStackTrace(String tag, String message, Throwable t) {
        logWarning(tag, String.format("%s\n%s", message, Log.getStackTraceString(t)));
    }

    public static void warningUntagged(String message) {
        // Sends the message with an empty tag.
        logWarning("", message);
    }

    public static void warningMessage(String tag, String message) {
        logWarning(tag, message);
    }
}
