/*
 * Lets the user edit two shortcut settings and stores them through AppPreferences: screen
 * inversion, set with a checkbox, and a screen capture method, picked from a three-item spinner.
 * onCreate builds the views and sets the spinner from the stored method. onResume reloads the
 * checkbox afterwards, so the views already exist when it is set. OK saves both values, sends a
 * start request to the client service only if that service is already running, and then finishes.
 * Cancel finishes without saving, and onStop finishes too, so leaving the screen discards any
 * unsaved choice.
 */
package com.alledex.uclassremoconlogin.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alledex.common.LogWriter;
import com.alledex.common.ServiceLauncher;
import com.alledex.common.ToastHelper;
import com.alledex.uclassremoconlogin.R;
import com.alledex.uclassremoconlogin.AppPreferences;
import com.alledex.uclassremoconlogin.service.UClassClientService;

public class ShortcutSettingsActivity extends Activity implements AdapterView.OnItemSelectedListener
{
    private Button okButton = null,cancelButton = null;
    /**
     * Set in initViews from findViewById. loadScreenInverse and saveSettings check it for null and
     * do nothing without it.
     */
    private CheckBox screenInverseCheckBox = null;
    private Spinner captureTypeSpinner = null;
    private LogWriter logger = null;
    private static final String logTag = ShortcutSettingsActivity.class.getSimpleName();
    
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, final int nPosition, long id)
    {
        // Selects the position the user just picked again. Nothing is stored here, because only
        // saveSettings writes the capture method.
        captureTypeSpinner.setSelection(nPosition);
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.btnOK:
                    // Saving runs before the start request, so the preferences already hold the
                    // new values when the running service is sent its intent. The service is never
                    // started here if it is not already running.
                    saveSettings();
                    if(UClassClientService.isRunning()){
                        startClientService();
                    }
                    closeSettings();
                    break;
                case R.id.btnCancel:
                    closeSettings();
                    break;
                default:
                    break;
            }
        }
    };
    
    private void closeScreen(){

        finish();
    }
    
    private void doNothing()
    {
    
    }
    
    private void closeSettings()
    {
        closeScreen();
    }
    
    private void loadScreenInverse(){
        boolean bValue = AppPreferences.isScreenInverse(getApplicationContext());
		Log.e(logTag, "read Screen Inverse checkBox: " + bValue);
        
        if(screenInverseCheckBox != null){
        	screenInverseCheckBox.setChecked(bValue);
        }
    }
    
    private void startClientService(){
        Intent intent = new Intent(this, UClassClientService.class);
        // The start intent carries a ShortcutSettings extra whose value repeats its key.
        intent.putExtra("ShortcutSettings", "ShortcutSettings");
        
        ServiceLauncher.startService(getApplicationContext(), intent);

    }
    
    private void initViews()
    {
        okButton = (Button)findViewById(R.id.btnOK);
        okButton.setOnClickListener(buttonClickListener);
        
        cancelButton = (Button)findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(buttonClickListener);

        screenInverseCheckBox = (CheckBox) findViewById(R.id.checkScreenInverse);

        // Below Android N (API 24), the second menu row and its underline are hidden. These
        // lookups are not null-checked, so the layout must contain both ids.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LinearLayout layoutMenu2 = (LinearLayout)findViewById(R.id.layoutMenu2);
            layoutMenu2.setVisibility(View.GONE);

            View viewMenu2_underline = findViewById(R.id.viewMenu2_underline);
            viewMenu2_underline.setVisibility(View.GONE);
        }

        // The stored method is used directly as a spinner position, so it must be 0, 1 or 2 to
        // match the three items built below.
        int nCaptureMethod = AppPreferences.getShortcutSettingsCaptureMethod(this);
        logMessage("Screen Capture Method Status:"+nCaptureMethod, false);

        captureTypeSpinner = (Spinner) findViewById(R.id.spinnerScreenCaptureType);
        String itemArray[] = {
                getString(R.string.shortcut_setting_screen_capture_method_1),
                getString(R.string.shortcut_setting_screen_capture_method_2),
                getString(R.string.shortcut_setting_screen_capture_method_3)
        };

        ArrayAdapter<String> adapter = null;
        adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, itemArray);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        captureTypeSpinner.setAdapter(adapter);
        captureTypeSpinner.setOnItemSelectedListener(this);

        // Applied after the listener is attached, so it may call onItemSelected, which only
        // selects the same position again.
        captureTypeSpinner.setSelection(nCaptureMethod);
    }
    
    private void showVersion()
    {
        TextView textVersion = (TextView)findViewById(R.id.textVersion);
        if(textVersion == null){
            return;
        }
        
        // If the package lookup fails, getVersionName returns "0" and the label reads "Version 0".
        textVersion.setText("Version " + getVersionName());
    }
    
    private void saveSettings()
    {
    	// The capture method is also saved inside this null check, so without the checkbox neither
    	// value is stored.
    	if(screenInverseCheckBox != null){
    		boolean saveValue = screenInverseCheckBox.isChecked();
    		
            AppPreferences.setScreenInverse(getApplicationContext(), saveValue);
    		Log.e(logTag, "Regdata Screen Inverse CheckBox: " + saveValue);
            logMessage("Screen Inverse CheckBox Status:"+saveValue, false);

            // The old value is read before it is overwritten, so a change can be logged as
            // old->new, for example "0->2".
            int nOldCaptureMethod = AppPreferences.getShortcutSettingsCaptureMethod(this);
            int nNewCaptureMethod = captureTypeSpinner.getSelectedItemPosition();

            AppPreferences.setShortcutSettingsCaptureMethod(this, nNewCaptureMethod);

            Log.e(logTag, "Regdata Screen Inverse CheckBox: " + saveValue);
            if(nOldCaptureMethod == nNewCaptureMethod){
                logMessage("Regdata screen capture method "+nNewCaptureMethod, false);
            }
            else{
                logMessage("Regdata screen capture method : "+nOldCaptureMethod+"->"+nNewCaptureMethod, false);
                // A toast appears only when the method actually changed and the service is
                // running. An unchanged method is just logged.
                if(UClassClientService.isRunning()){
                    ToastHelper toast = new ToastHelper();
                    toast.showToast(this, getString(R.string.shortcut_settings_change_service_running));
                    logMessage("service running!", false);
                }
            }
    	}
    }
    
    public String getVersionName()
    {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup falls back to the string "0" rather than null.
            return "0";
        }
        return packageInfo.versionName;
    }

    public void logMessage(String message, boolean bImportant)
    {
        // The logger is created in onCreate, and messages sent before that are dropped.
        if(logger == null) return;

        logger.writeLine(message, bImportant);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme and the no-title request both come before setContentView, because
        // requestWindowFeature must run before content is added.
        setTheme(android.R.style.Theme_Holo);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        logger = new LogWriter(getApplicationContext());

        setContentView(R.layout.activity_shortcut_settings);
        
        showVersion();
        
        initViews();
    }

	@Override
	protected void onResume() {
		super.onResume();
		loadScreenInverse();
		
		doNothing();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Finishing on every stop means the screen never stays in the back stack. Reopening it
		// reads the values from preferences again.
		finish();
	}
}
