package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for com.platform.core.ZLog's native loggers: prints "D/tag: message". */
@Implements(com.platform.core.ZLog.class)
public class ShadowZLog {
    private static void print(String level, String tag, String message) {
        System.out.println(level + "/" + tag + ": " + message);
    }

    @Implementation
    protected static void logDebug(String tag, String message) { print("D", tag, message); }

    @Implementation
    protected static void logError(String tag, String message) { print("E", tag, message); }

    @Implementation
    protected static void logInfo(String tag, String message) { print("I", tag, message); }

    @Implementation
    protected static void logVerbose(String tag, String message) { print("V", tag, message); }

    @Implementation
    protected static void logWarning(String tag, String message) { print("W", tag, message); }
}
