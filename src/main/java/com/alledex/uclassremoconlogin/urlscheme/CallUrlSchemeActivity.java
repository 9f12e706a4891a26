/*
 * When opened with a VIEW intent, relaunches this app's own launch activity in a new task with the
 * incoming URI attached as data, then finishes; any other action just finishes at once.
 */
package com.alledex.uclassremoconlogin.urlscheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class CallUrlSchemeActivity extends Activity {
	private String className = CallUrlSchemeActivity.class.getName();
	private final String funcTypeKey = "functype";
	private final String funcCmdKey = "funccmd";

	private void launchPackage(String packageName, Uri urlScheme) {
		Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The URI is passed on unchanged, including its query parameters.
		intent.setData(urlScheme);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			String functype = uri.getQueryParameter(funcTypeKey);
			String funccmd = uri.getQueryParameter(funcCmdKey);

			String packageName = getPackageName();
			launchPackage(packageName, uri);
		}

		finish();
	}
}
