/*
 * Decides whether an external display is switched on and tells a listener when that answer
 * changes. The constructor fixes once whether the device qualifies at all. checkConnection first
 * scans presentation-category displays; only if none qualifies does it scan every display after
 * index 0. A display counts when it is on, is not named ScreenCapturingTool and passes
 * isDisplayRelevant. The new result is compared with the stored connected flag to pick which
 * listener callback fires, isConnected reads that flag without scanning, and logDisplays writes
 * the current display list to the listener's log.
 */
package app.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import app.util.KnoxLicenseHelper;

public class DisplayMonitor {

    private final String tag = DisplayMonitor.class.getSimpleName();
    private Context context = null;
    /**
     * May be null; every callback and log call below tests it first, so a null listener silently
     * turns the monitor into a plain query.
     */
    private DisplayListener listener = null;

    /**
     * Set by the constructor and never recomputed, so a device that fails the check reports
     * not-connected for this object's whole life.
     */
    private boolean samsungSupported = false;
    /**
     * Result of the last scan; checkConnection reads it as the previous value before overwriting
     * it, and that comparison decides which callback fires.
     */
    private boolean connected = false;

    public DisplayMonitor(Context context, DisplayListener listener) {
        this.context = context;
        this.listener = listener;
        updateSupport();
    }

    /**
     * All three must hold: Build.BRAND matches the literal ignoring case, isLegacySamsungDevice()
     * returns true, and the API level is Lollipop or newer; the first failing check returns false.
     */
    private boolean isSamsungSupported() {
        // samsung 디바이스에서만 동작 가능.
        if (Build.BRAND.compareToIgnoreCase("samsung") != 0) {
            return false;
        }

        if (!KnoxLicenseHelper.isLegacySamsungDevice()) {
            return false;
        }

        // 안드로이드 5이상.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        return true;
    }

    private void updateSupport() {
        samsungSupported = isSamsungSupported();
    }

    /**
     * Below Android S every name is accepted. From S on, the exact name Display is rejected and
     * only names containing Smart or TV pass, matched case-sensitively; for example Living Room TV
     * passes while HDMI Screen fails, though HDMI Screen would pass below S.
     */
    private boolean isDisplayRelevant(String displayName) {
        // standard android
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }

        // Android S or higher
        if (displayName.equals("Display")) {
            return false;
        }

        if (displayName.contains("Smart")) {
            return true;
        }

        if (displayName.contains("TV")) {
            return true;
        }

        return false;
    }

    public boolean checkConnection() {
        // An unsupported device returns false at once, with no listener callback.
        if (samsungSupported == false) {
            connected = false;
            return connected;
        }


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            connected = false;
            return connected;
        }

        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] pres = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

        boolean found = false;

        if (pres != null) {
            // The loop does not stop at the first match; a single qualifying display is enough to
            // set found.
            for (Display presentation : pres) {
                String name = presentation.getName();
                int state = presentation.getState();
                if (state == Display.STATE_ON) {
                    if (name.equals("ScreenCapturingTool") == false) {
                        if (isDisplayRelevant(name)) {
                            found = true;
                        }
                    }
                }
            }
        }

        if (!found) {
            Display[] displays = dm.getDisplays();

            if (displays != null) {
                // 0번째는 Main Display
                if (displays.length >= 2) {
                    // Starts at 1 to skip the main display; with fewer than two displays nothing
                    // is checked.
                    for (int i = 1; i < displays.length; ++i) {
                        Display display = displays[i];
                        String name = display.getName();
                        int state = display.getState();

                        if (state == Display.STATE_ON) {
                            if (name.equals("ScreenCapturingTool") == false) {
                                if (isDisplayRelevant(name)) {
                                    found = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Captured before connected is overwritten, so the branches below can tell a change from a
        // repeat.
        boolean prevConnected = connected;
        if (found) {
            connected = true;
        } else {
            connected = false;
        }


        if (!connected) {
            if (listener != null && prevConnected) {
                listener.log("Smart View Disconnected", false);
                listener.onDisconnected();
            } else if (listener != null && !prevConnected) {
                logDisplays();
                listener.onNoDisplay();
            }
        } else {
            // Staying connected fires nothing; only the switch from disconnected logs the display
            // list and calls onConnected.
            if (listener != null && !prevConnected) {
                logDisplays();
                listener.log("Smart View Connected", false);
                listener.onConnected();
            }
        }

        return connected;
    }

    /**
     * Returns the cached result of the last checkConnection and performs no scan of its own.
     */
    public boolean isConnected() {
        if (!samsungSupported) {
            connected = false;
        }
        return connected;
    }



    public void onStart() {

    }

    public void onStop() {

    }

    public void logDisplays() {
        if (!samsungSupported) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return;
        }

        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

        Display[] pres = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        Display[] displays = dm.getDisplays();

        int cnt = 0;
        if (pres != null) {
            for (Display presentation : pres) {
                String name = presentation.getName();
                int state = presentation.getState();
                if (state == Display.STATE_ON) {
                    if (name.equals("ScreenCapturingTool") == false ) {
                        if (listener != null) {
                            // Presentation lines are numbered from 1 by cnt, which only advances
                            // when a listener exists; the trailing number is the raw Display state
                            // value.
                            cnt += 1;
                            listener.log("Display(2) " + cnt + " " + name + " ," + state, false);
                        }

                    }
                }
            }
        }

        if (displays != null) {
            // Unlike checkConnection, this pass includes index 0 and applies no isDisplayRelevant
            // filter, so the log can list displays that do not count as connected.
            for (int i = 0; i< displays.length; ++i) {
                Display display = displays[i];
                String name = display.getName();
                int state = displays[i].getState();
                if (state == Display.STATE_ON) {
                    if (name.equals("ScreenCapturingTool") == false) {
                        if (listener != null) {
                            listener.log("Display(1) " + i + " " + name + " ," + state, false);
                        }
                    }
                }
            }
        }
    }


}
