package com.alledex.uclassremoconlogin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alledex.uclassremoconlogin.activity.FileListRActivity;
import com.alledex.uclassremoconlogin.activity.ShortcutSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static Activity launch(String data) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (data != null) intent.setData(Uri.parse(data));
		Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void loginScreenShowsTitleSavedIdAndButtons() {
		RuntimeEnvironment.getApplication().getSharedPreferences("UClassRemoconLogin", 0).edit().putString("TeacherId", "t1").commit();
		Activity activity = launch(null);
		assertEquals(activity.getTitle() + " - 1.0", ((TextView) activity.findViewById(R.id.mainTitle)).getText().toString());
		assertEquals("t1", ((EditText) activity.findViewById(R.id.editTeacherId)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCancel).getVisibility());
		assertTrue(activity.findViewById(R.id.btnConnect).hasOnClickListeners());
	}

	@Test
	public void shortcutDataOpensFileListOrSettings() {
		Activity files = launch("call_file_list_activity");
		assertEquals(FileListRActivity.class.getName(), shadowOf(files).getNextStartedActivity().getComponent().getClassName());
		assertTrue(files.isFinishing());
		Activity settings = launch("call_settings_activity");
		assertEquals(ShortcutSettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}
}
