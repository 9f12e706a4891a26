// Stand-in for the Samsung Knox SDK's (old) EnterpriseLicenseManager: activation always refuses (invalid license).
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {
    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    /**
     * Ignores the key and always broadcasts a failure, unlike the Knox SDK, which checks the key.
     */
    public void activateLicense(String key) {
        Intent intent = new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "fail");
        intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 201);
        context.sendBroadcast(intent);
    }
}
