package com.alledex.uclassremoconlogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches one component of the app under Robolectric and prints what it shows. Run with
 * mvn test -Dtest=AppStart [-Dcomponent=.activity.FileListRActivity] [-Ddata=URI] [-Dextras=k=v,...]
 * [-Dprefs=k=v,...] [-Dconsent=ok|cancel] [-Dwait=MILLISECONDS] [-Dclick=NAME,...] [-Drunning=true]. The host's part: runtime permissions
 * are granted, overlays allowed, and the screen-capture consent is answered as -Dconsent says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		host.grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ShadowSettings.setCanDrawOverlays(true);

		SharedPreferences.Editor prefs = app.getSharedPreferences("UClassRemoconLogin", 0).edit();
		prefs.putString("VersionCheckUrl", "http://127.0.0.1:18080/app/verCheck.jsp?"); // stubs/java/server/VersionServer's port
		for (String[] kv : pairs(System.getProperty("prefs", ""))) prefs.putString(kv[0], kv[1]);
		prefs.commit();

		String name = System.getProperty("component", ".MainActivity");
		Class<?> cls = Class.forName(name.startsWith(".") ? app.getPackageName() + name : name);
		Intent intent = new Intent(app, cls);
		String data = System.getProperty("data", "");
		if (!data.isEmpty()) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(data));
		}
		for (String[] kv : pairs(System.getProperty("extras", ""))) intent.putExtra(kv[0], kv[1]);
		long wait = Long.parseLong(System.getProperty("wait", "1500"));

		System.out.println("== start " + cls.getName() + " " + intent);
		if (Boolean.getBoolean("running")) Robolectric.buildService(com.alledex.uclassremoconlogin.service.UClassClientService.class).create();
		Activity activity = null;
		if (Service.class.isAssignableFrom(cls)) {
			Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
		} else {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent);
			activity = controller.setup().get();
		}
		runFor(activity, wait);
		for (String button : System.getProperty("click", "").split(",")) {
			if (button.isEmpty() || activity == null) continue;
			Dialog shown = ShadowDialog.getLatestDialog();
			View target = shown != null && shown.isShowing() ? find(shown.getWindow().getDecorView(), button) : null;
			if (target == null) target = find(activity.getWindow().getDecorView(), button);
			System.out.println("== click " + button + (target == null ? ": not shown" : ""));
			if (target != null) target.performClick();
			runFor(activity, wait);
		}

		if (activity != null && !activity.isFinishing()) {
			System.out.println("== screen of " + activity.getClass().getSimpleName());
			print(activity.getWindow().getDecorView(), "  ");
		} else if (activity != null) {
			System.out.println("== " + activity.getClass().getSimpleName() + " finished");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			if (dialog instanceof AlertDialog) {
				System.out.println("  title: " + shadowOf((AlertDialog) dialog).getTitle());
				System.out.println("  message: " + shadowOf((AlertDialog) dialog).getMessage());
			}
			print(dialog.getWindow().getDecorView(), "  ");
		}
		if (ShadowToast.shownToastCount() > 0) System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		for (Intent started; (started = host.getNextStartedActivity()) != null; ) System.out.println("== started activity: " + started + (started.getData() != null ? " " + started.getDataString() : ""));
		for (Intent started; (started = host.getNextStartedService()) != null; ) System.out.println("== started service: " + started + " " + started.getExtras());
		for (Intent sent : host.getBroadcastIntents()) System.out.println("== broadcast: " + sent);
	}

	private static void runFor(Activity activity, long wait) throws InterruptedException {
		for (long end = System.currentTimeMillis() + wait; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (activity != null) answerConsent(activity);
			Thread.sleep(20);
		}
	}

	/** The visible view whose id name or text is the given name, as a user finds a button. */
	private static View find(View view, String name) {
		if (view.getVisibility() != View.VISIBLE) return null;
		boolean named = view.getId() > 0 && view.getId() >>> 24 == 0x7f && name.equals(view.getResources().getResourceEntryName(view.getId()));
		if (named || view instanceof TextView && name.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), name);
			if (found != null) return found;
		}
		return null;
	}

	/** The user's answer to the screen-capture consent. */
	private static void answerConsent(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult asked = shadow.peekNextStartedActivityForResult();
		if (asked == null || asked.intent.getComponent() == null
				|| !asked.intent.getComponent().getClassName().toLowerCase().contains("mediaprojection")) return;
		shadow.getNextStartedActivityForResult();
		boolean ok = !"cancel".equals(System.getProperty("consent", "ok"));
		System.out.println("== screen-capture consent: " + (ok ? "ok" : "cancel"));
		shadow.receiveResult(asked.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? new Intent() : null);
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : view.getContentDescription() != null ? " [" + view.getContentDescription() + "]" : "";
		if (!id.isEmpty() || !text.isEmpty()) System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() && text.isEmpty() ? "" : "  "));
		}
	}

	private static java.util.List<String[]> pairs(String list) {
		java.util.List<String[]> out = new java.util.ArrayList<>();
		for (String kv : list.split(",")) if (kv.contains("=")) out.add(kv.split("=", 2));
		return out;
	}
}
