/*
 * Robolectric tests of MainActivity's start-up and login flow: the consent, notification and
 * overlay requests that come before the connect button shows, the id and network checks before the
 * client service is started, the update check against local HTTP servers, the Knox device-admin
 * and licence paths, shortcut data, and a launch while the service is already running. Every test
 * goes through launch, which stores the version-check address in the shared preferences before
 * building the activity and then runs the main looper's due posts. asked and run advance the
 * looper clock so the activity's delayed posts fire, and launchToLogin gets past all start-up
 * requests so a test begins at the login form.
 */
package com.alledex.uclassremoconlogin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.util.KnoxLicenseHelper;

import com.alledex.common.NetworkInfoMonitor;
import com.alledex.uclassremoconlogin.activity.FileListRActivity;
import com.alledex.uclassremoconlogin.activity.ShortcutSettingsActivity;
import com.alledex.uclassremoconlogin.knox.DeviceAdmin;
import com.alledex.uclassremoconlogin.service.UClassClientService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

import server.VersionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric gives each test fresh application state, but static fields set through reflection
 * persist, so the tests that change them put them back in finally blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Where the update check goes unless a test points it at a stand-in: a closed loopback port. */
	private static final String NO_VERSION_SERVER = "http://127.0.0.1:1/verCheck.jsp?";

	/**
	 * Captured when the test instance is created, so restoreCrashHandler can put back the default
	 * handler whatever a test leaves installed.
	 */
	private final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreCrashHandler() {
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	/**
	 * The same preferences file the app reads, opened in private mode.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("UClassRemoconLogin", 0);
	}

	/**
	 * Advances the looper clock by ms, running every post that falls due within that time.
	 */
	private static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static MainActivity launch(String data, String versionCheckUrl) {
		// Written before the activity is built, so its update check reads this address.
		prefs().edit().putString("VersionCheckUrl", versionCheckUrl).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (data != null) intent.setData(Uri.parse(data));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// idle runs posts that are already due without advancing the clock; delayed ones need run
		// or asked.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static MainActivity launch(String data) {
		// With the closed-port address, no test reaches a version server unless it passes its own.
		return launch(data, NO_VERSION_SERVER);
	}

	/** The request the app made for a result, once its delayed posts have run. */
	private static ShadowActivity.IntentForResult asked(Activity activity) {
		run(300);
		// Removes the request from the queue; null when the app asked for nothing, as the Knox
		// test expects.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Launches with the host's permissions granted and answers the capture consent with OK. */
	private static MainActivity launchToLogin() {
		Application app = RuntimeEnvironment.getApplication();
		// Notifications granted and overlays allowed, so after the consent nothing more is asked.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity activity = launch(null);
		ShadowActivity.IntentForResult consent = asked(activity);
		// The action "consent" marks this data so the connect test can find it again in the
		// service's extras.
		shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent("consent"));
		// 600 ms covers the start-up steps that follow the consent.
		run(600);
		return activity;
	}

	private static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or it was dismissed; the latest dialog is assumed to be an
		// AlertDialog.
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	private static void waitForUpdateCheck(MainActivity activity) throws InterruptedException {
		// The private thread is read by reflection and joined for up to 10 s; the assert fails the
		// test if it is still running, and the idle then shows what the check posted to the main
		// thread.
		Thread check = ReflectionHelpers.getField(activity, "networkCheckThread");
		check.join(10000);
		assertFalse(check.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginScreenShowsTitleSavedIdAndButtons() {
		prefs().edit().putString("TeacherId", "t1").commit();
		Activity activity = launch(null);
		// The saved TeacherId is filled into the form, and cancel and connect are ready.
		assertEquals(activity.getTitle() + " - 1.0", ((TextView) activity.findViewById(R.id.mainTitle)).getText().toString());
		assertEquals("t1", ((EditText) activity.findViewById(R.id.editTeacherId)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCancel).getVisibility());
		assertTrue(activity.findViewById(R.id.btnConnect).hasOnClickListeners());
	}

	@Test
	public void startUpAsksConsentThenNotificationThenOverlayBeforeConnectShows() {
		Application app = RuntimeEnvironment.getApplication();
		// Overlays refused, so the overlay step cannot be skipped.
		ShadowSettings.setCanDrawOverlays(false);
		MainActivity activity = launch(null);
		View connect = activity.findViewById(R.id.btnConnect);
		assertEquals(View.INVISIBLE, connect.getVisibility());

		ShadowActivity.IntentForResult consent = asked(activity);
		assertTrue(consent.intent.getComponent().getClassName().contains("MediaProjection"));
		shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
		run(600);
		// After the consent the app requests POST_NOTIFICATIONS, since it is not granted yet.
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(View.INVISIBLE, connect.getVisibility());

		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// Robolectric does not answer permission requests, so the grant and the callback are both
		// done by hand.
		activity.onRequestPermissionsResult(MainActivity.REQUEST_NOTIFICATIONS,
				new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
		run(100);
		assertEquals(activity.getString(R.string.need_overlay_msg), dialogMessage());
		assertEquals(View.INVISIBLE, connect.getVisibility());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowActivity.IntentForResult overlay = asked(activity);
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
		// Allowed before the result arrives, so the check on return sees the permission.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_OK, null);
		run(100);
		assertEquals(View.VISIBLE, connect.getVisibility());
		assertFalse(activity.isFinishing());

		// A refused consent closes the app instead of showing the form.
		MainActivity refused = launch(null);
		shadowOf(refused).receiveResult(asked(refused).intent, Activity.RESULT_CANCELED, null);
		assertTrue(refused.isFinishing());
	}

	@Test
	public void connectSavesIdAndStartsServiceWithRsAndConsent() {
		// The saved relay address and port must reach the service as extras.
		prefs().edit().putString("LastRsIpAddress", "127.0.0.1").putString("LastRsPort", "10260").commit();
		MainActivity activity = launchToLogin();
		((EditText) activity.findViewById(R.id.editTeacherId)).setText(" t 1 ");
		activity.findViewById(R.id.btnConnect).performClick();

		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UClassClientService.class.getName(), service.getComponent().getClassName());
		assertEquals("t1", service.getStringExtra("TeacherId"));
		assertEquals("127.0.0.1", service.getStringExtra("LastRsIpAddress"));
		assertEquals("10260", service.getStringExtra("LastRsPort"));
		// The consent's result code and data are handed on to the service.
		assertEquals(Activity.RESULT_OK, service.getIntExtra("ActivityResultCode", 0));
		assertEquals("consent", ((Intent) service.getParcelableExtra("ActivityResultData")).getAction());
		assertEquals("t1", prefs().getString("TeacherId", ""));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void badIdsAndNoNetworkEachGiveTheirMessageAndStartNothing() {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity activity = launchToLogin();
		EditText id = activity.findViewById(R.id.editTeacherId);
		// Blank gives conninfo_required, any Hangul gives webcode_2 even among allowed letters as
		// in "t가1", and backslash, double quote, ₩ and comma give invalid_text.
		String[] ids = {"  ", "a\\b", "a\"b", "a₩b", "a,b", "t가1"};
		for (String bad : ids) {
			id.setText(bad);
			activity.findViewById(R.id.btnConnect).performClick();
			int expected = bad.trim().isEmpty() ? R.string.info_msg_conninfo_required
					: bad.matches(".*[가-힣ㄱ-ㅎ].*") ? R.string.webcode_2 : R.string.invalid_text;
			assertEquals(bad, activity.getString(expected), dialogMessage());
			// Dismissed so the next dialogMessage sees only the dialog from the next click.
			ShadowDialog.getLatestDialog().dismiss();
		}
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(activity.isFinishing());
		// A rejected id is never saved.
		assertEquals("", prefs().getString("TeacherId", ""));

		// The monitor is destroyed here and again in finally, so the offline state set next is
		// read fresh and does not carry into later tests.
		NetworkInfoMonitor.getInstance(app).destroy();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		try {
			MainActivity offline = launchToLogin();
			((EditText) offline.findViewById(R.id.editTeacherId)).setText("t1");
			offline.findViewById(R.id.btnConnect).performClick();
			// Offline, connect only shows a toast and starts nothing.
			assertEquals(offline.getString(R.string.wifi_disconnected), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(app).getNextStartedService());

			// Wi-Fi up, its address lost
			ConnectivityManager.NetworkCallback wifi = ReflectionHelpers.getField(NetworkInfoMonitor.getInstance(app), "wifiCallback");
			// Capabilities with no transports, then link properties without any address.
			wifi.onCapabilitiesChanged(null, ShadowNetworkCapabilities.newInstance());
			wifi.onLinkPropertiesChanged(null, new LinkProperties());
			offline.findViewById(R.id.btnConnect).performClick();
			assertNull(shadowOf(app).getNextStartedService());
		} finally {
			NetworkInfoMonitor.getInstance(app).destroy();
		}
	}

	@Test
	public void cancelClosesTheScreen() {
		MainActivity activity = launchToLogin();
		// Cancel closes the screen without starting the service.
		activity.findViewById(R.id.btnCancel).performClick();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void newerVersionShowsUpdateDialogWhoseOkOpensTheMarket() throws Exception {
		VersionServer server = new VersionServer(0, "1.10", "com.example.newer");
		try {
			Application app = RuntimeEnvironment.getApplication();
			((ShadowApplicationPackageManager) Shadow.extract(app.getPackageManager())).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
			MainActivity activity = launch(null, "http://127.0.0.1:" + server.getPort() + "/app/verCheck.jsp?");
			waitForUpdateCheck(activity);
			assertEquals(activity.getString(R.string.updater_msg), dialogMessage());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent market = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			// The url field of the reply becomes the package id in the market link.
			assertEquals("market://details?id=com.example.newer", market.getDataString());
			// OK opens the market and closes the app.
			assertTrue(activity.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void updateCheckShowsNothingForBadHashOrOlderVersion() throws Exception {
		VersionServer older = new VersionServer(0, "0.9", "com.example.older");
		// Port 0 lets the system pick a free loopback port, read back through
		// getAddress().getPort().
		HttpServer badHash = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		badHash.createContext("/", exchange -> {
			// Claims a newer version, but with a hash the app does not accept.
			byte[] body = "result:true\ncode:0\nhash:0123456789abcdef0123456789abcdef\nversion:9.9\nurl:com.example.newer\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		badHash.start();
		try {
			// Both servers are checked in turn, each with its own launch and a wait for the check
			// to end.
			for (int port : new int[] {older.getPort(), badHash.getAddress().getPort()}) {
				MainActivity activity = launch(null, "http://127.0.0.1:" + port + "/app/verCheck.jsp?");
				waitForUpdateCheck(activity);
				assertNull(dialogMessage());
			}
		} finally {
			older.stop();
			// stop(0) closes at once, without waiting for open exchanges.
			badHash.stop(0);
		}
	}

	@Test
	public void knoxOnLegacySamsungAsksDeviceAdminThenLicenceKeyFetchFails() throws Exception {
		// Static field forced on, so the Knox path runs; reset in finally because it outlives the
		// test.
		ReflectionHelpers.setStaticField(KnoxLicenseHelper.class, "legacySamsungDevice", true);
		try {
			MainActivity refused = launch(null);
			// Refusing the device-admin request closes the app.
			shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
			assertTrue(refused.isFinishing());

			MainActivity activity = launch(null);
			ShadowActivity.IntentForResult admin = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.intent.getAction());
			// The request names DeviceAdmin as the admin component to add.
			assertEquals(new ComponentName(activity, DeviceAdmin.class), admin.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

			DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
			// The admin is made active before the result arrives, so the app sees the grant on
			// return.
			shadowOf(dpm).setActiveAdmin(new ComponentName(activity, DeviceAdmin.class));
			// The host's part: the Knox permissions are not granted before a licence is active.
			PackageInfo info = ((ShadowApplicationPackageManager) Shadow.extract(activity.getPackageManager())).getInternalMutablePackageInfo(activity.getPackageName());
			info.requestedPermissions = Arrays.stream(info.requestedPermissions).filter(p -> !p.contains("MDM") && !p.contains("KNOX")).toArray(String[]::new);
			shadowOf(activity).receiveResult(admin.intent, Activity.RESULT_OK, null);
			shadowOf(Looper.getMainLooper()).idle();
			((Thread) ReflectionHelpers.getField(activity, "knoxLicenseThread")).join(10000);
			// 300 ms for the failure toast to be posted.
			run(300);
			assertEquals("status = fail , error code = key error)", ShadowToast.getTextOfLatestToast());
			// After the failed licence, nothing further is requested for a result.
			assertNull(asked(activity));

		} finally {
			ReflectionHelpers.setStaticField(KnoxLicenseHelper.class, "legacySamsungDevice", false);
		}
	}

	@Test
	public void knoxLicenceRefusalShowsItsMessageAndCloses() {
		MainActivity activity = launch(null);
		Intent status = new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
		status.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", 800);
		status.putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 201);
		// Sent while the activity runs; idle delivers it to the activity's receiver.
		activity.sendBroadcast(status);
		shadowOf(Looper.getMainLooper()).idle();
		// This refusal shows the invalid-licence message and closes the app.
		assertEquals(activity.getString(R.string.err_kpe_licence_invalid_license), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shortcutDataOpensFileListOrSettings() {
		// The data strings are plain words, not URIs; each opens its screen and the main activity
		// finishes.
		Activity files = launch("call_file_list_activity");
		assertEquals(FileListRActivity.class.getName(), shadowOf(files).getNextStartedActivity().getComponent().getClassName());
		assertTrue(files.isFinishing());
		Activity settings = launch("call_settings_activity");
		assertEquals(ShortcutSettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void launchWhileServiceRunsSendsIconClickAlsoForALinkWithAnUnknownCommand() {
		Application app = RuntimeEnvironment.getApplication();
		// Created but not started, so it is simply running when the activity launches.
		ServiceController<UClassClientService> service = Robolectric.buildService(UClassClientService.class).create();
		try {
			MainActivity icon = launch(null);
			// With the service running, a plain launch only broadcasts the icon click and closes,
			// without starting the service again.
			assertTrue(icon.isFinishing());
			assertEquals("com.alledex.uclassremoconlogin_app_icon_click_while_service_is_running",
					shadowOf(app).getBroadcastIntents().get(0).getAction());
			assertNull(shadowOf(app).getNextStartedService());

			// A link with an unknown command also only broadcasts, giving the second broadcast.
			launch("uclassremoconlogin://run?functype=ScreenShare&funccmd=pause");
			assertNull(shadowOf(app).getNextStartedService());
			assertEquals(2, shadowOf(app).getBroadcastIntents().size());
		} finally {
			// Destroyed in finally so the running service does not carry into later tests.
			service.destroy();
		}
	}
}
