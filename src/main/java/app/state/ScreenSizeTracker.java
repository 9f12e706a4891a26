/*
 * Records the latest screen size and reports a final width and height. When enabled, the final
 * size is the raw size; otherwise width becomes the longer side and height the shorter, and
 * checkChanged sets the changed flag. Enabled starts true and follows the Android 14 rule only
 * after refreshEnabled is called, which reads forced, so setForced must come first. Limits are
 * read only inside onSizeChanged while not enabled, so they must be set before the size arrives.
 */
package app.state;

import android.graphics.Point;
import android.os.Build;

public class ScreenSizeTracker {

    private final String TAG = ScreenSizeTracker.class.getSimpleName();

    private boolean forced = false;
    private boolean enabled = true;
    private boolean changed = false;
    private int rawWidth;
    private int rawHeight;
    private int limitWidth;
    private int limitHeight;
    private boolean limitsEnabled = false;

    private int width;
    private int height;

    private boolean isLegacyOrForced() {
        if (forced) {
            return true;
        }

        // Android14 미만.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }

        return false;
    }

    /**
     * Without limits, changed means the raw size was portrait: raw 1080x2400 gives width 2400, not
     * 1080, so true, while a square or landscape raw size gives false.
     */
    public void checkChanged() {
        if (!limitsEnabled) {
            if (width != rawWidth) {
                this.changed = true;
            } else {
                this.changed = false;
            }
        } else {
            // With limits on, a landscape limit pair or a landscape raw size keeps changed false;
            // only portrait limits with a portrait raw size set it true, for example limits
            // 1080x1920 with raw 1080x2400.
            if (limitWidth > limitHeight) {
                this.changed = false;
                return;
            }

            if (rawWidth > rawHeight) {
                // Rotation 된 상태이다. 유지되어야 함.
                this.changed = false;
                return;
            }

            //Normal 상태이다.
            this.changed = true;
        }
    }


    public boolean refreshEnabled() {
        this.enabled = isLegacyOrForced();
        return this.enabled;
    }

    // 최종 화면크기.
    public int getHeight() {
        return height;
    }

    // 최종 화면크기.
    public int getWidth() {
        return width;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isForced() {
        return forced;
    }

    public void onSizeChanged(Point size) {
        this.rawWidth = size.x;
        this.rawHeight = size.y;
        if (this.enabled) {
            this.width = size.x;
            this.height = size.y;
            this.changed = false;
        } else {
            this.width = Math.max(size.x, size.y);
            this.height = Math.min(size.x, size.y);

            checkChanged();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLimitsEnabled(boolean limitsEnabled) {
        this.limitsEnabled = limitsEnabled;
    }

    public void setLimits(int limitWidth, int limitHeight) {
        this.limitWidth = limitWidth;
        this.limitHeight = limitHeight;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }
}
