/*
 * Declares a callback that receives a ScreenBitmapCache.CacheEntry through onResult.
 */
package com.alledex.uclassremoconlogin.service;

public interface ResultListener {
	void onResult(ScreenBitmapCache.CacheEntry entry);
}
