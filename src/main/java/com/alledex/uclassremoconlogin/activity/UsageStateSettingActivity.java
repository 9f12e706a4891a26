/*
 * Handles one permission or consent step picked from the launch intent, and only while
 * UClassClientService is running; otherwise the activity finishes at once. The write, overlay and
 * usage-stats types drive a recheck loop. Message 15 on MessageHandler calls checkAllPermissions,
 * which asks for storage, then usage access, then overlay, stopping at the first one missing. Once
 * all of them pass, it broadcasts an ok action and closes. onResume posts message 15 again while
 * such a state is pending, so coming back from a settings screen triggers a recheck. The
 * media-projection type asks for screen capture consent, repeats the request after each refusal,
 * and hands the granted result to the service.
 */
package com.alledex.uclassremoconlogin.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alledex.common.DeviceUtil;
import com.alledex.common.LogWriter;
import com.alledex.common.PermissionHelper;
import com.alledex.common.ScreenState;
import com.alledex.common.ServiceLauncher;
import com.alledex.uclassremoconlogin.R;
import com.alledex.uclassremoconlogin.CrashLogger;
import com.alledex.uclassremoconlogin.service.UClassClientService;

/**
 * 사용 기록 접근, 저장소, 오버레이 권한 요청과 화면 캡처(MediaProjection) 허용 요청을 처리하는 액티비티.
 * 요청 종류는 Intent 의 "Type" 값으로 전달된다.
 */
public class UsageStateSettingActivity extends Activity
{
	/**
	 * lifecycleState is written with the LIFECYCLE_ constants: 1 in
	 * onCreate, 2 in onResume, 3 in onPause, 4 in onStop and 0 in onDestroy. It is static, so it
	 * reflects whichever instance changed it last.
	 */
	public static int lifecycleState = 0;
	/**
	 * pendingState mixes two constant groups: MODE_USAGE_STATS (1), MODE_PROJECTION (2),
	 * RESULT_WRITE_PENDING (5) and RESULT_OVERLAY_PENDING (6). These four values are distinct, so
	 * the comparisons stay unambiguous. onDestroy resets it to 0.
	 */
	public static int pendingState = 0;
	/**
	 * Holds MODE_PROJECTION while screen capture consent is outstanding and MODE_CLOSE once consent
	 * is granted. onStop and onDestroy reset it to 0.
	 */
	private static int projectionState;
	public static final int MODE_IDLE = 0;
	public static final int MODE_USAGE_STATS = 1;
	public static final int MODE_PROJECTION = 2;
	public static final int MODE_CAPTURE = 3;
	public static final int MODE_CLOSE = 4;
	/**
	 * onActivityResult switches on these codes. REQUEST_STORAGE goes to
	 * ActivityCompat.requestPermissions instead.
	 */
	public static final int REQUEST_USAGE_ACCESS = 1;
	public static final int REQUEST_OVERLAY = 2;
	public static final int REQUEST_STORAGE = 3;
	public static final int REQUEST_PERMISSION_FLOW = 5;
	public static final int REQUEST_PROJECTION = 100;
	
	private MessageHandler messageHandler = null;
	/**
	 * Set by setupMainView, so the layout is inflated at most once per instance.
	 */
	private boolean viewInflated = false;
	/**
	 * True from the first consent request until consent is granted in onActivityResult.
	 */
	private boolean projectionPending = false;
	/**
	 * Holds whichever usage or overlay dialog is current. A new one dismisses the showing one
	 * first, and onStop and onDestroy dismiss it too.
	 */
	private AlertDialog permissionDialog = null;
	private LogWriter logger = null;

	public static final String TYPE_USAGE_STATS = "UsageStats";
	public static final String TYPE_MEDIA_PROJECTION = "MP";
	public static final String TYPE_CLOSE = "CLOSE";
	public static final String TYPE_KNOX_PREMIUM = "Knox_Premium";
	public static final String TYPE_WRITE = "Write";
	public static final String TYPE_OVERLAY = "Overlay";
	private static final String logTag = UsageStateSettingActivity.class.getSimpleName();

	public static final int RESULT_NONE = 0;
	public static final int RESULT_USAGE_GRANTED = 1;
	public static final int RESULT_OVERLAY_GRANTED = 2;
	public static final int RESULT_CAPTURE_GRANTED = 3;
	public static final int RESULT_CLOSED = 4;
	public static final int RESULT_WRITE_PENDING = 5;
	public static final int RESULT_OVERLAY_PENDING = 6;

	public static final int LIFECYCLE_DESTROYED = 0;
	public static final int LIFECYCLE_CREATED = 1;
	public static final int LIFECYCLE_RESUMED = 2;
	public static final int LIFECYCLE_PAUSED = 3;
	public static final int LIFECYCLE_STOPPED = 4;

	//Messages
	private final class MessageHandler extends Handler {

		public static final int MSG_CHECK_USAGE = 13;
		public static final int MSG_CHECK_PERMISSIONS = 17;
		
		public MessageHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			// The recheck step. While a permission is missing, checkAllPermissions raises that
			// request and returns false, and the loop resumes from onResume or onActivityResult.
			// Once every check passes, the ok broadcast goes out and the activity closes.
			case 15:
				if(checkAllPermissions()){
					sendPermissionBroadcast();
					onCancelClicked();
				}
				break;
			case MSG_CHECK_USAGE:
				// Removes other queued MSG_CHECK_USAGE messages, for example from repeated taps,
				// so settings open once per batch.
				removeMessages(MSG_CHECK_USAGE);
				requestUsageAccess();
				break;
			default:
				break;
			}
		}
	}

	private void closeActivity(){
		finish();
	}

	private void onInitHook() {}

	private boolean requestUsageAccess(){
		return openUsageAccessSettings(this);
	}
	
	private boolean hasFrameBufferPermission(){
		PackageManager pm = getPackageManager();
		// Looks up the READ_FRAME_BUFFER permission by name for this package through
		// PackageManager.
		return (pm.checkPermission("android.permission.READ_FRAME_BUFFER", getPackageName()) == PackageManager.PERMISSION_GRANTED);
	}


	@SuppressLint("NewApi")
	private boolean openUsageAccessSettings(Context context)
	{
		// On unsupported devices usage access is skipped, and message 15 moves straight on to the
		// remaining checks.
		if(!isSupportedDevice(context)){
			if(messageHandler != null) messageHandler.sendEmptyMessage(15);
			return false;
		}
		
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		int mode;
		
		// unsafeCheckOpNoThrow exists from API 29 (Q). Older versions use checkOpNoThrow with the
		// same op string.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			mode = appOps.unsafeCheckOpNoThrow("android:get_usage_stats", Process.myUid(), context.getPackageName());
		}
		else{
			mode = appOps.checkOpNoThrow("android:get_usage_stats", Process.myUid(), context.getPackageName());
		}
	    // Returns true only if the settings screen was launched. It returns false when the op is
	    // already allowed or the launch throws.
	    if (mode != AppOpsManager.MODE_ALLOWED) {
	    	Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
			// REORDER_TO_FRONT brings an existing settings activity forward instead of stacking
			// another one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			try {
				// Request code 2 reaches the REQUEST_OVERLAY case in onActivityResult, which posts
				// message 15 for a full recheck.
				startActivityForResult(intent, 2);
			} catch (Exception e) {
				return false;
			}
			return true;
	    }
	    return false;
	}
	
	private void showUsageAccessDialog()
	{
		// With usage access already granted or unavailable, no dialog is shown and the recheck
		// carries on through message 15.
		if(!isSupportedDevice(this) || hasUsageStatsPermission(this)) {
			if(messageHandler != null) messageHandler.sendEmptyMessage(15);
			return;
		}
		
		hasFrameBufferPermission();
		
		String strMessage = getString(R.string.need_usagestats_msg);
		String strOkButton = getString(R.string.ok_btn);

		// The only button posts MSG_CHECK_USAGE, so the settings screen is opened from the handler
		// on the main looper rather than inside the click.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("")
				.setMessage(strMessage)
				.setPositiveButton(strOkButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (messageHandler != null) {
							messageHandler.sendEmptyMessage(MessageHandler.MSG_CHECK_USAGE);
						}
					}
				});

		// The old dialog is dismissed first, so only one permission dialog is on screen. Nothing
		// is shown if the activity is already finishing or destroyed.
		if(permissionDialog != null && permissionDialog.isShowing()) {
			permissionDialog.dismiss();
		}

		if (isFinishing() || isDestroyed()) {
			return;
		}

		permissionDialog = builder.create();
		permissionDialog.setCanceledOnTouchOutside(false);
		// Neither the back key nor an outside tap closes it, so the button is the only way
		// forward.
		permissionDialog.setCancelable(false);
		permissionDialog.show();

		// The positive button's parent is the button bar, and centering that bar centers the
		// single OK button.
		LinearLayout linearLayout = (LinearLayout) permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
		if (linearLayout != null) {
			linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}
	
	@SuppressLint("NewApi")
	private boolean hasUsageStatsPermission(Context context) {
		boolean bRet = false;
	    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	    	AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOps.unsafeCheckOpNoThrow("android:get_usage_stats",
			    Process.myUid(), context.getPackageName());
	   	    bRet = (mode == AppOpsManager.MODE_ALLOWED);
	    }
	    else{
	    	AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOps.checkOpNoThrow("android:get_usage_stats",
			    Process.myUid(), context.getPackageName());
	    	bRet = (mode == AppOpsManager.MODE_ALLOWED);
	    }
		return bRet;
	}
	
	private boolean isSupportedDevice(Context context)
	{
		boolean bSupported = false;
		
		// Below Lollipop (API 21) the device is unsupported. On 21 and up, every model except
		// "T108" is supported.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
		
		if(!Build.MODEL.toString().equals("T108")){
			bSupported = true;
		}
		
		return bSupported;
	}
	
	private boolean setupMainView()
	{
		// Returns true only when the view already exists. The first call inflates it and returns
		// false, so showLogin makes mainLayout visible only from its second call.
		if(viewInflated) return true;
		
		setContentView(R.layout.activity_main);
		
		getWindow().setBackgroundDrawable(null);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		PackageInfo info = null;
		try {
			info = getPackageManager()
			    .getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TextView mainTitle = (TextView) findViewById(R.id.mainTitle);
		if(mainTitle != null){
			if(info != null){
				// The title becomes "<activity title> - <versionName>", or just the activity title
				// when package info is missing.
				mainTitle.setText(getTitle() + " - " + info.versionName);
			}else{
				mainTitle.setText(getTitle());
			}
		}
		
		ImageButton imageCancel = (ImageButton) findViewById(R.id.btnCancel);
		imageCancel.setOnClickListener(cancelListener);
		
		viewInflated = true;
		
		return false;
	}

	private View.OnClickListener cancelListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			onCancelClicked();
		}
	};
	
	private void onCancelClicked(){
		closeActivity();

	}
	
	private void handleIntentType(){
		// Checked before the Type extra, so no permission or consent step ever runs while the
		// service is stopped.
		if(!UClassClientService.isRunning()) {
			finish();
			return;
		}

		Intent intent = getIntent();
        if(intent == null){
            finish();
            return;
        }

        String strType = intent.getStringExtra("Type");
        if(strType == null){
        	finish();
            return;
        }
        
        // Created once per instance and reused when onNewIntent calls this again.
        if(messageHandler == null){
    		messageHandler = new MessageHandler(this.getMainLooper());
    	}
        
		if (strType.equals(TYPE_USAGE_STATS)) {
	        // When there is nothing to ask for, because usage access is unsupported or already
	        // granted, the activity finishes immediately.
	        if(!isSupportedDevice(this) || hasUsageStatsPermission(this)) {
	        	finish();
	        } else {
	        	pendingState = MODE_USAGE_STATS;
	        	showUsageAccessDialog();
	        }
		}
		else if(strType.equals(TYPE_MEDIA_PROJECTION)){
	        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();

			// Locks orientation to the current shape of the display. A 1080x1920 display (width
			// less than height) locks portrait, while 1920x1080 or a square display locks
			// landscape.
			if(displayMetrics.widthPixels < displayMetrics.heightPixels) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			// projectionState set here is what lets onStop and onDestroy send MP_RESTART if the
			// activity goes away before consent.
			pendingState = projectionState = MODE_PROJECTION;
			requestMediaProjection();
		}
		else if(strType.equals(TYPE_CLOSE)) {
			finish();
		}
		else if(strType.equals(TYPE_WRITE)){
			pendingState = RESULT_WRITE_PENDING;
			// Write and overlay types start with a recheck 500 ms later instead of a dialog, and
			// checkAllPermissions decides what to ask for.
			messageHandler.sendEmptyMessageDelayed(15, 500);

		}
		else if(strType.equals(TYPE_OVERLAY)){
			pendingState = RESULT_OVERLAY_PENDING;
			messageHandler.sendEmptyMessageDelayed(15, 500);
		}
		else{
			finish();
		}
	}

	private void resetState() {
	}

	private void sendPermissionBroadcast()
	{
		// An implicit broadcast with no extras, which receivers match by its action string alone.
		Intent intent = new Intent("com.alledex.uclassremoconlogin_permission_ok");
		sendBroadcast(intent);
	}
	
	private void showLogin()
	{
		Log.i(logTag, "showLoginWindow ");
	        
		if(setupMainView()){
			LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
			layout.setVisibility(View.VISIBLE);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkAllPermissions(){
		boolean bRet = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Storage is checked only from M (23) to below TIRAMISU (33). On 30 to 32 only read is
            // requested, on 23 to 29 read and write are requested together, and from 33 on storage
            // is skipped.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU){
            	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            		int nReadExternal = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            		if(nReadExternal != PackageManager.PERMISSION_GRANTED) {
            			ActivityCompat.requestPermissions(
            					this,
            					new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
            					REQUEST_STORAGE);
            			// Returns right after the request. The recheck resumes when onResume posts
            			// message 15 again, as long as a permission state is pending.
            			return false;
            		}
            	}

				else{
					int nReadExternal = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
					int nWriteExternal = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

					if((nReadExternal != PackageManager.PERMISSION_GRANTED) || (nWriteExternal != PackageManager.PERMISSION_GRANTED)) {
						ActivityCompat.requestPermissions(
								this,
								new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
								REQUEST_STORAGE);
						return false;
					}
				}
            }

			if (!PermissionHelper.hasUsageStatsPermission(this)) {
				// A write flow moves to MODE_USAGE_STATS here, and the title falls back to the
				// plain app name, dropping the suffix set in onCreate.
				if (pendingState == RESULT_WRITE_PENDING) {
					pendingState = MODE_USAGE_STATS;
					this.setTitle(getString(R.string.app_name));
				}
				this.showUsageAccessDialog();
				return false;
			}
			
			if (!PermissionHelper.hasOverlayPermission(this)) {
				// Write and usage states advance to RESULT_OVERLAY_PENDING, which is still in
				// onResume's recheck list.
				if (pendingState == RESULT_WRITE_PENDING || pendingState == MODE_USAGE_STATS) {
					pendingState = RESULT_OVERLAY_PENDING;
					this.setTitle(this.getString(R.string.app_name));
				}

				String strMessage = getString(R.string.need_overlay_msg);
				String strOkButton = getString(R.string.ok_btn);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle("")
						.setMessage(strMessage)
						.setPositiveButton(strOkButton, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Opens this package's overlay settings page. On return, request
								// code 5 posts message 15 to recheck.
								Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, REQUEST_PERMISSION_FLOW);

								// When DeviceUtil.useAppOpsCheck() is true, the activity closes
								// right after launching settings, so it does not recheck on
								// return.
								if(DeviceUtil.useAppOpsCheck()) {
									onCancelClicked();
								}
							}
						});

				if(permissionDialog != null && permissionDialog.isShowing()) {
					permissionDialog.dismiss();
				}

				if (isFinishing() || isDestroyed()) {
					return false;
				}

				permissionDialog = builder.create();
				permissionDialog.setCanceledOnTouchOutside(false);
				permissionDialog.setCancelable(false);
				permissionDialog.show();

				LinearLayout linearLayout = (LinearLayout) permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
				if (linearLayout != null) {
					linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				}

				return false;
			}
        }
        
		// Still true only when every check that applies has passed, or below API 23 where none
		// apply.
		return bRet;
	}
	
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestMediaProjection(){
    	projectionPending = true;
    	// The consent intent is launched 200 ms later on the main looper. From API 34
    	// (UPSIDE_DOWN_CAKE) it is built with a default-display config.
    	new Handler(Looper.getMainLooper()).postDelayed(() -> {
    		MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    		final Intent intent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ?
    		    manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay()) : manager.createScreenCaptureIntent();
    		UsageStateSettingActivity.this.logMessage("UsageStateSettingActivity request mp", false);
    		UsageStateSettingActivity.this.startActivityForResult(intent, REQUEST_PROJECTION);
    	}, 200);
    }

    private void releaseResources() {
    }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_USAGE_ACCESS:
				if (messageHandler != null) messageHandler.sendEmptyMessage(MessageHandler.MSG_CHECK_PERMISSIONS);
				break;
			case REQUEST_PERMISSION_FLOW:
			case REQUEST_STORAGE:
			case REQUEST_OVERLAY:
				if (messageHandler != null) messageHandler.sendEmptyMessage(15);
				break;
			case REQUEST_PROJECTION:
				// Any result other than RESULT_OK asks again, so the consent dialog keeps
				// reappearing until the user accepts or the activity stops.
				if (resultCode != Activity.RESULT_OK) {
					this.logMessage("UsageStateSettingActivity mp cancel:" + requestCode, false);

					requestMediaProjection();
				} else {
					// Set to MODE_CLOSE before closing, so the onStop and onDestroy that follow do
					// not send MP_RESTART.
					projectionState = MODE_CLOSE;
					projectionPending = false;
					this.logMessage("UsageStateSettingActivity mp ok. running:" + UClassClientService.isRunning(), false);

					// The service receives the consent result under ActivityResultCode and
					// ActivityResultData.
					Bundle bundle = new Bundle();
					bundle.putInt("ActivityResultCode", resultCode);
					bundle.putParcelable("ActivityResultData", data);

					Intent intent = new Intent(this, UClassClientService.class);
					intent.putExtras(bundle);
					ServiceLauncher.startService(getApplicationContext(), intent);
					closeActivity();
				}

				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Installs CrashLogger as the process-wide default handler every time an instance is
		// created.
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(this));
		logger = new LogWriter(this);

		lifecycleState = LIFECYCLE_CREATED;
		handleIntentType();
		String strTitle = "";
		// Read after handleIntentType has set it, to pick the title suffix. The usage-stats and
		// close types get no suffix.
		switch(pendingState){
			case RESULT_WRITE_PENDING:
				strTitle = getString(R.string.usagestatesettingactivity_type_5);
				setIntent(new Intent());
				break;
			case RESULT_OVERLAY_PENDING:
				strTitle = getString(R.string.usagestatesettingactivity_type_6);
				setIntent(new Intent()); //remove intentType
				break;
			case MODE_PROJECTION:
				strTitle = getString(R.string.usagestatesettingactivity_type_2);
				break;
			default:
				break;
		}

		if(!strTitle.equals("")){
			// For example, MODE_PROJECTION gives app_name followed by
			// usagestatesettingactivity_type_2.
			this.setTitle(getString(R.string.app_name) + strTitle);

		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		releaseResources();
		lifecycleState = LIFECYCLE_DESTROYED;
		
        if(messageHandler != null){
        	// Drops any queued recheck, so message 15 cannot run on a destroyed activity.
        	messageHandler.removeMessages(15);
        }
        
        // onStop normally clears projectionState first. This branch runs only when the state is
        // still MODE_PROJECTION, for example after the early return in onStop.
        if(projectionState == MODE_PROJECTION){
        	if(UClassClientService.isRunning()){
        		this.logMessage("UsageStateSettingActivity onDestroy. mp need restart", false);
	        	Bundle bundle = new Bundle();
	        	bundle.putInt("MP_RESTART", 1);
	        	
	        	Intent intent = new Intent(this, UClassClientService.class);
	           	intent.putExtras(bundle);
	           	ServiceLauncher.startService(getApplicationContext(), intent);
        	}
        	else{
        		this.logMessage("UsageStateSettingActivity onDestroy. service is not running. mp restart ignore", false);
        	}
        }
        projectionState = 0;
        
		// Cleared so a later instance does not start from this one's pending state.
		pendingState = 0;
		if (permissionDialog != null && permissionDialog.isShowing()) {
			permissionDialog.dismiss();
			permissionDialog = null;
		}


	}
	
	/**
	 * A new intent for the existing instance replaces the stored one and is handled like a fresh
	 * launch. The title is not changed here, because only onCreate sets it.
	 */
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntentType();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		lifecycleState = LIFECYCLE_PAUSED;
		
		if(messageHandler != null){
			// Pausing cancels a pending recheck, and onResume posts a new one.
			messageHandler.removeMessages(15);
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		lifecycleState = LIFECYCLE_RESUMED;
		// Posts a recheck 600 ms after each return to the front, for example from usage or overlay
		// settings. MODE_PROJECTION is not in this list, so consent is not asked again here.
		if((pendingState == RESULT_WRITE_PENDING) || (pendingState == RESULT_OVERLAY_PENDING) || (pendingState == MODE_USAGE_STATS)){
			if (messageHandler != null) {
				messageHandler.sendEmptyMessageDelayed(15, 600);
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
        if(messageHandler != null){
        	messageHandler.removeMessages(15);
        }

		if (permissionDialog != null && permissionDialog.isShowing()) {
			permissionDialog.dismiss();
			permissionDialog = null;
		}

		if(projectionState == MODE_PROJECTION){
			// With the screen off or locked, the activity finishes. The return skips the resets
			// below, so projectionState stays MODE_PROJECTION and the following onDestroy sends the
			// MP restart if the service is running. With the screen on and unlocked, the restart
			// request is sent here and the activity is not finished.
			if(ScreenState.isScreenOffOrLocked(this)) {
				finish();
				return;
			}

			if (UClassClientService.isRunning()) {
				this.logMessage("UsageStateSettingActivity stop. mp need restart", false);
				Bundle bundle = new Bundle();
				bundle.putInt("MP_RESTART", 1);

				Intent intent = new Intent(this, UClassClientService.class);
				intent.putExtras(bundle);
				ServiceLauncher.startService(getApplicationContext(), intent);
			} else {
				this.logMessage("UsageStateSettingActivity stop. service is not running. mp restart ignore", false);
			}
		}

		// Clearing it here means onDestroy does not send MP_RESTART a second time.
		projectionState = 0;

        lifecycleState = LIFECYCLE_STOPPED;
	}
	
	public void logMessage(String text, boolean bForce)
    {
        // Messages sent before onCreate creates the logger are dropped.
        if(logger == null) return;
                    
        logger.writeLine(text, bForce);
    }
}
