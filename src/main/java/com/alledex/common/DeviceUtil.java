/*
 * Answers platform questions from Build values alone: two API-level tests that choose a code path,
 * and a one-line description of the device.
 */
package com.alledex.common;

import android.os.Build;

/**
 * Device and platform rules used by the overlay permission checks and the screen drawing.
 */
public class DeviceUtil {

    /**
     * On Android 8.0 (API 26) Settings.canDrawOverlays() can still report false right after the
     * permission was granted, so the overlay permission is read from AppOps there.
     */
    public static boolean useAppOpsCheck() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O;
    }

    /**
     * From API 21 the screen is captured through MediaProjection, whose frames are already
     * upright, and resizing is done in native code.
     */
    public static boolean useNativeRendering() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static String getDeviceInfo() {
        // The three fields are joined with single spaces and no escaping, giving the shape
        // "Manufacturer:A Product:B Release:C".
        return "Manufacturer:" + Build.MANUFACTURER + " Product:" + Build.PRODUCT + " Release:" + Build.VERSION.RELEASE;
    }
}
