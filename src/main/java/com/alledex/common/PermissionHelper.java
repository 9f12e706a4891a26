/*
 * Reports whether overlay, notification, usage-stats and legacy storage access are currently
 * granted on the running device, without requesting anything. Each static method first branches on
 * Build.VERSION.SDK_INT, since each API or permission exists only from a certain level. Where the
 * level has nothing to grant, the method reports true. The overlay check adds fallbacks for API
 * 23–26 when Settings.canDrawOverlays reports false.
 */
package com.alledex.common;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * Helper class for checking Android runtime permission states.
 *
 * Provides static methods to query four categories of permissions:
 * - Overlay (draw over other apps)
 * - Notification
 * - Usage stats (for app/activity monitoring)
 * - Storage (legacy read/write external storage)
 *
 * Each check handles version differences across Android API levels
 * and device quirks (e.g., specific device models that behave
 * differently from stock Android).
 */
public class PermissionHelper {

    private static final String TAG = "PermissionHelper";

    /**
     * Checks whether the app has permission to draw over other apps
     * (SYSTEM_ALERT_WINDOW permission).
     *
     * Implementation varies by Android version:
     * - API < 23:  Always returns true (not a runtime permission).
     * - API > 26: Uses Settings.canDrawOverlays() exclusively.
     * - API 23-26: Uses Settings.canDrawOverlays() first.
     *   If false and DeviceUtil.useAppOpsCheck() is true,
     *   asks the AppOps system service (unsafeCheckOp() on API 29+,
     *   checkOp() otherwise).
     *   Otherwise tries to add and remove a zero-size overlay view.
     *
     * @param context Android Context.
     * @return true if the app currently has the overlay permission.
     */
    public static boolean hasOverlayPermission(Context context) {
        // Below API 23 the overlay permission is granted at install time, so there is nothing to
        // check.
        if (Build.VERSION.SDK_INT < 23) { // below api 23
            return true;
        } else if (Build.VERSION.SDK_INT > 26) { // api 27 or higher
            return Settings.canDrawOverlays(context);
        }
        else {
            // On API 23–26 a false from canDrawOverlays is not taken as final, and one of two
            // fallbacks runs.
            boolean isGranted = Settings.canDrawOverlays(context);
            if (isGranted) {
                return true;
            } else {
                // Some devices are checked through AppOps instead.
                if (DeviceUtil.useAppOpsCheck()) {
                    // context.APP_OPS_SERVICE is the static Context constant, reached through the
                    // instance.
                    AppOpsManager appsOpsMgr = (AppOpsManager) context.getSystemService(context.APP_OPS_SERVICE);
                    if (appsOpsMgr != null) {
                        try {
                            if (Build.VERSION.SDK_INT >= 29) {
                                // Outside a binder call, Binder.getCallingUid returns this
                                // process's own uid.
                                return appsOpsMgr.unsafeCheckOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                                        Binder.getCallingUid(), context.getPackageName()) == android.content.pm.PackageManager.PERMISSION_GRANTED;
                            } else {
                                return appsOpsMgr.checkOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                                        Binder.getCallingUid(), context.getPackageName()) == android.content.pm.PackageManager.PERMISSION_GRANTED;
                            }
                        } catch (Exception e) {
                            // A SecurityException or any other failure from the AppOps query
                            // counts as not granted.
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
                else{
                    try {
                        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        if (manager == null) return false;

                        // Adding a real overlay window succeeds only when the system allows it, so
                        // success is taken as proof of the permission.
                        View buffView = new View(context);
                        int LAYOUT_FLAG;
                        // Within this branch only API 26 gets TYPE_APPLICATION_OVERLAY; API 23–25
                        // use TYPE_SYSTEM_ALERT.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        } else {
                            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                        }
                        // A 0x0, non-focusable, non-touchable, transparent window keeps the probe
                        // invisible and out of the input path.
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
                                LAYOUT_FLAG,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                PixelFormat.TRANSPARENT);
                        buffView.setLayoutParams(params);
                        manager.addView(buffView, params);
                        // Removed at once so the probe leaves no window behind; an exception from
                        // either call returns false.
                        manager.removeView(buffView);
                        return true;

                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Checks whether the app has permission to post notifications.
     *
     * On Android 13+ (API 33+), posting notifications requires
     * the POST_NOTIFICATIONS runtime permission.
     * On older versions, notifications are always allowed.
     *
     * @param context Android Context.
     * @return true if notification permission is granted.
     */
    public static boolean hasNotificationPermission(Context context) {
        // Short-circuits: below API 33 checkSelfPermission is never called and the result is true.
        return Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Checks whether the app has permission to access usage stats
     * (android.permission.PACKAGE_USAGE_STATS).
     *
     * Returns true on API < 21 and on device model "T108".
     * Uses AppOpsManager.unsafeCheckOpNoThrow() on API >= 29 and
     * checkOpNoThrow() below.
     *
     * @param context Android Context.
     * @return true if usage stats access is granted.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return true;
        }

        // Device model "T108" is treated as always granted, before any AppOps query.
        if (Build.MODEL.toString().equals("T108")) {
            return true;
        }

        // unsafeCheckOpNoThrow exists from API 29 (Q), and checkOpNoThrow is used below that. Both
        // return a mode instead of throwing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppOpsManager appsOpsMgr = (AppOpsManager) context.getSystemService(context.APP_OPS_SERVICE);
            int mode = appsOpsMgr.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            // Only MODE_ALLOWED counts; MODE_DEFAULT, which defers to the permission grant, is
            // reported as false here.
            return (mode == AppOpsManager.MODE_ALLOWED);
        }
        else {
            AppOpsManager appsOpsMgr = (AppOpsManager) context.getSystemService(context.APP_OPS_SERVICE);
            int mode = appsOpsMgr.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            return (mode == AppOpsManager.MODE_ALLOWED);
        }
    }


    /**
     * Checks whether the app has permission to read/write external storage.
     *
     * Implementation varies by Android version:
     * - API 33+:  Always returns true.
     * - API 30-32: Only checks READ_EXTERNAL_STORAGE.
     * - API 23-29: Checks both READ_EXTERNAL_STORAGE and
     *   WRITE_EXTERNAL_STORAGE.
     * - API < 23: Always returns true.
     *
     * @param context Android Context.
     * @return true if the storage permissions are granted.
     */
    public static boolean hasStoragePermission(Context context) {
        // From API 33, READ_EXTERNAL_STORAGE is replaced by granular media permissions, so nothing
        // is checked and true is returned.
        if (Build.VERSION.SDK_INT >= 33) {
            return true;

        } else if (Build.VERSION.SDK_INT > 29) {
            // On API 30–32, WRITE_EXTERNAL_STORAGE no longer grants write access under scoped
            // storage, so only read is checked.
            int read = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (read != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            // On API 23–29 both runtime permissions must be granted; if either is denied, the
            // result is false.
            int read = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            int write = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if ((read != PackageManager.PERMISSION_GRANTED) ||
                    (write != PackageManager.PERMISSION_GRANTED))
                return false;
        }

        // Reached below API 23, where storage permissions are granted at install, and after the
        // checks above pass.
        return true;

    }

}
