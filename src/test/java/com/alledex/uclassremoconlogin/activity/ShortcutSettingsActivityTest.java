/*
 * Checks that ShortcutSettingsActivity shows the saved screen-inverse and capture-method
 * preferences, saves the widgets' values on OK and leaves the saved values on Cancel. open()
 * writes the preferences before building the activity, so its setup shows them. When a
 * UClassClientService exists, OK also starts that service with a ShortcutSettings extra and shows
 * a toast; without one, OK starts nothing and shows no toast.
 */
package com.alledex.uclassremoconlogin.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.alledex.uclassremoconlogin.AppPreferences;
import com.alledex.uclassremoconlogin.R;
import com.alledex.uclassremoconlogin.service.UClassClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortcutSettingsActivityTest {

	private static Activity open(boolean inverse, int method) {
		Application app = RuntimeEnvironment.getApplication();
		AppPreferences.setScreenInverse(app, inverse);
		AppPreferences.setShortcutSettingsCaptureMethod(app, method);
		return Robolectric.buildActivity(ShortcutSettingsActivity.class).setup().get();
	}

	@Test
	public void showsSavedValuesAndOkSavesThemAndTellsTheRunningService() {
		Application app = RuntimeEnvironment.getApplication();
		// Created but not started, so the activity sees a running service; finally destroys it so
		// it does not carry over into other tests.
		ServiceController<UClassClientService> service = Robolectric.buildService(UClassClientService.class).create();
		try {
			Activity activity = open(true, 1);
			assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.textVersion)).getText().toString());
			CheckBox inverse = activity.findViewById(R.id.checkScreenInverse);
			Spinner method = activity.findViewById(R.id.spinnerScreenCaptureType);
			assertTrue(inverse.isChecked());
			assertEquals(1, method.getSelectedItemPosition());
			// Three capture methods, at positions 0 to 2.
			assertEquals(3, method.getCount());

			inverse.setChecked(false);
			// These changes stay in the widgets until OK saves them.
			method.setSelection(2);
			activity.findViewById(R.id.btnOK).performClick();
			assertFalse(AppPreferences.isScreenInverse(app));
			assertEquals(2, AppPreferences.getShortcutSettingsCaptureMethod(app));
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(UClassClientService.class.getName(), started.getComponent().getClassName());
			assertEquals("ShortcutSettings", started.getStringExtra("ShortcutSettings"));
			assertEquals(activity.getString(R.string.shortcut_settings_change_service_running), ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
		} finally {
			service.destroy();
		}
	}

	@Test
	public void cancelKeepsSavedValuesAndOkWithoutServiceStartsNothing() {
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = open(true, 2);
		((CheckBox) activity.findViewById(R.id.checkScreenInverse)).setChecked(false);
		((Spinner) activity.findViewById(R.id.spinnerScreenCaptureType)).setSelection(0);
		// Cancel finishes without writing the widgets back, so the values from open stay saved.
		activity.findViewById(R.id.btnCancel).performClick();
		assertTrue(activity.isFinishing());
		assertTrue(AppPreferences.isScreenInverse(app));
		assertEquals(2, AppPreferences.getShortcutSettingsCaptureMethod(app));

		// No service exists in this half, so OK only saves the method.
		Activity saved = open(false, 0);
		((Spinner) saved.findViewById(R.id.spinnerScreenCaptureType)).setSelection(1);
		saved.findViewById(R.id.btnOK).performClick();
		assertEquals(1, AppPreferences.getShortcutSettingsCaptureMethod(app));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(ShadowToast.getLatestToast());
	}
}
