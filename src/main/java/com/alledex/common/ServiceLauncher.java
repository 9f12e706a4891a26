/*
 * Wraps three Android calls whose API changed with platform level, using the newer call when the
 * running SDK has it and the older one otherwise.
 */
package com.alledex.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class ServiceLauncher {

    /**
     * Starts the service as a foreground service on API 26+, where background starts are
     * not allowed.
     */
    public static void startService(Context context, Intent intent) {
        // From API 26 a service started this way must call startForeground soon after, or the
        // system stops it.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Real size of the default display in pixels, including system decorations.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getRealSize exists from API 17; the older getSize leaves out the area taken by system
        // decorations such as the navigation bar.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        return size;
    }

    public static int getColor(Context context, int resId) {
        // Context.getColor, added in API 23, resolves against the context's theme; below that the
        // Resources call is used.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColor(resId);
        }
        return context.getResources().getColor(resId);
    }
}
