// Stand-in for the Samsung Knox SDK's KnoxEnterpriseLicenseManager: activation always refuses (invalid license).
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {
    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    /**
     * Ignores the key and always broadcasts a failed activation, unlike the Knox SDK, which checks
     * the key.
     */
    public void activateLicense(String key) {
        Intent intent = new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", 800);
        intent.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "fail");
        intent.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 201);
        context.sendBroadcast(intent);
    }
}
