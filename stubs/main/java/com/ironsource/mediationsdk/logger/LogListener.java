package com.ironsource.mediationsdk.logger;

/** Stand-in for IronSource's log listener: receives the SDK's log lines. */
public interface LogListener {
    void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel);
}
