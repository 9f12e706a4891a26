/*
 * Holds a checked function/command pair and turns it into a query string. The setter accepts only
 * ScreenShare or TouchControl with start or stop, matched case-sensitively, and keeps the earlier
 * values when it rejects input.
 */
package com.alledex.uclassremoconlogin.urlscheme;

public class UrlCommandParams {
	private String[] validFunctions = {"ScreenShare", "TouchControl"};
	private String[] validCommands = {"start", "stop"};

	public String functionType = "";
	public String command = "";

	private boolean contains(String[] array, String item) {
		if (array == null || array.length < 1)
			return false;

		for (int idx = 0; idx < array.length; idx++) {
			// item is dereferenced, so it must not be null; setFunctionAndCommand checks for null
			// before calling this.
			if (item.equals(array[idx]))
				return true;
		}

		return false;
	}

	public String buildQuery() {
		if (functionType.equals("") || command.equals(""))
			return "";

		// Example: ScreenShare and start give "sender=bixby&functype=ScreenShare&funccmd=start",
		// which UrlSchemeParser maps to CMD_SCREEN_SHARE_START.
		return "sender=bixby&functype=" + functionType + "&funccmd=" + command;
	}

	public boolean setFunctionAndCommand(String function, String command) {
		if (function == null || function.equals("") || command == null || command.equals(""))
			return false;

		if (! contains(validFunctions, function))
			return false;

		if (contains(validCommands, command)) {
			this.functionType = function;
			this.command = command;
			return true;
		}
		else {
			return false;
		}
	}
}
