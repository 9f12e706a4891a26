/*
 * Drives one launch of the app under Robolectric, configured by system properties, and prints what
 * ends up on screen. start first sets up the host (granted permissions, overlay allowance,
 * preferences, shared files), builds the intent for the chosen component, then alternates launch,
 * click and run for the optional clicks and then-steps. run idles the main looper in slices,
 * answers the capture consent and feeds every activity and service the app asked for back through
 * launch. The fields activity and services are the state shared between these steps, and the final
 * report reads activity, the latest dialog, toasts, broadcasts and the Downloads files.
 */
package com.alledex.uclassremoconlogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches one component of the app under Robolectric and prints what it shows; README lists its
 * options. The host's part: runtime permissions are granted, overlays allowed, the screen-capture consent is
 * answered, the activities and services the app starts are started, MediaStoreHost serves the shared files
 * and ScreenDevice the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, so a later start of a running service reaches the same
	 * instance's onStartCommand instead of creating a second one.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The activity last built by launch; click, the consent check in run and the final report all
	 * read it, and it stays set after the activity finishes so the report can say so.
	 */
	private Activity activity;
	/**
	 * Frame counter for screen=moving: each pass lights column moved % 16 of row 0 on a fresh
	 * bitmap, so consecutive frames differ and the 17th frame repeats the first.
	 */
	private int moved;

	@Test
	public void start() throws Exception {
		// Robolectric's captured log goes to standard output, mixed in order with the report
		// lines.
		ShadowLog.stream = System.out;
		ShadowApplication host = shadowOf(app);
		// Every permission the manifest requests is granted up front, so the app never waits on a
		// runtime prompt.
		host.grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		ShadowSettings.setCanDrawOverlays(true);

		SharedPreferences.Editor prefs = app.getSharedPreferences("UClassRemoconLogin", 0).edit();
		// Written before the prefs property is applied, so prefs=VersionCheckUrl=... can still
		// override it.
		prefs.putString("VersionCheckUrl", "http://127.0.0.1:18080/app/verCheck.jsp?"); // stubs/java/server/VersionServer's port
		// prefs is a comma list of key=value pairs, each stored as a string, e.g.
		// prefs=TeacherId=t1,LastRsPort=10260.
		for (String[] kv : pairs(System.getProperty("prefs", ""))) prefs.putString(kv[0], kv[1]);
		// commit is synchronous, so the values are stored before any activity is built and reads
		// them.
		prefs.commit();
		// Installed before save, which inserts through the content resolver that MediaStoreHost
		// serves.
		MediaStoreHost.install();
		for (String path : System.getProperty("files", "").split(",")) if (!path.isEmpty()) save(app, path);

		String name = System.getProperty("component", ".MainActivity");
		// A name starting with a dot is resolved against the app package, so .MainActivity becomes
		// the package name followed by .MainActivity.
		Intent intent = new Intent(app, Class.forName(name.startsWith(".") ? app.getPackageName() + name : name));
		String data = System.getProperty("data", "");
		// With a data URI the start becomes an ACTION_VIEW of that link.
		if (!data.isEmpty()) {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(data));
		}
		for (String[] kv : pairs(System.getProperty("extras", ""))) intent.putExtra(kv[0], kv[1]);
		// Milliseconds to run after the launch, after all clicks together and after each
		// then-step.
		long wait = Long.parseLong(System.getProperty("wait", "1500"));

		// running=true starts the client service first, so the component starts with it already
		// running.
		if (Boolean.getBoolean("running")) launch(new Intent(app, com.alledex.uclassremoconlogin.service.UClassClientService.class));
		launch(intent);
		run(wait);
		String clicks = System.getProperty("click", "");
		for (String target : clicks.split(",")) if (!target.isEmpty()) click(target);
		if (!clicks.isEmpty()) run(wait);
		// Each then-step is, in this order of checks: a dotted class name to launch, a link
		// containing :// opened through the activity that handles it, stop-sharing to end the
		// screen share, or else a view to click.
		for (String step : System.getProperty("then", "").split(",")) {
			if (step.isEmpty()) continue;
			if (step.startsWith(".")) launch(new Intent(app, Class.forName(app.getPackageName() + step)));
			else if (step.contains("://")) launch(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse(step))));
			else if (step.equals("stop-sharing")) {
				System.out.println("== stop sharing");
				ScreenDevice.stopSharing();
			}
			else click(step);
			run(wait);
		}

		// A finishing activity only gets its name printed; its window is not dumped.
		if (activity != null && !activity.isFinishing()) {
			System.out.println("== screen of " + activity.getClass().getSimpleName());
			print(activity.getWindow().getDecorView(), "  ");
		} else if (activity != null) {
			System.out.println("== " + activity.getClass().getSimpleName() + " finished");
		}
		// Only the latest dialog is reported, and only while it is still showing.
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
		// All broadcasts sent during the whole run, in order.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) System.out.println("== broadcast: " + sent);
		printSaved(app);
	}

	/** Starts an activity (the one shown from now on) or a service (the running one gets the intent). */
	private void launch(Intent intent) throws Exception {
		System.out.println("== start " + intent + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
		// The intent needs an explicit component, which every caller in this class sets.
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		if (Service.class.isAssignableFrom(cls)) {
			ServiceController<? extends Service> service = services.get(cls);
			// A controller is built and created only when none exists or the previous instance
			// stopped itself; otherwise the running instance just receives the intent.
			if (service == null || shadowOf(service.get()).isStoppedBySelf()) services.put(cls, service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create());
			service.withIntent(intent).startCommand(0, 1);
		} else {
			// setup takes the new activity through create, start and resume; the previous activity
			// is left as it is and only stops being tracked.
			activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
		}
	}

	/** The activity a link opens, as the package manager finds it. */
	private Intent resolved(Intent intent) {
		// The link has to match an activity known to the package manager; with no match
		// resolveActivity gives null and the step ends the run with an exception.
		ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		return intent.setClassName(info.packageName, info.name);
	}

	/** Runs the app this long: the consent is answered, what the app starts of its own is started, the rest printed. */
	private void run(long wait) throws Exception {
		ShadowApplication host = shadowOf(app);
		// The loop is bounded by real time, while each pass advances the looper clock by 100 ms,
		// so the app's delayed posts usually fire well before wait has passed; the 20 ms sleep
		// gives the app's own threads time between passes.
		for (long end = System.currentTimeMillis() + wait; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Checked on every pass because the consent request may only be posted after a delay.
			if (activity != null) answerConsent(activity);
			// Services are drained before activities, so a service the app starts is running
			// before a screen it opens is built.
			for (Intent started; (started = host.getNextStartedService()) != null; ) launch(started);
			for (Intent started; (started = host.getNextStartedActivity()) != null; ) {
				// Only activities of this package are built; others, such as market links or
				// system settings, are printed with their data.
				if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) launch(started);
				else System.out.println("== started activity: " + started + (started.getData() == null ? "" : " " + started.getData()));
			}
			// screen=moving hands ScreenDevice a new 16x16 frame on every pass.
			if ("moving".equals(System.getProperty("screen"))) {
				Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
				picture.setPixel(moved++ % 16, 0, Color.WHITE);
				ScreenDevice.show(picture);
			}
			Thread.sleep(20);
		}
	}

	/** Clicks the shown view with this name (in the dialog when one is shown), or selects the list item with this text. */
	private void click(String target) {
		if (activity == null) return;
		Dialog shown = ShadowDialog.getLatestDialog();
		// A showing dialog takes the clicks, since it covers the activity window.
		View root = (shown != null && shown.isShowing() ? shown.getWindow() : activity.getWindow()).getDecorView();
		View view = find(root, target);
		while (view != null && !view.hasOnClickListeners() && !view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
		// List items are only searched when no view matched the name.
		AdapterView<?> list = view == null ? select(root, target) : null;
		System.out.println("== " + (list != null ? "select " : "click ") + target + (list != null ? "" : view == null ? ": not shown" : view.isEnabled() ? "" : ": not enabled"));
		// A disabled view is reported but not clicked.
		if (view != null && view.isEnabled()) view.performClick();
		// The 100 ms idle lets the click handler's posts run before the next target is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Selects the item with this text in a shown list or spinner. */
	private static AdapterView<?> select(View view, String item) {
		// Hidden subtrees are skipped along with everything below them.
		if (view.getVisibility() != View.VISIBLE) return null;
		for (int i = 0; view instanceof AdapterView && i < ((AdapterView<?>) view).getCount(); i++) {
			// Items are compared through String.valueOf, i.e. the item's toString.
			if (!item.equals(String.valueOf(((AdapterView<?>) view).getItemAtPosition(i)))) continue;
			((AdapterView<?>) view).setSelection(i);
			return (AdapterView<?>) view;
		}
		// Depth-first, so the first matching list in child order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AdapterView<?> found = select(((ViewGroup) view).getChildAt(i), item);
			if (found != null) return found;
		}
		return null;
	}

	/** Saves a file in the shared Downloads first: a small picture for an image name, else its own path as text. */
	static void save(Application app, String path) throws Exception {
		// Everything after the last slash is the file name; "Download/a/b.png" gives "b.png" with
		// relative path "Download/a/", and a path without a slash gives an empty relative path.
		String name = path.substring(path.lastIndexOf('/') + 1);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, path.substring(0, path.lastIndexOf('/') + 1));
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		Uri uri = app.getContentResolver().insert(MediaStore.Files.getContentUri("external_primary"), values);
		try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
			// The extension test is case-sensitive, so only lowercase png, jpg and jpeg get a
			// picture.
			if (name.matches(".*\\.(png|jpe?g)")) {
				Bitmap picture = Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888);
				// The quality 90 only affects JPEG; PNG compression ignores it.
				picture.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			} else {
				// Other files hold their own path as text, in the platform default charset.
				out.write(path.getBytes());
			}
		}
	}

	/** Prints the files in the shared Downloads, with the lines of the text ones. */
	private static void printSaved(Application app) throws Exception {
		// Sorted by relative path, then name, so the listing is stable between runs.
		Cursor rows = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns._ID,
				MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE}, null, null,
				MediaStore.MediaColumns.RELATIVE_PATH + ", " + MediaStore.MediaColumns.DISPLAY_NAME);
		if (rows == null || rows.getCount() == 0) return;
		System.out.println("== saved files");
		while (rows.moveToNext()) {
			// Each row is opened through its _ID appended to the Downloads URI.
			Uri uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, rows.getString(0));
			byte[] data;
			try (InputStream in = app.getContentResolver().openInputStream(uri)) { data = in.readAllBytes(); }
			System.out.println("  " + rows.getString(1) + rows.getString(2) + " (" + data.length + " bytes)");
			// String.valueOf turns a missing MIME type into "null", which is never printed as
			// text.
			if (String.valueOf(rows.getString(3)).startsWith("text/")) for (String line : new String(data).split("\n")) System.out.println("    | " + line);
		}
		rows.close();
	}

	/** The shown view with this id name, text or description. */
	private static View find(View view, String name) {
		if (view.getVisibility() != View.VISIBLE) return null;
		// A view matches on its resource entry name (only for ids whose top byte is 0x7f), on
		// TextView text, or on its content description, checked in that order.
		if (view.getId() > 0 && view.getId() >>> 24 == 0x7f && name.equals(view.getResources().getResourceEntryName(view.getId()))
				|| view instanceof TextView && name.contentEquals(((TextView) view).getText())
				|| name.contentEquals(String.valueOf(view.getContentDescription()))) return view;
		// Depth-first in child order, so the first visible match is returned.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), name);
			if (found != null) return found;
		}
		return null;
	}

	/** The user's answer to the screen-capture consent. */
	private static void answerConsent(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		// Peeked first so a request that is not the consent stays queued.
		ShadowActivity.IntentForResult asked = shadow.peekNextStartedActivityForResult();
		if (asked == null || asked.intent.getComponent() == null
				|| !asked.intent.getComponent().getClassName().toLowerCase().contains("mediaprojection")) return;
		shadow.getNextStartedActivityForResult();
		// Any consent value other than cancel answers OK.
		boolean ok = !"cancel".equals(System.getProperty("consent", "ok"));
		System.out.println("== screen-capture consent: " + (ok ? "ok" : "cancel"));
		// OK comes with an empty intent as data, cancel with none.
		shadow.receiveResult(asked.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? new Intent() : null);
	}

	/**
	 * Prints visible views depth-first as class name, #id for app-range ids, quoted text or
	 * bracketed description, bitmap size for image views other than ImageButton, and the selected
	 * and not-enabled marks.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : view.getContentDescription() != null ? " [" + view.getContentDescription() + "]" : "";
		if (view instanceof ImageView && !(view instanceof ImageButton) && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
			Bitmap picture = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
			text += " (picture " + picture.getWidth() + "x" + picture.getHeight() + ")";
		}
		text += (view.isSelected() && view instanceof TextView ? " (selected)" : "") + (view.isEnabled() ? "" : " (not enabled)");
		// Views with nothing to show are skipped and their children keep the parent's indent, so
		// layout wrappers do not deepen the tree.
		if (!id.isEmpty() || !text.isEmpty()) System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() && text.isEmpty() ? "" : "  "));
		}
	}

	private static java.util.List<String[]> pairs(String list) {
		java.util.List<String[]> out = new java.util.ArrayList<>();
		// Split at the first "=" only, so "a=b=c,x" gives the pair a and b=c, and x is dropped;
		// values cannot contain commas.
		for (String kv : list.split(",")) if (kv.contains("=")) out.add(kv.split("=", 2));
		return out;
	}
}
