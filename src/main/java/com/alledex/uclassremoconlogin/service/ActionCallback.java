/*
 * Declares a single-method callback, onDone, that is invoked to signal completion.
 */
package com.alledex.uclassremoconlogin.service;

public interface ActionCallback {
	void onDone();
}
