package com.ironsource.mediationsdk.logger;

/** Stand-in for IronSource's logger: the tags its log lines carry. */
public class IronSourceLogger {
    /**
     * Fewer tags than IronSource's own enum.
     */
    public enum IronSourceTag {
        API,
        INTERNAL
    }
}
