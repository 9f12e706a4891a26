package com.alledex.uclassremoconlogin.knox;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver, activated before the Knox license on legacy Samsung devices.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
