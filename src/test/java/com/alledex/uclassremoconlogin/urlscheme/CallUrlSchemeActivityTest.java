/*
 * Checks, under Robolectric, that CallUrlSchemeActivity passes a VIEW intent's URI on to
 * MainActivity in a new task and then finishes itself.
 */
package com.alledex.uclassremoconlogin.urlscheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alledex.uclassremoconlogin.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallUrlSchemeActivityTest {

	@Test
	public void viewIntentRelaunchesTheAppWithTheUri() {
		Uri uri = Uri.parse("uclassremoconlogin://run?functype=ScreenShare&funccmd=start");
		// setup() runs the activity through create, start and resume, so whatever it does on
		// launch has already happened.
		Activity activity = Robolectric.buildActivity(CallUrlSchemeActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
		// Gives the first intent the activity started, or null if it started none, in which case
		// the next line throws.
		Intent relaunch = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		assertEquals(uri, relaunch.getData());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(activity.isFinishing());
	}
}
