/*
 * Chooses which Knox license manager activates a license key, based on the Knox API level the
 * device reports. It also decides once, when the class loads, whether the device counts as a
 * legacy Samsung device. activateLicense2 goes through isKnox24OrNewer, which reads getApiLevel
 * again on every call. legacySamsungDevice is set only by the static initializer.
 */
package app.util;

import android.content.Context;
import android.os.Build;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

public class KnoxLicenseHelper {
    private static boolean legacySamsungDevice = false;
    private static final int MIN_KNOX_API_LEVEL = 24;
    private static final String TAG = "b";

    public static void activateLicense2(Context context, String licenseKey) {
        if (isKnox24OrNewer()) {
            KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(licenseKey);
        } else {
            EnterpriseLicenseManager.getInstance(context).activateLicense(licenseKey);
        }
    }

    public static boolean isLegacySamsungDevice() {
        return legacySamsungDevice;
    }

    public static int getApiLevel() {
        return EnterpriseDeviceManager.getAPILevel();
    }

    public static boolean isKnox24OrNewer() {
        // Level 24 and above takes the KnoxEnterpriseLicenseManager path in activateLicense2, and
        // anything lower takes EnterpriseLicenseManager; for example, 23 goes the older way.
        return getApiLevel() >= 24;
    }

    static {
        try {
            Runtime.getRuntime().exec("su");
            legacySamsungDevice = false;
        } catch (Exception ignored) {
            // Reached only when starting su throws. The result is true only for brand samsung, in
            // any case, on SDK 19 or lower: SDK 19 gives true, 21 gives false.
            legacySamsungDevice = Build.BRAND.compareToIgnoreCase("samsung") == 0 && Build.VERSION.SDK_INT <= 19;
        }
    }
}
