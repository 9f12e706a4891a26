/*
 * Recognises launch intents by comparing their data string exactly with one of two fixed keys, so
 * callers can choose between opening the file list and opening the settings screen.
 */
package com.alledex.uclassremoconlogin;

import android.content.Intent;

public class IntentRouter {
    private static final String TAG = "IntentRouter";
    public  static int ACTION_NONE = 0;
    public  static int ACTION_FILE_LIST = 1;
    public  static int ACTION_SETTINGS = 2;
    public final static String FILE_LIST_ACTION_KEY = "call_file_list_activity";
    public final static String SETTINGS_ACTION_KEY = "call_settings_activity";

    /**
     * Returns false for a null intent or one whose data is null or empty. The match is
     * case-sensitive and must cover the whole string, so "call_file_list_activity?x" does not
     * match.
     */
    public boolean isFileListIntent(Intent intent) {
        if (intent == null) return false;
        String dataString = intent.getDataString();
        if (dataString == null || dataString.equals("")) return false;
        return dataString.equals(FILE_LIST_ACTION_KEY);
    }

    public boolean isSettingsIntent(Intent intent) {
        if (intent == null) return false;
        String dataString = intent.getDataString();
        if (dataString == null || dataString.equals("")) return false;
        return dataString.equals(SETTINGS_ACTION_KEY);
    }

}
