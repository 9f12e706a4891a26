// Stand-in for the Samsung Knox SDK's EnterpriseDeviceManager: only what this app calls; no Knox here.
package com.samsung.android.knox;

public class EnterpriseDeviceManager {
    private EnterpriseDeviceManager() {
    }

    public static int getAPILevel() {
        // Always 0 here, whereas the Knox SDK reports the device's Knox API level.
        return 0;
    }
}
