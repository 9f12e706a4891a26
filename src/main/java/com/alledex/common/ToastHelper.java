/*
 * Shows short toasts at least two seconds apart on API 26 and above, deferring a too-early toast
 * and returning false instead of dropping it. Lower API levels show every toast at once. The
 * static last-toast time is shared by all instances, and every constructor resets it.
 */
package com.alledex.common;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

public class ToastHelper{
    private static final int TOAST_THROTTLE_MS = 2000;
    private static long lastToastTime = 0;

    public ToastHelper() {
        lastToastTime = 0;
    }

	public boolean showToast(Context context, String message) {
		if(Build.VERSION.SDK_INT < 26) {

			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			return true;
		}

		long currentTime = System.currentTimeMillis();
		if(currentTime - lastToastTime > TOAST_THROTTLE_MS) {
			// If it has been more than 2 seconds since the last toast, show the toast
			// currentTime - lastToastTime > TOAST_THROTTLE_MS：自从上次 Toast 以来，已经过去了 2000 毫秒（2 秒）
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			lastToastTime = System.currentTimeMillis();
			return true;
		} else {
			long delay = TOAST_THROTTLE_MS - (currentTime - lastToastTime);
			
			// Stores the scheduled show time, so queued toasts chain. With the last toast at 1000,
			// calls at 1500 and 1600 get delays of 1500 and 3400, and their toasts show at 3000
			// and 5000.
			lastToastTime = System.currentTimeMillis() + delay;
			// new Handler() binds to the calling thread's Looper, so the caller needs one.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					try {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				} catch(Exception e) {
				}
				}
			}, delay);

		}

		return false;
	}
	
}
