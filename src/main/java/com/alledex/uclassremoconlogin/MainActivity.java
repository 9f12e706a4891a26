/*
 * Runs a startup sequence of device-admin and Knox license checks, screen-capture consent, runtime
 * permissions and then a login form, and finally starts UClassClientService with the entered
 * teacher ID. MainHandler messages on the main looper drive the sequence. advanceStep moves the
 * step field forward and reposts MSG_NEXT_STEP, while system results arrive in onActivityResult
 * and onRequestPermissionsResult and re-enter through MSG_CHECK_PERMISSIONS or MSG_NEXT_STEP. The
 * screen-capture result is kept in fields and passed to the service as extras on connect. A
 * background thread checks for a newer app version, and if the service is already running the
 * activity only forwards a URL scheme command or a broadcast and then finishes.
 */
package com.alledex.uclassremoconlogin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.KnoxLicenseHelper;
import app.util.KnoxLicenseReceiver;
import app.util.LicenseCheckThread;

import com.alledex.common.CommonInit;
import com.alledex.common.DeviceUtil;
import com.alledex.common.Digest;
import com.alledex.common.HttpRequester;
import com.alledex.common.LogWriter;
import com.alledex.common.NetworkInfoMonitor;
import com.alledex.common.ServiceLauncher;
import com.alledex.uclassremoconlogin.activity.FileListRActivity;
import com.alledex.uclassremoconlogin.activity.ShortcutSettingsActivity;
import com.alledex.uclassremoconlogin.knox.DeviceAdmin;
import com.alledex.uclassremoconlogin.service.UClassClientService;
import com.alledex.uclassremoconlogin.service.VersionComparator;
import com.alledex.uclassremoconlogin.urlscheme.UrlSchemeHandler;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Implements NetworkListener so the shared NetworkInfoMonitor can push changes; every callback
 * below only logs, while connect decisions read the monitor directly through hasNetworkAvailable.
 */
public class MainActivity extends Activity implements NetworkInfoMonitor.NetworkListener {

	static private final String TAG = "MainActivity";
	private static final boolean DEBUG = false;

	// 초기화 단계 상수
	private static final int STEP_START = 0;
	/**
	 * Values that step takes; advanceStep and checkPermissions never assign 6 or 7, so
	 * STEP_PERMISSION_OK goes straight to STEP_LOGIN.
	 */
	private static final int STEP_PREPARE = 1;
	private static final int STEP_KNOX_CHECK = 2;
	private static final int STEP_KNOX_LICENSE = 3;
	private static final int STEP_PERMISSION_CHECK = 4;
	private static final int STEP_PERMISSION_OK = 5;
	private static final int STEP_LOGIN = 8;

	// 요청 코드
	public static final int REQUEST_DEVICE_ADMIN = 1;
	/**
	 * Request codes are matched in onActivityResult or onRequestPermissionsResult; REQUEST_OVERLAY
	 * is only handled in the permission callback, and REQUEST_NOTIFICATIONS only there as well.
	 */
	public static final int REQUEST_USAGE_ACCESS = 2;
	public static final int REQUEST_PERMISSIONS = 3;
	public static final int REQUEST_OVERLAY = 4;
	public static final int REQUEST_APP_SETTINGS = 5;
	public static final int REQUEST_NOTIFICATIONS = 9;
	public static final int REQUEST_SETTINGS = 10;
	/**
	 * Used for the MediaProjection consent screen; a RESULT_OK reply is stored in
	 * activityResultCode and activityResultData and later forwarded to the service.
	 */
	private static final int REQUEST_CODE_SCREEN = 100;

	private NetworkInfoMonitor networkMonitor;

	/**
	 * Current position in the startup sequence; written only by advanceStep and by
	 * checkPermissions when every permission has passed.
	 */
	private int step = STEP_START;

	/**
	 * Static so the handler can be reached without this instance; onCreate always replaces it, and
	 * initMainView only creates one when it is still null.
	 */
	public static MainHandler mainHandler;

	private DevicePolicyManager devicePolicyManager = null;
	private ComponentName adminComponent = null;
	private KnoxLicenseReceiver knoxLicenseReceiver = null;

	/**
	 * Given to LicenseCheckThread when the device admin is active but neither Knox permission is
	 * granted.
	 */
	private String licenseKey = "LICENSE_KEY_PLACEHOLDER";
	private String marketUrl = "market://details?id=";
	/**
	 * Default endpoint that onCreate replaces with the VersionCheckUrl preference when one is
	 * saved; the query string is appended with no separator, so the value must already end with a
	 * question mark.
	 */
	private String versionCheckUrl = "https://service.example/app/verCheck.jsp?";
	/**
	 * Set from getAppVersion in onCreate before the version thread starts, because the thread
	 * reads it for the query and the comparison.
	 */
	private String currentVersion = "";
	/**
	 * Written by NetworkCheckThread from its own thread and read there only.
	 */
	private String latestVersion = "";

	private boolean deviceAdminRequested = false;
	/**
	 * Starts true and is cleared by advanceStep at STEP_PERMISSION_OK, so the connect button stays
	 * invisible until every permission step has passed.
	 */
	private boolean connectButtonHidden = true;

	private LicenseCheckThread knoxLicenseThread = null;
	private NetworkCheckThread networkCheckThread = null;

	/**
	 * Set true only for the two models named in checkKnoxEnabled; when true, the connect handler
	 * refuses to start the service in portrait orientation.
	 */
	private boolean isSamsungModel = false;
	/**
	 * True once initMainView has inflated activity_main and wired the buttons; showLoadingView
	 * resets it so the next showLoginScreen rebuilds the form.
	 */
	private boolean mainViewReady = false;

	private LogWriter appLogger = null;

	private final UrlSchemeHandler urlSchemeHandler = new UrlSchemeHandler();

	/**
	 * Counts storage or notification requests in a row; checkPermissions resets it once storage
	 * passes, and a grant in onRequestPermissionsResult resets it too.
	 */
	private int permissionRetryCount = 0;
	/**
	 * Time of the first storage request in a retry run, used to spot denials that come back in
	 * under a second.
	 */
	private long permissionRequestTime = System.currentTimeMillis();
	/**
	 * Starts at -1, becomes 0 on a notification grant, and 2 after a denial or after returning
	 * from the app notification settings; 2 makes checkPermissions show the settings dialog
	 * instead of the system prompt.
	 */
	private int notificationPermissionState = -1;
	/**
	 * Hold 0 and null unless the screen-capture request returned RESULT_OK, and are forwarded
	 * unchanged in the connect bundle.
	 */
	private int activityResultCode = 0;
	private android.content.Intent activityResultData = null;
	/**
	 * Set only at the end of the full onCreate path, so onPause and onResume leave the Knox
	 * receiver alone when onCreate finished early for a shortcut, settings or running-service
	 * launch.
	 */
	private boolean initialized = false;


	/**
	 * Checks run in order: network, forbidden characters, empty, Hangul, then landscape. The ID is
	 * saved to preferences before the landscape check, so only that last failure leaves a new ID
	 * stored without starting the service.
	 */
	private final View.OnClickListener onConnectClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Rejects with a toast when no connected Wi-Fi, Ethernet or cellular network is
			// reported.
			boolean bConnect = hasNetworkAvailable();
			if( false == bConnect ) {
				showToast(getString(R.string.wifi_disconnected));
				return;
			}

			final EditText editTeacherID = (EditText) findViewById(R.id.editTeacherId);
			String strTeacherId = editTeacherID.getText().toString();
			// Removes only plain spaces, anywhere in the text, so "ab c" is checked and saved as
			// "abc"; tabs and other whitespace stay.
			strTeacherId = strTeacherId.replace(" ", "");
			if (true == hasInvalidChars(strTeacherId)) {
			    new AlertDialog.Builder(MainActivity.this)
			    	.setTitle(getString(R.string.info_dlg_title))
			    	.setMessage(getString(R.string.invalid_text))
			    	.setPositiveButton(getString(R.string.ok_btn), emptyClickListener)
			    	.show();
			    	return;
			}

			// Runs after space removal, so an input made only of spaces is rejected here as empty.
			if (strTeacherId.isEmpty()){
				new AlertDialog.Builder(MainActivity.this)
						.setTitle(getString(R.string.info_dlg_title))
						.setMessage(getString(R.string.info_msg_conninfo_required))
						.setPositiveButton(getString(R.string.ok_btn), emptyClickListener)
						.show();
				return;
			}

			// The leading and trailing .* let any single Hangul jamo or syllable anywhere match,
			// e.g. "kim김" is rejected while "kim01" passes.
			if ( strTeacherId.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*")){

				new AlertDialog.Builder(MainActivity.this)
						.setTitle(getString(R.string.info_dlg_title))
						.setMessage(getString(R.string.webcode_2))
						.setPositiveButton(getString(R.string.ok_btn), emptyClickListener)
						.show();
				return;
			}

			Intent service;

			// Same preference file that initMainView reads to refill the ID field on the next
			// launch.
			SharedPreferences sharedPref = getSharedPreferences("UClassRemoconLogin", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			// Last server address and port are read from preferences and default to empty strings
			// when never saved; they are passed on as they are.
			String strIpAddress = sharedPref.getString("LastRsIpAddress", "");
			String strPortNumber = sharedPref.getString("LastRsPort", "");

			editor.putString("TeacherId", strTeacherId);
			// commit writes synchronously, so the stored ID is on disk before the service starts
			// and the activity finishes.
			editor.commit();

			// 5개의 값을 서비스를 기동시키면서 넘겨준다.
			Bundle extraBundle = new Bundle();
			extraBundle.putString("LastRsIpAddress", strIpAddress);
			extraBundle.putString("LastRsPort", strPortNumber);
			extraBundle.putString("TeacherId", strTeacherId);

			// Screen-capture consent from onActivityResult; the service receives 0 and null here
			// if consent never returned RESULT_OK.
			extraBundle.putInt("ActivityResultCode", activityResultCode);
			extraBundle.putParcelable("ActivityResultData", activityResultData);

			// Only on the two flagged models the display must be wider than it is tall, e.g.
			// 800x1280 gives x less than y and blocks the connect with the landscape message.
			if( true == isSamsungModel ) {
				Point szScreen = ServiceLauncher.getDisplaySize(getApplicationContext());
				if( szScreen.x < szScreen.y ) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(getString(R.string.info_dlg_title))
							.setMessage(getString(R.string.landscape_msg))
							.setPositiveButton(getString(R.string.ok_btn), emptyClickListener)
							.show();
					return;
				}
			}

			service = new Intent(MainActivity.this, UClassClientService.class);
			service.putExtras(extraBundle);
			ServiceLauncher.startService(getApplicationContext(), service);

			// The activity closes as soon as the service start has been requested; the service
			// carries on with the bundle alone.
			finishActivity();
		}
	};

	private final View.OnClickListener onCancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finishActivity();
		}
	};

	/**
	 * Registered only by activateKnox when KnoxLicenseHelper.isKnox24OrNewer is false. It
	 * unregisters itself on the first status so it handles one result. "success" advances the
	 * step; any other status shows a message and closes the activity.
	 */
	BroadcastReceiver knoxStatusReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
				try {
					// Exceptions are swallowed so a receiver that is already unregistered does not
					// crash the callback.
					unregisterReceiver(knoxStatusReceiver);
				} catch (Exception ex) {
				}

				Bundle bundle = intent.getExtras();
				String extras = bundle.getString("com.samsung.android.knox.intent.extra.LICENSE_STATUS");

				int code = bundle.getInt("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE");
				if (extras.equals("success")) {
					mainHandler.sendEmptyMessage(MainHandler.MSG_NEXT_STEP);
				} else {
					// Error code 201 gets the localized invalid-license text; every other code is
					// shown as its raw number.
					if (code == 201) {
						showToast(getString(R.string.err_kpe_licence_invalid_license));
					} else {
						showToast("Knox Error Code:" + code);
					}

					finishActivity();
				}
			}
		}
	};

	private DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * Runs once from onCreate off the main thread. It posts MSG_SHOW_UPDATE only when the response
	 * carries a nonempty url, a hash equal to the lowercased digest of the timestamp plus an
	 * underscore, and a version newer than the installed one.
	 */
	private class NetworkCheckThread extends Thread {

		@Override
		public void run() {
			Calendar calNow = Calendar.getInstance();
			String timestamp = String.valueOf(calNow.getTimeInMillis());
			String secHash = Digest.digest(timestamp);

			// val1 carries the same timestamp that the expected response hash is derived from, so
			// both sides work from one value.
			String queryString = "val1=" + timestamp + "&val2=remoconlogin&ver=" + currentVersion;

			String reqUrl = versionCheckUrl + queryString;

			CommonInit.init();

			HttpRequester httpRequester = new HttpRequester();
			httpRequester.setUrl(reqUrl);
			String strResponse = httpRequester.execute();

			boolean isSuccess = false;
			String strResult = "false";
			String strUrl = "";
			String integrityHash = "";

			// Client 버전 확인
			String[] responseLines = strResponse.split("\n");
			// Each line is matched by key; unknown lines are ignored. Order matters: a
			// result:false line after a url line clears the success flag, but one before it is
			// overridden, e.g. "url:x" then "result:false" gives false.
			for (int i = 0; i < responseLines.length; i++) {
				String line = responseLines[i];
				if (line.equals("result:false")) {
					isSuccess = false;
				} else if (line.indexOf("code:") >= 0) {
					strResult = line.replace("code:", "");
				} else if (line.indexOf("hash:") >= 0) {
					integrityHash = line.replace("hash:", "");
				} else if (line.indexOf("version:") >= 0) {
					latestVersion = line.replace("version:", "");
				} else if (line.indexOf("url:") >= 0) {
					strUrl = line.replace("url:", "");
					if (!strUrl.equals("")) {
						// Appends rather than assigns, so a response with two url lines joins both
						// values after the prefix.
						marketUrl += strUrl;
						isSuccess = true;
					}
				}
			}

			// The hash line must match this lowercased digest exactly; it is compared
			// case-sensitively and without trimming, so trailing whitespace on that line fails the
			// check.
			secHash = Digest.digest(timestamp + "_").toLowerCase();
			isSuccess = isSuccess && secHash.equals(integrityHash);

			if (true == isSuccess) {
				// A negative VersionComparator result is taken as the installed version being
				// older than latestVersion; equal or newer versions post nothing.
				if (new VersionComparator().compare(currentVersion, latestVersion) < 0) {
					mainHandler.sendEmptyMessage(MainHandler.MSG_SHOW_UPDATE);
				}
			}
		}
	};

	/**
	 * Called from MainHandler message 2. It reads the key found by LicenseCheckThread and starts
	 * activation; it returns false with no thread, with an empty key, or when activation throws.
	 */
	private boolean activateKnox() {
		if (knoxLicenseThread == null) {
			return false;
		}
		String strKey = knoxLicenseThread.getResult();
		if (strKey.equals("")) {
			Toast.makeText(MainActivity.this, "status = fail , error code = key error)", Toast.LENGTH_SHORT).show();
			return false;
		}
		try {
			// Older Knox versions report through knoxStatusReceiver, registered here just before
			// activation so the status cannot arrive unheard.
			if (!KnoxLicenseHelper.isKnox24OrNewer()) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
				// Registered as exported so a status broadcast sent from outside this app can be
				// delivered.
				ContextCompat.registerReceiver(this, knoxStatusReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
			}
			KnoxLicenseHelper.activateLicense2(this, strKey);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void closeActivity() {
		finish();
	}

	/**
	 * Sends the launcher install broadcast with duplicate set to false and records isShortcut so
	 * the shortcut state survives restarts.
	 */
	final private void createShortcut() {
		Intent shortcut = new Intent(Intent.ACTION_MAIN);
		shortcut.setClassName(this, this.getClass().getName());
		shortcut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getResources().getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
		intent.putExtra("duplicate", false);
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(intent);

		SharedPreferences sharedPref = getSharedPreferences("UClassRemoconLogin", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("isShortcut", true);
		editor.commit();
	}

	/**
	 * REORDER_TO_FRONT brings an existing FileListRActivity forward instead of stacking a new one;
	 * launch failures are only printed.
	 */
	private void openFileListActivity() {
		try {
			Intent intent = new Intent(this, FileListRActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same reorder behavior for ShortcutSettingsActivity; callers finish this activity right after
	 * it.
	 */
	private void openShortcutSettings() {
		try {
			Intent intent = new Intent(this, ShortcutSettingsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private boolean requestUsageAccess() {
		return requestUsageAccessIfNeeded(this);
	}

	@SuppressLint("NewApi")
	private boolean requestUsageAccessIfNeeded(final Context context) {
		if (!isUsageCheckNeeded(context)) {
			return false;
		}

		if (!hasUsageStatsPermission(context)) {
			Intent intValue = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
			intValue.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			try {
				startActivityForResult(intValue, REQUEST_USAGE_ACCESS);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Below API 23 it returns true. From 27 up it returns canDrawOverlays directly. From 23 to 26
	 * a false answer is checked again, through AppOps when DeviceUtil.useAppOpsCheck is true, and
	 * otherwise by really adding and removing an overlay view.
	 */
	private boolean canDrawOverlay(final Context context) {
		int intVersion = Build.VERSION.SDK_INT;

		if (intVersion < 23) {
			return true;
		} else if (intVersion > 26) {
			return Settings.canDrawOverlays(context);
		} else {
			if (Settings.canDrawOverlays(context)) {
				return true;
			}

			if (DeviceUtil.useAppOpsCheck() == true) {
				AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
				if (appOps != null) {
					try {
						if (Build.VERSION.SDK_INT >= 29) {
							int value = appOps.unsafeCheckOp(
									AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
									Binder.getCallingUid(),
									context.getPackageName());
							return value == AppOpsManager.MODE_ALLOWED;
						}

						int value = appOps.checkOp(
								AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
								Binder.getCallingUid(),
								context.getPackageName());

						if (value == AppOpsManager.MODE_ALLOWED) {
							return true;
						}
					} catch (Exception ex) {
					}
				}

				// With AppOps checking on, any mode other than MODE_ALLOWED, or any exception,
				// gives false and the window probe is never tried.
				return false;

			}

			try {
				WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				if (mgr == null) {
					return false;
				}

				// addView throws when the overlay permission is missing, so adding and at once
				// removing a 0x0, non-touchable view without an exception counts as granted.
				View viewToAdd = new View(context);
				WindowManager.LayoutParams params = null;

				// API 26 needs TYPE_APPLICATION_OVERLAY; earlier levels use TYPE_SYSTEM_ALERT.
				if (Build.VERSION.SDK_INT >= 26) {
					params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
				} else {
					params = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
				}

				viewToAdd.setLayoutParams(params);
				mgr.addView(viewToAdd, params);
				mgr.removeView(viewToAdd);

			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
			return true;
		}
	}

	/**
	 * Sends the launcher uninstall broadcast with the same name as createShortcut so the launcher
	 * can match the entry.
	 */
	private void removeShortcut() {
		Intent shortcutIntent = new Intent(getApplicationContext(), MainActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
		intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Returns VISIBLE only when the form is built and mainLayout is visible; GONE and INVISIBLE
	 * both map to INVISIBLE.
	 */
	private int getMainLayoutVisibility() {
		if( false == mainViewReady ) {
			return View.INVISIBLE;
		}

		LinearLayout viewLayout = (LinearLayout) findViewById(R.id.mainLayout);
		if (viewLayout == null) {
			return View.INVISIBLE;
		}

		if (viewLayout.getVisibility() == View.VISIBLE) {
			return View.VISIBLE;
		} else {
			return View.INVISIBLE;
		}
	}

	/**
	 * Either permission is enough; any exception from the package manager counts as not granted.
	 */
	private boolean hasKnoxPermission() {
		try {
			PackageManager pm = getPackageManager();
			if (pm.checkPermission("android.permission.sec.MDM_APP_MGMT", getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
			if (pm.checkPermission("com.samsung.android.knox.permission.KNOX_REMOTE_CONTROL", getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		} catch (Exception ex) {

		}

		return false;
	}

	@SuppressLint("NewApi")
	private boolean hasUsageStatsPermission(final Context context) {
		int mode = AppOpsManager.MODE_ERRORED;

		if (Build.VERSION.SDK_INT >= 29) {
			AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
			Log.i(TAG, "USAGE_STATS:" + mode);

			return (mode == AppOpsManager.MODE_ALLOWED);
		} else {
			AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
			Log.i(TAG, "USAGE_STATS:" + mode);

			return (mode == AppOpsManager.MODE_ALLOWED);
		}
	}

	/**
	 * Result is only logged in onCreate and does not steer the startup steps.
	 */
	private boolean hasFrameBufferPermission(final Context context) {
		PackageManager pm = context.getPackageManager();
		int rtnCheckPermission = pm.checkPermission("android.permission.READ_FRAME_BUFFER", getPackageName());

		return (rtnCheckPermission == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Hides with GONE, so the layout also gives up its space; nothing happens when it is not
	 * currently visible.
	 */
	private void hideMainLayout() {
		if (getMainLayoutVisibility() == View.VISIBLE) {
			setMainLayoutVisibility(View.GONE);
		}
	}

	/**
	 * Registers before logging so later changes reach the callbacks; onDestroy removes this
	 * listener from the shared monitor.
	 */
	private void initNetworkMonitor() {
		networkMonitor = NetworkInfoMonitor.getInstance(this);
		networkMonitor.addListener(this);
		logNetworkStatus();
	}

	/**
	 * The file-list test runs before the settings test, so an intent matching both is treated as
	 * ACTION_FILE_LIST; a null intent gives ACTION_NONE.
	 */
	private int getLaunchIntentType(final Intent intent) {
		if (intent == null) {
			return IntentRouter.ACTION_NONE;
		}

		IntentRouter intentHandler = new IntentRouter();
		if (intentHandler.isFileListIntent(intent)) {
			return IntentRouter.ACTION_FILE_LIST;
		} else if (intentHandler.isSettingsIntent(intent)) {
			return IntentRouter.ACTION_SETTINGS;
		}
		return IntentRouter.ACTION_NONE;
	}

	/**
	 * Returns true on the first forbidden character: backslash, double quote, ₩, or any of , < > &
	 * | : / * ?. For example "a/b" is rejected and "a-b" passes.
	 */
	private boolean hasInvalidChars(String src) {
		if (-1 != src.indexOf("\\")) {
			return true;
		}
		if (-1 != src.indexOf("\"")) {
			return true;
		}
		if (-1 != src.indexOf("₩")) {
			return true;
		}
		
		String strAbnoraml = ",<>&|:/*?\\";
		for( int i=0; i<strAbnoraml.length(); i++ ) {
			if (-1 != src.indexOf(strAbnoraml.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	@SuppressLint("NewApi")
	private boolean isUsageCheckNeeded(final Context context) {
		if (Build.VERSION.SDK_INT < 21) {
			return false;
		}

		if (Build.BRAND.compareToIgnoreCase("lge") == 0) {
			PackageManager pm = getPackageManager();
			int rtnCheckPermission = pm.checkPermission("android.permission.READ_FRAME_BUFFER", context.getPackageName());
			if (rtnCheckPermission == PackageManager.PERMISSION_GRANTED) {
				if (Build.VERSION.SDK_INT >= 29) {
					AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
					int mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
					Log.i(TAG, "USAGE_STATS:" + mode);
				} else {
					AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
					int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
					Log.i(TAG, "USAGE_STATS:" + mode);
				}
			}
		}

		if (Build.MODEL.toString().equals("T108")) {
			return false;
		}

		return true;
	}

	/**
	 * Requires a connected network that is Wi-Fi (a weak signal is only logged), Ethernet, or has
	 * active type CELLULAR; with no monitor, or any other type, it returns false.
	 */
	private boolean hasNetworkAvailable() {
		if( networkMonitor == null ) {
			return false;
		}
		NetworkInfoMonitor.NetworkInfo networkInfo = networkMonitor.getNetworkInfo();
		if( !networkInfo.isConnected() ) {
			return false;
		}
		if( networkInfo.hasWifi() ) {
			// WiFi 신호가 약해도 연결을 허용 (로그만 남기고 연결은 막지 않음)
			if( networkInfo.isWeakSignal() ) {
				Log.w(TAG, "WiFi signal is low but allowing connection");
				logMessage("WiFi signal is low but allowing connection", false);
			}
			return true;
		}
		if( networkInfo.hasEthernet() ) {
			return true;
		}

		// 모바일 데이터도 연결 허용
		if( networkInfo.activeType.equals("CELLULAR") ) {
			return true;
		}

		return false;
	}

	/**
	 * Writes through logMessage, so nothing is recorded until appLogger exists; the full info also
	 * goes to logcat.
	 */
	private void logNetworkStatus() {
		if( networkMonitor == null ) {
			return;
		}

		NetworkInfoMonitor.NetworkInfo info = networkMonitor.getNetworkInfo();

		logMessage("=== Current Network Status ===", false);
		logMessage("Active Type: " + info.activeType, false);
		logMessage("Active IP: " + info.getAddress(), false);

		// WiFi Bandwidth 정보
		if( info.hasWifi() ) {
			logMessage("WiFi - IP: " + info.wifiAddress +
					  ", Speed: " + info.wifiSpeed + " Mbps" +
					  ", Signal: " + info.wifiLevel + "/5 " +
					  "(" + info.wifiRssi + " dBm)", false);
		}

		// Ethernet Bandwidth 정보
		if( info.hasEthernet() ) {
			logMessage("Ethernet - IP: " + info.ethernetAddress +
					  ", Speed: " + info.ethernetDownloadKbps + " Kbps", false);
		}

		logMessage("==============================", false);

		Log.d(TAG, "Current Network Info: " + info.toString());
	}

	/**
	 * Swaps in loading_window and clears mainViewReady, so a later showLoginScreen inflates the
	 * form again; it always returns false.
	 */
	private boolean showLoadingView(String strTitle, String strMessage) {
		mainViewReady = false;
		setContentView(R.layout.loading_window);

		Window window = this.getWindow();
		window.setBackgroundDrawable(null);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		TextView textTitle = (TextView) findViewById(R.id.loadingTitle);
		if (textTitle != null) {
			textTitle.setText(strTitle);
		}
		TextView textView = (TextView) findViewById(R.id.loadingContent);
		if (textView != null) {
			textView.setText(strMessage);
		}

		// Found through the window because loading_window is expected to contain btnCancel; it is
		// hidden so the loading screen cannot be cancelled.
		ImageButton btnCancel = (ImageButton) this.getWindow().findViewById(R.id.btnCancel);
		btnCancel.setVisibility(View.INVISIBLE);

		return false;
	}

	/**
	 * Returns true only when the form was already built and nothing was redone; after building it
	 * for the first time it returns false, which tells showLoginScreen not to change the layout
	 * visibility.
	 */
	private boolean initMainView() {
		if (mainViewReady == true) {
			return true;
		}

		if (mainHandler == null) {
			mainHandler = new MainHandler(getMainLooper());
		}

		setContentView(R.layout.activity_main);

		Window window = this.getWindow();
		window.setBackgroundDrawable(null);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView textMainTitle = (TextView) findViewById(R.id.mainTitle);
		if (textMainTitle != null) {
			if (pi != null) {
				textMainTitle.setText(getTitle() + " - " + pi.versionName);
			} else {
				textMainTitle.setText(getTitle());
			}
		}

		SharedPreferences sharedPref = getSharedPreferences("UClassRemoconLogin", Context.MODE_PRIVATE);
		EditText editTeacherId = (EditText) findViewById(R.id.editTeacherId);
		// Refills the field with the last ID saved by the connect handler, or empty on first use.
		editTeacherId.setText(sharedPref.getString("TeacherId", ""));

		sharedPref.getBoolean("isShortcut", false);

		ImageButton btnConnect = (ImageButton) findViewById(R.id.btnConnect);
		btnConnect.setOnClickListener(onConnectClickListener);

		ImageButton btnCancel = (ImageButton) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(onCancelClickListener);

		// Set last, so a missing view that throws above leaves the form marked as not ready.
		mainViewReady = true;

		return false;
	}

	private void finishActivity() {
		closeActivity();
	}

	/**
	 * Runs in onCreate after the running-service check; it opens the file list or shortcut
	 * settings and finishes, returning true so onCreate stops.
	 */
	private boolean handleShortcutIntent() {
		int st = getLaunchIntentType(getIntent());
		if (st == IntentRouter.ACTION_NONE) {
			return false;
		}

		if (st == IntentRouter.ACTION_FILE_LIST) {
			openFileListActivity();
			finish();
			return true;
		}

		if (st == IntentRouter.ACTION_SETTINGS) {
			openShortcutSettings();
			finish();
			return true;
		}

		return false;
	}

	/**
	 * Runs first in onCreate, before the running-service check, so a settings launch opens
	 * settings even while the service is running.
	 */
	private boolean handleSettingsIntent() {
		int st = getLaunchIntentType(getIntent());
		if (st == IntentRouter.ACTION_NONE) {
			return false;
		}

		if (st == IntentRouter.ACTION_SETTINGS) {
			openShortcutSettings();
			finish();
			return true;
		}

		return false;
	}

	/**
	 * Walks START, PREPARE, KNOX_CHECK, KNOX_LICENSE, PERMISSION_CHECK, PERMISSION_OK, LOGIN, with
	 * most steps reposting MSG_NEXT_STEP. It stops and waits at KNOX_CHECK when Knox is not ready,
	 * at PERMISSION_CHECK while screen capture or permissions are requested, and at LOGIN.
	 */
	private void advanceStep() {
		Log.i(TAG, "Step : " + step);

		if (step == STEP_START) {
			step = STEP_PREPARE;
		} else if ( step == STEP_PREPARE){
			step= STEP_KNOX_CHECK;
		} else if (step == STEP_KNOX_CHECK) {
			// On false the step stays KNOX_CHECK, so the next MSG_NEXT_STEP, from the device-admin
			// result or a license status, runs checkKnoxEnabled again.
			if (checkKnoxEnabled() == true) {
				step = STEP_KNOX_LICENSE;
			} else {
				logMessage("Knox not enable show Login", false);
				return;
			}
		} else if (step == STEP_KNOX_LICENSE) {
			step = STEP_PERMISSION_CHECK;
		} else if (step == STEP_PERMISSION_CHECK) {
			logMessage("Permission check start", false);
			// On API 21 and up, the screen-capture result posts MSG_CHECK_PERMISSIONS;
			// checkPermissions(false) then sets STEP_PERMISSION_OK and posts MSG_NEXT_STEP.
			if (Build.VERSION.SDK_INT >= 21) {
				requestScreenCapture();
				return;
			} else {
				mainHandler.sendEmptyMessage(MainHandler.MSG_CHECK_PERMISSIONS);
				return;
			}
		} else if (step == STEP_PERMISSION_OK) {
			logMessage("Permission ok", false);
			connectButtonHidden = false;
			step = STEP_LOGIN;
		} else if (step == STEP_LOGIN) {
			logMessage("show Login", false);
			// STEP_LOGIN is the end of the sequence; the user continues with the connect button.
			showLoginScreen();
			return;
		}

		if (mainHandler != null) {
			mainHandler.sendEmptyMessage(MainHandler.MSG_NEXT_STEP);
		}
	}

	/**
	 * One receiver instance is created and reused across registrations. It gets mainHandler from
	 * the time of its creation and listens for the KNOX_LICENSE_STATUS action.
	 */
	private void registerKnoxReceiver() {

		if (knoxLicenseReceiver == null) {
			knoxLicenseReceiver = new KnoxLicenseReceiver(mainHandler);
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");

		ContextCompat.registerReceiver(this, knoxLicenseReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
	}

	/**
	 * Non-legacy devices pass at once. Legacy devices need both an active device admin and a Knox
	 * permission: a missing admin opens the admin request screen, and an active admin without
	 * permission starts a fresh LicenseCheckThread. Both cases return false and wait.
	 */
	private boolean checkKnoxEnabled() {
		if (KnoxLicenseHelper.isLegacySamsungDevice() == false) {
			return true;
		} else {
			if (adminComponent == null) {
				adminComponent = new ComponentName(this, DeviceAdmin.class);
			}
			if (devicePolicyManager == null) {
				devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			}

			String model = Build.MODEL;
			if (model.equals("SHV-E230K")) {
				isSamsungModel = true;
			}
			if (model.equals("SHW-M480W")) {
				isSamsungModel = true;
			}

			if (isDeviceAdminActive() && hasKnoxPermission()) {
				return true;
			} else {
				if (!isDeviceAdminActive()) {
					requestDeviceAdmin();
				} else if (!hasKnoxPermission()) {
					// Any earlier license thread has clearReferences called and is dropped before
					// a new one is started with mainHandler and licenseKey.
					if (knoxLicenseThread != null) {
						knoxLicenseThread.clearReferences();
						knoxLicenseThread = null;
					}
					knoxLicenseThread = new LicenseCheckThread(mainHandler, this, licenseKey);
					knoxLicenseThread.setDaemon(true);
					knoxLicenseThread.start();
				}
				return false;
			}
		}
	}

	/**
	 * Only sent from onCreate when the service is already running and no URL scheme command was
	 * parsed.
	 */
	private void sendServiceClickBroadcast() {
		Intent intent = new Intent("com.alledex.uclassremoconlogin_app_icon_click_while_service_is_running");
		sendBroadcast(intent);
	}

	/**
	 * INVISIBLE keeps the button's space in the layout, so the form does not shift when it
	 * appears.
	 */
	private void setConnectButtonHidden(final boolean hidden) {
		final ImageButton btnConnect = (ImageButton) findViewById(R.id.btnConnect);
		if( false == hidden ) {
			btnConnect.setVisibility(View.VISIBLE);
		} else {
			btnConnect.setVisibility(View.INVISIBLE);
		}
	}

	private void setMainLayoutVisibility(final int visibility) {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		mainLayout.setVisibility(visibility);
	}

	/**
	 * Cannot be cancelled by back or outside taps, so the button listener is the only way out. The
	 * button row is centered after show because the button views exist only once the dialog is
	 * shown.
	 */
	private void showSingleButtonDialog(String strTitle, String strMessage, String strButton,
			DialogInterface.OnClickListener listener) {

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(strTitle).setMessage(strMessage).setPositiveButton(strButton, listener).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();

		LinearLayout linearLayout = (LinearLayout)dialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
		if( linearLayout != null ) {
			linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}

	/**
	 * Same non-cancelable setup as the single-button dialog, with the positive button's parent row
	 * centered after show.
	 */
	private void showTwoButtonDialog(
			String strTitle, String strMessage,
			String strPositive, DialogInterface.OnClickListener onPositive,
			String strNegative, DialogInterface.OnClickListener onNegative) {

        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(strTitle).setMessage(strMessage)
                .setPositiveButton(strPositive, onPositive)
                .setNegativeButton(strNegative, onNegative).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

		LinearLayout linearLayout = (LinearLayout)dialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
		if( linearLayout != null ) {
			linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}

	/**
	 * The first call builds the form. Later calls make mainLayout visible again, and every call
	 * applies connectButtonHidden.
	 */
	private void showLoginScreen() {
		if (initMainView() == true) {
			// 이미 화면이 만들어져 있는 것 이므로 표시만 한다.
			LinearLayout viewLayout = (LinearLayout) findViewById(R.id.mainLayout);
			viewLayout.setVisibility(View.VISIBLE);
		}
		setConnectButtonHidden(connectButtonHidden);
	}

	/**
	 * OK opens marketUrl in the store and closes the activity; Cancel only logs, and startup
	 * continues from wherever it was.
	 */
	private void showUpdateDialog() {
		showTwoButtonDialog("", getString(R.string.updater_msg),
                getString(R.string.ok_btn), new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
						marketLaunch.setData(Uri.parse(marketUrl));
						startActivity(marketLaunch);

						finishActivity();
                    }
                }, getString(R.string.cancel_btn), new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logMessage("updater cancel", false);
                    }
                });
	}

	// UsageStats 권한 요청 다이얼로그 표시
	private void showUsageStatsDialog() {
		// OK posts MSG_CHECK_USAGE to open usage-access settings; Cancel closes the activity.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("")
			.setMessage(getString(R.string.need_usagestats_msg))
			.setPositiveButton(getString(R.string.ok_btn), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mainHandler.sendEmptyMessage(MainHandler.MSG_CHECK_USAGE);
				}
			})
			.setNegativeButton(getString(R.string.cancel_btn), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishActivity();
				}
			})
			.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();

		LinearLayout linearLayout = (LinearLayout)dialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
		if( linearLayout != null ) {
			linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}

	@TargetApi(23)
	private boolean checkPermissions(boolean nextProcessing) {
		if (Build.VERSION.SDK_INT >= 23) {
			// Android 13+ : POST_NOTIFICATIONS 권한 먼저 확인
			if (Build.VERSION.SDK_INT >= 33) {
				int rtnPostNotification = ContextCompat.checkSelfPermission(this,
					Manifest.permission.POST_NOTIFICATIONS);
				if (rtnPostNotification != PackageManager.PERMISSION_GRANTED) {
					// State 1 only logs and falls through to the overlay check without asking.
					if (notificationPermissionState == 1) {
						logMessage("POST_NOTIFICATIONS not permission granted", false);
                    } else if (notificationPermissionState == 2) {
						logMessage("POST_NOTIFICATIONS permission 요청", false);
						showSingleButtonDialog("", getString(R.string.need_overlay_msg),
							getString(R.string.ok_btn), new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                    startActivityForResult(intent, REQUEST_SETTINGS);
								}
							});
						return false;
                    } else if (rtnPostNotification != PackageManager.PERMISSION_GRANTED) {
						// First attempt, with state -1 or 0, uses the system permission prompt and
						// comes back as REQUEST_NOTIFICATIONS.
						logMessage("POST_NOTIFICATIONS permission 요청2", false);
						permissionRetryCount++;
						ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
						return false;
					}
				}
			} else if (Build.VERSION.SDK_INT > 29) {
				// API 30 to 32 ask only for read access.
				int rtnReadExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
				if (rtnReadExternalStorage != PackageManager.PERMISSION_GRANTED) {
					logMessage("READ_EXTERNAL_STORAGE permission 요청", false);
                    permissionRetryCount++;
                    ActivityCompat.requestPermissions(MainActivity.this,
							new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
							REQUEST_PERMISSIONS);
					return false;
				}
            } else {
				int rtnReadExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
				int rtnWriteExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (rtnReadExternalStorage != PackageManager.PERMISSION_GRANTED || rtnWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
					logMessage("READ_WRITE_EXTERNAL_STORAGE not permission.. 요청", false);

					// The first request records the time. Attempts 1 and 2 ask again directly.
					// From the third attempt, a run under 1000 ms since the first request, or 5 or
					// more attempts, shows the app-settings dialog instead. For example, count 3
					// after 600 ms shows the dialog, count 3 after 4000 ms asks again and makes
					// the count 4, and count 5 always shows the dialog.
					if (permissionRetryCount == 0) {
						permissionRequestTime = System.currentTimeMillis();
					} else if (permissionRetryCount >= 3) {
						boolean skipHandle = (System.currentTimeMillis() - permissionRequestTime) < 1000;
						if( permissionRetryCount >= 5 ) {
							skipHandle = true;
						}

						if (skipHandle) {
							logMessage("OVERRAY permission.. 요청", false);
							showTwoButtonDialog("", getString(R.string.need_application_permission_write_storage_allow_msg),
								getString(R.string.settings), new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent_sp = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
										startActivityForResult(intent_sp, REQUEST_APP_SETTINGS);
									}
								}, getString(R.string.cancel_btn),
								new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finishActivity();
									}
								});
							return false;
						}
					}

					permissionRetryCount++;

					logMessage("OVERRAY permission.. 요청", false);

					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
							REQUEST_PERMISSIONS);
					return false;
				}
			}

		    // Storage has passed here, so the retry counter starts fresh.
		    permissionRetryCount = 0;

            // The settings screen returns through REQUEST_APP_SETTINGS, which reruns this check.
            // With AppOps checking on, the activity also finishes right after opening that screen.
            if (!canDrawOverlay(this)) {
				logMessage("Overlay Window not Granted 재요청", false);

				showSingleButtonDialog("", getString(R.string.need_overlay_msg),
					getString(R.string.ok_btn), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, REQUEST_APP_SETTINGS);
							if( DeviceUtil.useAppOpsCheck() == true ) {
								finishActivity();
							}
						}
					});
				return false;
			}
		}

		// The handler always passes false, so reaching here marks permissions done and moves to
		// STEP_PERMISSION_OK.
		if (nextProcessing == false) {
			step = STEP_PERMISSION_OK;
			if( mainHandler != null ) {
				mainHandler.sendEmptyMessage(MainHandler.MSG_NEXT_STEP);
			}
		}
		return true;
	}

	@TargetApi(21)
	private void requestScreenCapture() {
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			MediaProjectionManager projectionManager =
					(MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

			Intent captureIntent;

			if (Build.VERSION.SDK_INT >= 34) {
				// Android 14 이상
				MediaProjectionConfig config = MediaProjectionConfig.createConfigForDefaultDisplay();
				captureIntent = projectionManager.createScreenCaptureIntent(config);
			} else {
				// Android 14 미만
				captureIntent = projectionManager.createScreenCaptureIntent();
			}

			startActivityForResult(captureIntent, REQUEST_CODE_SCREEN);
		}, 200);
	}

	/**
	 * Used when the service is already running; it sends only the UrlScheme command, without ID or
	 * capture data, and then finishes.
	 */
	private void startServiceWithUrlScheme() {
		Bundle extraData = new Bundle();
		extraData.putString("UrlScheme", urlSchemeHandler.buildCommandUrl());

		Intent serviceIntent = new Intent(this, UClassClientService.class);
		serviceIntent.putExtras(extraData);
		ServiceLauncher.startService(getApplicationContext(), serviceIntent);

		finish();
	}

	/**
	 * Skips when no receiver was ever created.
	 */
	private void unregisterKnoxReceiver() {

		if (knoxLicenseReceiver == null) {
			return;
		}
		unregisterReceiver(knoxLicenseReceiver);
	}

	/**
	 * Hidden while the monitor reports no connection or while startup has not reached
	 * STEP_PERMISSION_OK.
	 */
	private void updateConnectButton() {
		if (networkMonitor != null) {
			boolean hidden = !networkMonitor.isConnected() || connectButtonHidden;
			setConnectButtonHidden(hidden);
		}
	}

	private void logCurrentNetwork() {
		if (networkMonitor != null) {
			String type = networkMonitor.getNetworkType();
			Log.d(TAG, "Current network for UI: " + type);
		}
	}

	/**
	 * The outcome comes back as REQUEST_DEVICE_ADMIN. A launch failure is swallowed, which leaves
	 * the sequence waiting at STEP_KNOX_CHECK.
	 */
	void requestDeviceAdmin() {
		try {
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_active_text));
			startActivityForResult(intent, REQUEST_DEVICE_ADMIN);
		} catch (Exception e) {
		}
	}

	/**
	 * Needs networkMonitor, which exists only after initNetworkMonitor has run in onCreate.
	 */
	public String getCurrentIp() {

		NetworkInfoMonitor.NetworkInfo info = networkMonitor.getNetworkInfo();

		return info.getAddress();
	}


	/**
	 * Returns "0" when the package info cannot be found.
	 */
	public String getAppVersion() {

		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return "0";
		}

		return pi.versionName;
	}

	public String getWifiIpAddress(WifiInfo wifiInfo) {

		return NetworkInfoMonitor.formatIpAddress(wifiInfo);
	}


	/**
	 * Returns fixed marker strings instead of null when the manager, the info or the call fails.
	 */
	public String getWifiSsid() {

		try {
			WifiManager wifiMgr = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);

			if (wifiMgr == null) {
				return "wifimanager null";
			}

			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			if (wifiInfo == null) {
				return "wifi info error";
			}

			return wifiInfo.getSSID();
		} catch (Exception ex) {
			return "connect service error";
		}
	}

	/**
	 * Returns -1 when no monitor has been created.
	 */
	public int getWifiSpeed() {
		if (networkMonitor != null) {
			return networkMonitor.getWifiSpeed();
		}
		return -1;
	}

	/**
	 * Stays false until checkKnoxEnabled has set both the component and the policy manager.
	 */
	boolean isDeviceAdminActive() {
		if( adminComponent == null ) {
			return false;
		}
		if( devicePolicyManager == null ) {
			return false;
		}
		return devicePolicyManager.isAdminActive(adminComponent);
	}

	@Override
	public void onNetworkInfoChanged(NetworkInfoMonitor.NetworkInfo info) {
		logMessage("Network info updated: " + info.toString(), false);
	}

	@Override
	public void onNetworkTypeChanged(String oldType, String newType) {
		logMessage("Network type changed: " + oldType + " -> " + newType, false);
		Log.i(TAG, "Active network changed: " + oldType + " -> " + newType);
	}

	@Override
	public void onWifiSpeedChanged(int speedMbps, int speedKbps) {
		logMessage("WiFi speed changed: " + speedMbps + " Mbps, download: " + speedKbps + " Kbps", false);
		Log.d(TAG, "WiFi speed: " + speedMbps + " Mbps, download: " + speedKbps + " Kbps (" + (speedKbps/1000) + " Mbps)");

		// WiFi 속도가 낮은 경우 경고
		if (speedMbps <= 70) {
			Log.w(TAG, "WiFi speed is low - may affect performance");
		}
	}

	@Override
	public void onEthernetConnectionChanged(boolean connected, String ipAddress) {
		logMessage("Ethernet connection changed: " + connected + ", IP: " + ipAddress, false);
		Log.i(TAG, "Ethernet connection: " + connected + ", IP: " + ipAddress);
	}

	@Override
	public void onWifiSignalChanged(int rssi, int level) {
		// Levels of 2 or less out of 5 add a logcat warning only.
		logMessage("WiFi signal changed: level " + level + "/5 (" + rssi + " dBm)", false);
		Log.d(TAG, "WiFi signal: " + level + "/5 (" + rssi + " dBm)");

		// 신호가 약한 경우 경고
		if (level <= 2) {
			Log.w(TAG, "WiFi signal is weak - connection may be unstable");
		}
	}

	@Override
	public void onWifiConnectionChanged(boolean connected, String ipAddress) {
		logMessage("WiFi connection changed: " + connected + ", IP: " + ipAddress, false);
		Log.i(TAG, "WiFi connection: " + connected + ", IP: " + ipAddress);
	}

	@Override
	public void onEthernetSpeedChanged(int speedKbps) {
		logMessage("Ethernet speed changed: " + speedKbps + " Kbps", false);
		Log.d(TAG, "Ethernet speed: " + speedKbps + " Kbps");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_DEVICE_ADMIN:
			if (isDeviceAdminActive()) {
				mainHandler.sendEmptyMessage(MainHandler.MSG_NEXT_STEP);
			} else {
				logMessage("Knox Admin not Enable.. finish", false);
				finishActivity();
			}
			break;
		case REQUEST_USAGE_ACCESS:
            if (hasUsageStatsPermission(MainActivity.this) == false) {
				finishActivity();
			} else {
                if (mainHandler != null) {
                    mainHandler.sendEmptyMessage(MainHandler.MSG_CHECK_PERMISSIONS);
                }
			}
			break;
		case REQUEST_APP_SETTINGS:
			mainHandler.sendEmptyMessage(MainHandler.MSG_CHECK_PERMISSIONS);
			break;
		case REQUEST_SETTINGS:
            // State 2 makes the next check open the notification settings dialog again if the
            // permission is still missing.
            notificationPermissionState = 2;
            mainHandler.sendEmptyMessage(MainHandler.MSG_CHECK_PERMISSIONS);
            break;
		case REQUEST_CODE_SCREEN:
			if (resultCode != Activity.RESULT_OK) {
				finishActivity();
				return;
			}

			activityResultCode = resultCode;
			activityResultData = data;

			mainHandler.sendEmptyMessageDelayed(MainHandler.MSG_CHECK_PERMISSIONS, 500);
			break;
    }


	}

	@RequiresApi(21)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        urlSchemeHandler.handleIntent(getIntent());

        if (handleSettingsIntent() == true) {
            return;
        }

		// Both branches finish before initialized is set, so onPause and onResume skip the Knox
		// receiver for this instance.
		if( UClassClientService.isRunning() == true ) {
			if( urlSchemeHandler.getState() == UrlSchemeHandler.STATE_PARSED ) {
				startServiceWithUrlScheme();
			} else {
				sendServiceClickBroadcast();
				finish();
			}
			return;
		}

		urlSchemeHandler.getState();

        if (handleShortcutIntent() == true) {
            return;
        }

		// start exception handling..
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(this));

		// Must come before any setContentView, which first happens in showLoginScreen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// logMessage drops messages until this logger exists, so nothing earlier in onCreate is
		// written to it.
		appLogger = new LogWriter(this);

		currentVersion = getAppVersion();

		Log.d(TAG, "Model:" + Build.MODEL + " Brand:" + Build.BRAND + " Device:" + Build.DEVICE + " API:" + Build.VERSION.SDK_INT);

		logMessage("MainActivity onCreate " + currentVersion, false);
		logMessage("Model:" + Build.MODEL + " Brand:" + Build.BRAND + " Device:" + Build.DEVICE + " API:" + Build.VERSION.SDK_INT + " " + DeviceUtil.getDeviceInfo(), false);
		if( Build.VERSION.SDK_INT >= 21 ) {
			logMessage("ABI:" + Arrays.toString(Build.SUPPORTED_ABIS), false);
		}

		logMessage("Platform permission :" + hasFrameBufferPermission(this), false);

		// A new handler replaces the static one on every full onCreate, so later messages run
		// against this instance.
		mainHandler = new MainHandler(getMainLooper());

		// 네트워크 모니터 초기화
		initNetworkMonitor();

		// Read before the thread starts, so a saved endpoint is used for this launch's check.
		versionCheckUrl = getSharedPreferences("UClassRemoconLogin", Context.MODE_PRIVATE).getString("VersionCheckUrl", versionCheckUrl);
		networkCheckThread = new NetworkCheckThread();
		networkCheckThread.setDaemon(true);
		networkCheckThread.start();

		AppPreferences.setUserClickStart(this, true);


		initialized = true;

		registerKnoxReceiver();

		showLoginScreen();
		// This first message moves START to PREPARE, and the chain continues from there.
		mainHandler.sendEmptyMessage(MainHandler.MSG_NEXT_STEP);
	}

	@RequiresApi(21)
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 네트워크 모니터 해제
		if (networkMonitor != null) {
			networkMonitor.removeListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if( initialized == true ) {
			unregisterKnoxReceiver();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSIONS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionRetryCount = 0;
			}
			mainHandler.sendEmptyMessage(MainHandler.MSG_CHECK_PERMISSIONS);
			break;
		case REQUEST_OVERLAY:
			mainHandler.sendEmptyMessage(MainHandler.MSG_CHECK_PERMISSIONS);
			break;
        case REQUEST_NOTIFICATIONS:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionRetryCount = 0;
				notificationPermissionState = 0;
            } else {
				// A denial never overwrites state 1; otherwise it sets 2 so the next check
				// switches to the settings dialog.
				if (notificationPermissionState != 1) {
					notificationPermissionState = 2;
				}
            }
            mainHandler.sendEmptyMessage(MainHandler.MSG_CHECK_PERMISSIONS);
            break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if( initialized == true ) {
			registerKnoxReceiver();
		}
	}

	void showToast(String strMessage) {
    	Toast.makeText(this, strMessage, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Does nothing until appLogger is created in onCreate; isImportant is passed through to the
	 * writer unchanged.
	 */
	public void logMessage( String msg, boolean isImportant) {
		if (appLogger == null) {
			return;
		}

		appLogger.writeLine(msg, isImportant);
	}

	/**
	 * Runs on the main looper, so every step and check happens on the UI thread. Each handled code
	 * first removes its queued duplicates, e.g. two pending MSG_CHECK_PERMISSIONS produce a single
	 * check.
	 */
	public final class MainHandler extends Handler {

		public static final int MSG_SHOW_UPDATE = 3;
		public static final int MSG_CHECK_USAGE = 13;
		public static final int MSG_CHECK_PERMISSIONS = 15;
		public static final int MSG_NEXT_STEP = 17;

		public MainHandler(Looper loop) {
			super(loop);
		}

		@Override
		public void handleMessage(Message msg) {
			String strMessage;
			switch (msg.what) {
			// Message 0 only forwards to MSG_NEXT_STEP.
			case 0:
				sendEmptyMessage(MSG_NEXT_STEP);
				break;

			case MSG_SHOW_UPDATE:
				showUpdateDialog();
				break;

			case 2:
				// KNOX 라이센스 활성화 호출
				activateKnox();
				break;

			// Expects a "data" string in the bundle; it logs and shows that string, then closes
			// the activity.
			case 74:
				// 라이센스 상태 메시지 표시 후 종료
				Bundle data = msg.getData();
				strMessage = data.getString("data");
				logMessage(strMessage, false);
				showToast(strMessage);
				finish();
				break;

			case MSG_CHECK_USAGE:
				removeMessages(MSG_CHECK_USAGE);
                requestUsageAccess();
				break;
			case MSG_CHECK_PERMISSIONS:
				removeMessages(MSG_CHECK_PERMISSIONS);
                checkPermissions(false);
                break;
			case MSG_NEXT_STEP:
				removeMessages(MSG_NEXT_STEP);
                MainActivity.this.advanceStep();
                break;
			}
		}
	}
}
