/*
 * Turns a query string, such as the one UrlSchemeHandler builds, into a sender code and one of
 * UrlSchemeHandler's CMD_ codes. parse stores the URL and splits it on '&'. The result is then
 * read through getCommandCode, and a failed parse leaves CMD_NONE there.
 */
package com.alledex.uclassremoconlogin.urlscheme;

public class UrlSchemeParser {
	private static final String logTag = "UrlSchemeParser";

	private String url = "";
	private int sender = 0;
	private int commandCode = 0;

	private int commandCodeOf(String function, String command) {
		if (function.equals("ScreenShare")) {
			if (command.equals("start"))
				return UrlSchemeHandler.CMD_SCREEN_SHARE_START;
			else if (command.equals("stop"))
				return UrlSchemeHandler.CMD_SCREEN_SHARE_STOP;
		}
		else if (function.equals("TouchControl")) {
			if (command.equals("start"))
				return UrlSchemeHandler.CMD_TOUCH_START;
			else if (command.equals("stop"))
				return UrlSchemeHandler.CMD_TOUCH_STOP;
		}

		return UrlSchemeHandler.CMD_NONE;
	}

	private int senderCodeOf(String paramText) {
		if (! paramText.startsWith("sender="))
			return UrlSchemeHandler.CMD_NONE;

		// Any other sender value gives 0, and so does a first part without the sender= prefix,
		// since CMD_NONE is also 0.
		String sender = paramText.replace("sender=", "");
		if (sender.equals("bixby"))
			return 1;
		else
			return 0;
	}

	private boolean parseParams(String url) {
		String[] params = url.split("&");
		int paramCount = params.length;

		// Cleared before the length check, so a short string such as "a&b" wipes a code left from
		// an earlier parse.
		commandCode = UrlSchemeHandler.CMD_NONE;
		if (paramCount < 3)
			return false;

		sender = senderCodeOf(params[0]);
		String function = "";
		String command = "";

		// Scans every part rather than fixed positions, and a part matches if it contains the key
		// anywhere; a later duplicate overwrites an earlier one.
		for (int idx = 0; idx < paramCount; idx++) {
			String param = params[idx];

			if (param.indexOf("functype=") >= 0) {
				function = param.replace("functype=", "");
			}
			else if (param.indexOf("funccmd=") >= 0) {
				command = param.replace("funccmd=", "");
			}
		}

		// Example: "sender=bixby&functype=TouchControl&funccmd=stop" gives sender 1 and
		// CMD_TOUCH_STOP (4).
		commandCode = commandCodeOf(function, command);
		return (commandCode != UrlSchemeHandler.CMD_NONE);
	}

	public int getCommandCode() {
		return commandCode;
	}

	public void parse(String url) {
		this.url = url;
		// The boolean result is discarded, so callers compare getCommandCode against CMD_NONE
		// instead.
		parseParams(url);
	}
}
