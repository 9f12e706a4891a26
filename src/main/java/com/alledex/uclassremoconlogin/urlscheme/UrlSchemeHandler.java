/*
 * Reads the functype and funccmd query parameters from an intent's data URI, checks them through
 * UrlCommandParams and rebuilds them as a query string. state moves from STATE_NONE to
 * STATE_PARSED on the first successful handleIntent and never goes back. A later invalid intent
 * therefore leaves buildCommandUrl returning the last valid query. The CMD_ constants are the
 * command codes that UrlSchemeParser produces.
 */
package com.alledex.uclassremoconlogin.urlscheme;

import android.content.Intent;
import android.net.Uri;

public class UrlSchemeHandler {
	private static final String logTag = "UrlSchemeHandler";

	public static final int STATE_NONE = 0;
	public static final int STATE_PARSED = 1;

	public static final int CMD_NONE = 0;
	public static final int CMD_SCREEN_SHARE_START = 1;
	public static final int CMD_SCREEN_SHARE_STOP = 2;
	public static final int CMD_TOUCH_START = 3;
	public static final int CMD_TOUCH_STOP = 4;

	private int state = 0;
	private UrlCommandParams commandParams = new UrlCommandParams();


	private boolean parseIntent(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null)
			return false;

		String function = uri.getQueryParameter("functype");
		String command = uri.getQueryParameter("funccmd");
		if (function == null)
			function = "";
		if (command == null)
			command = "";
		// Missing parameters were turned into empty strings, so absent and blank values are both
		// rejected here.
		if (function.equals("") || command.equals(""))
			return false;

		if (! commandParams.setFunctionAndCommand(function, command))
			return false;

		state = STATE_PARSED;
		return true;
	}

	public int getState() {
		return state;
	}

	public boolean handleIntent(Intent intent) {
		if (intent == null)
			return false;

		if (parseIntent(intent)) {
			return true;
		}

		return false;
	}

	public String buildCommandUrl() {
		// Before any successful parse there is nothing to build, and the empty string means no
		// command.
		if (state == STATE_NONE)
			return "";
		else if (state == STATE_PARSED)
			return commandParams.buildQuery();
		else
			return "";
	}
}
