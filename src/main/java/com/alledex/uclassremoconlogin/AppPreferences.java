/*
 * Stores and reads the app's settings as typed key-value pairs in one private SharedPreferences
 * file named "UClassRemoconLogin". Each public getter passes a fixed key and a default to a
 * private reader, and each setter passes the same key to a private writer, so a getter and its
 * setter are linked only by that key string. The readers and writers reopen the preferences from
 * the given Context on every call and keep no state of their own.
 */
package com.alledex.uclassremoconlogin;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    /**
     * Returns an empty string until setLastRsIpAddress has stored a value, and the address is kept
     * as plain text.
     */
    public static String getLastRsIpAddress(Context context) {
        return getStringPref(context, "LastRsIpAddress", "");
    }
    /**
     * The port is stored as a string, so callers must convert it themselves, and the default is an
     * empty string rather than a number.
     */
    public static String getLastRsPort(Context context) {
        return getStringPref(context, "LastRsPort", "");
    }
    /**
     * Defaults to "Log.txt". setLogFile writes the same "LogFile" key, so after a MediaStore crash
     * write this returns the stored file name instead.
     */
    public static String getLogFileName(Context context) { return  getStringPref(context,"LogFile","Log.txt");  }
    public static String getLogTodayFile(Context context) { return  getStringPref(context,"LogTodayFile","");  }
    /**
     * Returns false until setScreenInverse has stored a value.
     */
    public static boolean isScreenInverse(Context context) {  return getBooleanPref(context, "ScreenInverse", false); }
    /**
     * Defaults to 0. Reading a key that was saved with a different type throws ClassCastException,
     * as SharedPreferences getters do, so each key must always be written with the same type.
     */
    public static int  getShortcutSettingsCaptureMethod(Context context) { return getIntPref(context, "ShortcutSettingsCaptureMethod", 0); }
    public static String getTeacherId(Context context) {
        return getStringPref(context, "TeacherId", "");
    }
    public static String getTodayDate(Context context) {
        return getStringPref(context, "TodayDate", "");
    }
    /**
     * Unlike the other flag, this one defaults to true, so it reads as true until
     * setUserClickStart(false) is stored.
     */
    public static boolean isUserClickStart(Context context) {  return getBooleanPref(context, "UserClickStart", true);     }


    private static boolean getBooleanPref(Context context, String name, boolean defVal) {
        SharedPreferences sp = context.getSharedPreferences("UClassRemoconLogin", Context.MODE_PRIVATE);
        return sp.getBoolean(name, defVal);
    }
    private static int getIntPref(Context context, String name, int defVal) {
        SharedPreferences sp = context.getSharedPreferences("UClassRemoconLogin", Context.MODE_PRIVATE);
        return sp.getInt(name, defVal);
    }
    private static long getLongPref(Context context, String name, long defVal) {
        SharedPreferences sp = context.getSharedPreferences("UClassRemoconLogin", Context.MODE_PRIVATE);
        return sp.getLong(name, defVal);
    }
    /**
     * A missing key returns defVal. Writing a null value through putStringPref removes the key in
     * SharedPreferences, so that key also reads back as defVal.
     */
    private static  String getStringPref(Context context, String name, String defVal) {
        SharedPreferences sp = context.getSharedPreferences("UClassRemoconLogin", Context.MODE_PRIVATE);
        return sp.getString(name, defVal);
    }

    public static void setLastRsIpAddress(Context context, String  value) {
         putStringPref(context, "LastRsIpAddress", value);
    }
    public static void setLastRsPort(Context context, String  value) {
        putStringPref(context, "LastRsPort", value);
    }
    public static void setLogFile(Context context, String  value) {
        putStringPref(context, "LogFile", value);
    }
    public static void setLogTodayFile(Context context, String  value) {
        putStringPref(context, "LogTodayFile", value);
    }
    public static void setScreenInverse(Context context, boolean value) {
         putBooleanPref(context, "ScreenInverse", value);
    }
    public static void setShortcutSettingsCaptureMethod(Context context, int value) {
         putIntPref(context, "ShortcutSettingsCaptureMethod", value);
    }
    public static void setTeacherId(Context context, String value) {
        putStringPref(context, "TeacherId", value);
    }
    public static void setTodayDate(Context context, String  value) {
        putStringPref(context, "TodayDate", value);
    }
    public static void setUserClickStart(Context context, boolean value) {
          putBooleanPref(context, "UserClickStart", value);
    }

    /**
     * Every writer uses commit(), which blocks until the change is on disk and returns a success
     * flag that is discarded here. CrashLogger relies on the write being finished, because it
     * stores the log name just before it calls System.exit.
     */
    private static void putBooleanPref(Context context, String name, boolean value) {
        SharedPreferences sp = context.getSharedPreferences("UClassRemoconLogin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }
    private static void putIntPref(Context context, String name, int value) {
        SharedPreferences sp = context.getSharedPreferences("UClassRemoconLogin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(name, value);
        editor.commit();
    }
    private static void putLongPref(Context context, String name, long value) {
        SharedPreferences sp = context.getSharedPreferences("UClassRemoconLogin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(name, value);
        editor.commit();
    }
    private static void putStringPref(Context context, String name, String value) {
        SharedPreferences sp = context.getSharedPreferences("UClassRemoconLogin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(name, value);
        editor.commit();
    }
}
