/*
 * Reports whether the screen is usable. isKeyguardLocked asks KeyguardManager, isScreenOn asks
 * PowerManager, and isScreenOffOrLocked returns true when either says the screen is off or locked.
 * Each call queries the system services afresh and keeps no state.
 */
package com.alledex.common;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class ScreenState {

	public static boolean isKeyguardLocked(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if(km.isKeyguardLocked()) return true;//屏幕是否上锁
		return false;
	}

	// Returns true when the screen is off or the keyguard is locked.
	// 屏幕关闭或已上锁时返回 true。
	public static boolean isScreenOffOrLocked(Context context) {
		boolean screenOn = isScreenOn(context);
		boolean locked = isKeyguardLocked(context);
		return !screenOn || locked;
	}

	// 判断当前屏幕是否处于可见状态。
	@SuppressLint("NewApi")
	public static boolean isScreenOn(Context context) {

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		// API 20 and up use isInteractive, and lower levels fall back to isScreenOn; the
		// SuppressLint annotation silences the API-level warning that this branch guards.
		if(Build.VERSION.SDK_INT > 19) {

			return pm.isInteractive();
		} else {
			return pm.isScreenOn();

		}
	}


}
