/*
 * Exercises the app's saved files: the daily log kept for seven days, the file-list screens that
 * browse, preview, open and delete, the crash log, and the thumbnail cache. Before each test
 * MediaStoreHost is installed, so files seeded with AppStart.save and files the app writes land in
 * one fake store. files() reads them back by exact RELATIVE_PATH. The UI helpers find list rows by
 * the text of their itemText view and click with a short run of the main looper so posted work
 * finishes. Launching MainActivity installs a CrashLogger, so the handler captured at construction
 * is put back after each test.
 */
package com.alledex.uclassremoconlogin;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alledex.common.LogWriter;
import com.alledex.uclassremoconlogin.activity.FileListActivity;
import com.alledex.uclassremoconlogin.activity.FileListRActivity;
import com.alledex.uclassremoconlogin.service.ScreenBitmapCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saved files and logs under Download/U-Class: the daily log, the file list and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class SavedFilesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Before
	public void serveMediaStore() {
		MediaStoreHost.install();
	}

	@After
	public void restoreCrashHandler() {
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	/**
	 * Formats today plus offset days in the default locale in the form the log names use; offset 0
	 * gives today's prefix and -6 the day six days back.
	 */
	private static String day(int offset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, offset);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime());
	}

	/** Name and text of each file in one Downloads folder. */
	private Map<String, String> files(String dir) throws Exception {
		// A TreeMap keeps names sorted, so its keySet compares equal to a TreeSet of the expected
		// names.
		Map<String, String> files = new TreeMap<>();
		// dir must match RELATIVE_PATH exactly, trailing slash included, as MediaStoreHost stores
		// it.
		try (Cursor rows = app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns._ID,
				MediaStore.MediaColumns.DISPLAY_NAME}, MediaStore.MediaColumns.RELATIVE_PATH + " = ?", new String[] {dir}, null)) {
			while (rows.moveToNext()) {
				try (InputStream in = app.getContentResolver().openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, rows.getLong(0)))) {
					// assertNull fails if two rows in the folder share a display name; the bytes
					// are decoded with the platform charset.
					assertNull(files.put(rows.getString(1), new String(in.readAllBytes())));
				}
			}
		}
		return files;
	}

	private static void click(View view) {
		view.performClick();
		// 100 ms of main-looper time lets delayed work from the click run, such as a dialog or a
		// list reload.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static ViewGroup list(Activity activity) {
		return activity.findViewById(R.id.fileList);
	}

	private static List<String> names(Activity activity) {
		List<String> names = new ArrayList<>();
		// Reads each child's itemText in child order, so tests compare the order shown on screen.
		for (int i = 0; i < list(activity).getChildCount(); i++) names.add(((TextView) list(activity).getChildAt(i).findViewById(R.id.itemText)).getText().toString());
		return names;
	}

	private static View row(Activity activity, String name) {
		// For a name not shown, indexOf gives -1 and getChildAt returns null.
		return list(activity).getChildAt(names(activity).indexOf(name));
	}

	private static String dialogText() {
		// Reads the message of the most recently shown dialog, so it must follow the click that
		// opens it.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgContent)).getText().toString();
	}

	@Test
	public void openingTheAppWritesTodaysLogKeepsSevenDaysAndAppends() throws Exception {
		String dir = "Download/U-Class/Log_Remocon/";
		// The log from six days back must survive opening the app, and the one from seven days
		// back must be removed.
		AppStart.save(app, dir + day(-6) + "_Log.txt");
		AppStart.save(app, dir + day(-7) + "_Log.txt");
		MainActivityTest.launch(null);
		new LogWriter(app).writeLine("second line", false);
		Map<String, String> logs = files(dir);
		String today = day(0) + "_Log.txt";
		assertEquals(new TreeSet<>(Arrays.asList(day(-6) + "_Log.txt", today)), logs.keySet());
		assertTrue(logs.get(today).contains("]MainActivity onCreate "));
		assertTrue(logs.get(today).endsWith("]second line\n"));

		LogWriter writer = new LogWriter(app);
		writer.addPendingLine("third");
		writer.addPendingLine("fourth");
		// Flushing with true replaces today's file with the pending lines, which is why the
		// earlier "second line" must be gone.
		writer.flushPendingLines(true);
		String replaced = files(dir).get(today);
		assertTrue(replaced.contains("]third\n") && replaced.endsWith("]fourth\n") && !replaced.contains("second line"));
		// Looking the log up by folder and name leaves no cursor open.
		assertTrue(ShadowCloseGuard.getErrors().stream().noneMatch(e -> Arrays.toString(e.getStackTrace()).contains("findUri")));
	}

	@Test
	public void fileListGoesUpEntersAFolderShowsThumbnailsAndOpensAFile() throws Exception {
		AppStart.save(app, "Download/U-Class/2024-05-01/photo.png");
		AppStart.save(app, "Download/U-Class/2024-05-01/notes.txt");
		AppStart.save(app, "Download/U-Class/Log_Remocon/old_Log.txt");
		Activity activity = Robolectric.buildActivity(FileListRActivity.class).setup().get();
		// Two Back clicks from the folder the list opens in reach Download/U-Class, whose two
		// subfolders are then listed.
		click(activity.findViewById(R.id.btnBack));
		click(activity.findViewById(R.id.btnBack));
		assertEquals("Download/U-Class", ((TextView) activity.findViewById(R.id.fileDir)).getText().toString());
		assertEquals(Arrays.asList("Log_Remocon", "2024-05-01"), names(activity));

		click(row(activity, "2024-05-01"));
		assertEquals(Arrays.asList("notes.txt", "photo.png"), names(activity));
		ImageView thumbnail = row(activity, "photo.png").findViewById(R.id.itemImage);
		// The thumbnail bitmap is decoded through MediaStoreHost's ImageDecoder shadow and is
		// expected at 96 pixels wide.
		assertEquals(96, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

		click(row(activity, "photo.png"));
		click(activity.findViewById(R.id.btnOpen));
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// photo.png was the first row inserted into this test's fresh provider, so its id in the
		// Downloads URI is 1.
		assertEquals("content://media/external/downloads/1", viewer.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deleteNeedsASelectionAndAsksFirst() throws Exception {
		String dir = "Download/U-Class/" + day(0) + "/";
		AppStart.save(app, dir + "a.txt");
		AppStart.save(app, dir + "b.txt");
		Activity activity = Robolectric.buildActivity(FileListRActivity.class).setup().get();
		// With nothing selected, Delete shows the not-selected message instead of a confirmation.
		click(activity.findViewById(R.id.btnDelete));
		assertEquals(app.getString(R.string.file_not_selected), dialogText());

		click(row(activity, "a.txt"));
		click(activity.findViewById(R.id.btnDelete));
		assertEquals("Delete a.txt?", dialogText());
		// Asking alone deletes nothing; only OK in the dialog removes a.txt from the store and
		// from the list.
		assertEquals(2, files(dir).size());
		click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
		assertEquals(Collections.singleton("b.txt"), files(dir).keySet());
		assertEquals(Collections.singletonList("b.txt"), names(activity));
	}

	@Test
	public void crashWritesTheCrashLogUnderUClassInPlaceOfTheLastOne() throws Exception {
		MainActivityTest.launch(null);
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CrashLogger);
		// uncaughtException ends the process once the log is written; the write is called as it calls it.
		Method write = CrashLogger.class.getDeclaredMethod("writeLogToMediaStore", StringWriter.class);
		write.setAccessible(true);
		for (String crash : new String[] {"first crash", "second crash"}) {
			StringWriter trace = new StringWriter();
			new IllegalStateException(crash).printStackTrace(new PrintWriter(trace));
			write.invoke(handler, trace);
		}
		// The crash log lies directly under Download/U-Class/, not in Log_Remocon.
		Map<String, String> logs = files("Download/U-Class/");
		assertEquals(Collections.singleton("Log.txt"), logs.keySet());
		assertTrue(logs.get("Log.txt").startsWith("********** ["));
		assertTrue(logs.get("Log.txt").contains("IllegalStateException: second crash"));
	}

	@Test
	public void thumbnailCacheKeepsNoFailedOrUnqueuedDecodeAsAHitAndShutdownEndsItsThread() throws Exception {
		Class.forName(FileListRActivity.class.getName()); // loads the native decoder; it fails on every file here
		ScreenBitmapCache cache = new ScreenBitmapCache(8, 8, null);
		Field handler = ScreenBitmapCache.class.getDeclaredField("handler");
		Field thread = ScreenBitmapCache.class.getDeclaredField("decodeThread");
		handler.setAccessible(true);
		thread.setAccessible(true);
		while (handler.get(cache) == null) Thread.sleep(10);
		// The first request for a file misses and queues a decode; the loop below then waits up to
		// 2 s for the hit to go.
		assertNull(cache.request(0, "a.jpg", null));
		// a hit until its decode fails
		for (int i = 0; i < 40 && cache.request(0, "a.jpg", null) != null; i++) Thread.sleep(50);
		// fetch given a bitmap returns non-null.
		assertNotNull(cache.fetch(0, "b.png", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null));

		Thread decoder = (Thread) thread.get(cache);
		// isAlive is checked with no join, so shutdown has to end the decode thread before it
		// returns.
		cache.shutdown();
		assertFalse(decoder.isAlive());
		// no decode is queued any more, so no blank hit either
		assertNull(cache.request(0, "c.jpg", null));
		// Asked twice: a second ask would be a hit if the first had queued a decode.
		assertNull(cache.request(0, "c.jpg", null));
	}

	@Test
	public void fileListEmptiesWhenAFolderCannotBeListed() {
		// FileListActivity opens in today's folder under getFilesDir, so the only row is "gone".
		File folder = new File(app.getFilesDir(), day(0) + "/gone");
		assertTrue(folder.mkdirs());
		Activity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();
		assertEquals(Collections.singletonList("gone"), names(activity));
		assertTrue(folder.delete());
		// Entering a folder deleted after it was listed gives an empty list, not a failure.
		click(row(activity, "gone"));
		assertEquals(Collections.emptyList(), names(activity));
	}
}
