/*
 * Samples storage, overlay and notification permissions through PermissionHelper, folds them into
 * one state code, and can serialize them as a JSON string. refreshPermissions reads the grants and
 * reports the first missing one in the order write, usage stats, overlay, notification. The
 * constructor runs it once, so the code is already set afterwards. isReady accepts STATE_OK and
 * STATE_NO_NOTIFICATION alike, and updatePermissionJson rebuilds the JSON from the current fields
 * and reports whether it differs from the last stored text.
 */
package app.state;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.alledex.common.PermissionHelper;

import org.json.JSONObject;

/**
 * 권한점검기.
 */
public class PermissionChecker {

    private static final String TAG = PermissionChecker.class.getSimpleName();

    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_OK = 1;
    public static final int STATE_NO_WRITE = 2;
    public static final int STATE_NO_USAGE = 3;
    public static final int STATE_NO_OVERLAY = 4;
    public static final int STATE_NO_NOTIFICATION = 10;

    private Context context = null;

    private boolean writePermission;
    private boolean notificationPermission;
    private boolean usageStatsPermission;
    private boolean overlayPermission;
    private boolean enabled = true;
    private int state;

    private Handler handler = null;

    public PermissionChecker(Context context) {
        this.context = context;
        initialize();
    }

    private String toOnOff(boolean onOff) {
        if (onOff) {
            return "on";
        } else {
            return "off";
        }
    }

    private void initialize() {
        refreshPermissions();

        notifyChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // return STATE
    public int refreshPermissions() {
        writePermission = PermissionHelper.hasStoragePermission(context);
        // Assigned true on every refresh, so refreshPermissions never yields STATE_NO_USAGE.
        usageStatsPermission = true;
        overlayPermission = PermissionHelper.hasOverlayPermission(context);
        notificationPermission = PermissionHelper.hasNotificationPermission(context);

        // Only raises the flag. On newer versions it keeps whatever setScreenCapturePermission
        // last stored, and it never affects the state code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { //안드로이드 4는 따로 권한이 필요없음.
            screenCapturePermission = true;
        }

        // Priority example: storage granted with overlay and notification denied gives
        // STATE_NO_OVERLAY (4), not 10.
        if (!writePermission) {
            state = STATE_NO_WRITE;
        } else if (!usageStatsPermission) {
            state = STATE_NO_USAGE;
        } else if (!overlayPermission) {
            state = STATE_NO_OVERLAY;
        } else if (!notificationPermission) {
            state = STATE_NO_NOTIFICATION;
        } else {
            state = STATE_OK;
        }

        notifyChanged();

        return state;
    }

    public void notifyChanged() {

    }


    /**
     * Field initializers run before the constructor body, so version, lastJson and
     * screenCapturePermission are set before initialize() runs, even though they are declared
     * below it.
     */
    private int version = 1;
    private String lastJson = "";

    public String getLastJson() {
        return lastJson;
    }

    /**
     * Exact matches only: null is treated as empty and returns false, and a longer name such as
     * com.android.settings.extra returns false too.
     */
    public boolean isSystemPackage(String packageName) {
        if (packageName == null) {
            packageName = "";
        }

        if (packageName.equals("android")) {
            return true;
        }
        if (packageName.equals("com.android.settings")) {
            return true;
        }
        if (packageName.equals("com.android.systemui")) {
            return true;
        }

        // 자신의 패키지.
        if (packageName.equals("com.example.viewerapp")) {
            return true;
        }

        return false;
    }

    public boolean hasOverlayPermission() {
        return overlayPermission;
    }

    public boolean hasUsageStatsPermission() {
        return usageStatsPermission;
    }

    public boolean hasWritePermission() {
        return writePermission;
    }

    public boolean isEnabled() {
        return enabled;
    }


    /**
     * A missing notification permission alone still counts as ready; the enabled flag is not
     * consulted.
     */
    public boolean isReady() {
        if ( (state == STATE_OK) ||
                (state == STATE_NO_NOTIFICATION) ) {
            return true;
        }
        return false;
    }

    /**
     * Builds an object with type, version and a permissions object holding on or off for five
     * keys, for example "write":"on". It stores the text and returns true only when it differs
     * from lastJson, so the first successful call returns true and an identical second call
     * returns false.
     */
    public boolean updatePermissionJson() {
        String json = "";

        try {
            JSONObject root = new JSONObject();
            root.put("type", "android_permission");
            root.put("version", version);
            JSONObject current = new JSONObject();
            current.put("write", toOnOff(writePermission));
            current.put("usagestats", toOnOff(usageStatsPermission));
            current.put("overlay", toOnOff(overlayPermission));
            current.put("screencapture", toOnOff(screenCapturePermission));
            current.put("postnotifications", toOnOff(notificationPermission));
            root.put("permissions", current);


            json = root.toString();
        } catch (Exception ex) {
            // On failure json stays empty; compared with the initial empty lastJson, that reports
            // no change.
            ex.printStackTrace();
        }

        if (lastJson.equals(json)) {
            return false;
        }

        this.lastJson = json;
        return true;
    }

    private boolean screenCapturePermission = false;

    public void setScreenCapturePermission(boolean screenCapturePermission) {
        this.screenCapturePermission = screenCapturePermission;
    }
}
