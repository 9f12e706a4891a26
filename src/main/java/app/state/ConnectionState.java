/*
 * Tracks one connection phase as an int covering the RS link, the teacher link, reconnecting and
 * app closing, plus two readiness flags. Setters overwrite the phase without checking the previous
 * one, except disconnectTeacher, which is ignored once the app is closing or reconnecting; each
 * change is followed by notifyStateChanged. The active flag starts true and is cleared for good by
 * a reconnect, a teacher connection or any RS connect request after the first. The enabled flag is
 * read from preferences once, at construction, and isReady requires both flags.
 */
package app.state;

import android.content.Context;

import com.alledex.common.LogWriter;
import com.alledex.uclassremoconlogin.AppPreferences;

public class ConnectionState {

    private static final String TAG = ConnectionState.class.getSimpleName();

    // RS연결상태.
    public static final int STATE_INIT = 0; // 초기상태.
    public static final int STATE_RS_CONNECTING = 1;
    public static final int STATE_RS_CONNECTED = 2;
    public static final int STATE_RS_FAILED = 3;

    // Teacher 연결상태.
    public static final int STATE_TEACHER_CONNECTING = 4;
    public static final int STATE_TEACHER_CONNECTED = 5;
    public static final int STATE_TEACHER_FAILED = 6;
    public static final int STATE_TEACHER_DISCONNECTING = 7;

    // 앱상태.
    public static final int STATE_APP_CLOSING = 8;

    /**
     * Numbered above STATE_APP_CLOSING, so disconnectTeacher's >= test also blocks it during a
     * reconnect.
     */
    public static final int STATE_RECONNECT = 9;

    private Context context = null;
    private int state = STATE_INIT;
    private boolean active = true; // 한번 false로 설정되면 그 이후에는 false를 유지.
    private boolean enabled = true; // 시작해야 사용가능.

    public ConnectionState(Context context) {
        this.context = context;
        init();
    }

    /**
     * Runs only from the constructor, so a later change to the user-click-start preference is not
     * seen by this object.
     */
    private void init() {
        active = true;
        enabled = AppPreferences.isUserClickStart(context);
    }

    public void notifyStateChanged() {

    }

    public void setAppClosing() {
        state = STATE_APP_CLOSING;
        notifyStateChanged();
    }

    public void setRsFailed() {
        state = STATE_RS_FAILED;
        notifyStateChanged();
    }

    // RS 접속성공함.
    public void setRsConnected() {
        state = STATE_RS_CONNECTED;
        notifyStateChanged();
    }

    // RS 접속요청함.
    public void setRsConnecting() {
        // Only a request made from STATE_INIT keeps active true; a retry after STATE_RS_FAILED
        // (3), for example, clears it, and nothing sets it back.
        if (state != STATE_INIT) {
            active = false;
        }
        state = STATE_RS_CONNECTING;
        notifyStateChanged();
    }

    public void setReconnecting() {
        state = STATE_RECONNECT;
        active = false;
        notifyStateChanged();
    }

    public void setTeacherConnected() {
        state = STATE_TEACHER_CONNECTED;
        active = false;
        notifyStateChanged();
    }

    public void setTeacherConnecting() {
        state = STATE_TEACHER_CONNECTING;
        notifyStateChanged();
    }

    public void disconnectTeacher() {
        LogWriter lw = new LogWriter(context);
        // The log line is written before the guard, so ignored calls are still recorded together
        // with the current phase name.
        String log = "app connect changeTeacherDisconnecting call. cur:" + describeState(state);
        lw.writeLine(log, false);

        if (state >= ConnectionState.STATE_APP_CLOSING) {
            return;
        }

        state = STATE_TEACHER_DISCONNECTING;
        notifyStateChanged();
    }

    public void setTeacherFailed() {
        state = STATE_TEACHER_FAILED;
        notifyStateChanged();
    }

    public String getStateName() {
        return describeState(state);
    }

    /**
     * Maps any int, not only the current state, to its log name; values outside 0 to 9 give
     * unknown.
     */
    public String describeState(int state) {
        if (state == STATE_INIT) {
            return "init";
        } else if (state == STATE_RS_CONNECTING) {
            return "rs conneting";
        } else if (state == STATE_RS_CONNECTED) {
            return "rs connected";
        } else if (state == STATE_RS_FAILED) {
            return "rs failed";
        } else if (state == STATE_TEACHER_CONNECTING) {
            return "teacher connecting";
        } else if (state == STATE_TEACHER_CONNECTED) {
            return "teacher connected";
        } else if (state == STATE_TEACHER_FAILED) {
            return "teacher failed";
        } else if (state == STATE_TEACHER_DISCONNECTING) {
            return "teacher disconnecting";
        } else if (state == STATE_APP_CLOSING) {
            return "app closing";
        } else if (state == STATE_RECONNECT) {
            return "reconnect";
        }

        return "unknown";
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The phase is not consulted: a teacher failure, for example, leaves isReady true as long as
     * both flags still are.
     */
    public boolean isReady() {
        if (!enabled) {
            return false;
        }

        if (!active) {
            return false;
        }

        return true;
    }

    public boolean isTeacherConnected() {
        return (state == STATE_TEACHER_CONNECTED);
    }

    public boolean isTeacherFailed() {
        return (state == STATE_TEACHER_FAILED);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
