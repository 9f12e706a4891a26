/*
 * Logging hooks for the connection classes, tagged with one shared name; every method body is
 * empty, so a call has no effect.
 */
package com.alledex.uclassremoconlogin.connection;

public class AppLog {
    private static final String TAG = "UClassTeacher";

    static void logInfo(String message) {
    }

    static void logWarning(String message) {
    }

    static void logError(String message, Exception exception) {
    }

    static void logDebug(String message) {
    }
}
