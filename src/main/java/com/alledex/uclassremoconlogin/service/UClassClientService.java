/*
 * A foreground service that drives the whole session from its main-thread handler. Worker threads
 * only post message codes: the relay-server TcpConnection, ClientComm's reader and writers, and
 * the UDP connect thread. The handler then updates connectionState, starts the teacher link or
 * stops the service. Login runs onStartCommand, checkPermissionsAndLogin, loginRs, the login
 * answer, then connectTeacher. Screen sharing runs alongside: captureListener stores each frame
 * under frameLock, and the writer threads pull changed tiles through getWriteMode. close tears
 * everything down once, guarded by closed, and both stop and onDestroy go through it.
 */
package com.alledex.uclassremoconlogin.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;
import app.display.DisplayListener;
import app.display.DisplayMonitor;
import app.state.ConnectionState;
import app.state.PermissionChecker;
import app.state.ScreenSizeTracker;
import com.alledex.common.LogWriter;
import com.alledex.common.ServiceLauncher;
import com.alledex.common.ToastHelper;
import com.alledex.uclassremoconlogin.AppPreferences;
import com.alledex.uclassremoconlogin.R;
import com.alledex.uclassremoconlogin.activity.UsageStateSettingActivity;
import com.alledex.uclassremoconlogin.connection.TcpConnection;
import com.alledex.uclassremoconlogin.urlscheme.UrlSchemeHandler;
import com.alledex.uclassremoconlogin.urlscheme.UrlSchemeParser;

import java.util.ArrayList;

/**
 * The class session: logs in to the relay server with the teacher ID (TcpConnection), then keeps the
 * link to the classroom PC through ClientComm, by TCP, relay or UDP as the login answer's mode says.
 * With the capture consent it shares the screen: ScreenCapture's frames become tiles on each stream tick.
 */
public class UClassClientService extends Service implements ConnectionListener {
    private static final String TAG = "UClassClientService";
    private static final String ACTION_PERMISSION_OK = "com.alledex.uclassremoconlogin_permission_ok";
    private static final String ACTION_APP_ICON_CLICK = "com.alledex.uclassremoconlogin_app_icon_click_while_service_is_running";
    private static final String CHANNEL_ID = "UClassClientService";
    private static final int RS_CONNECT_TIMEOUT = 10000;
    // TcpConnection's handler messages: 95 error text, 2102 UDP info, 2103 session, 2104 login answer.
    private static final int MSG_RS_ERROR = 95;
    private static final int MSG_RS_UDP_INFO = 2102;
    private static final int MSG_RS_SESSION = 2103;
    private static final int MSG_RS_LOGIN_ANSWER = 2104;
    // The service's own: the relay-server link ended, and the teacher link's events.
    private static final int MSG_RS_CLOSED = 1;
    private static final int MSG_TEACHER_CONNECTED = 2;
    private static final int MSG_TEACHER_FAILED = 3;
    private static final int MSG_TEACHER_LOST = 4;
    private static final int MSG_SESSION_END = 5;
    private static final int MSG_STREAM_START = 6;
    private static final int MSG_ASK_CONSENT = 7;
    /**
     * Tile edge used to size tileLoc. For example, a 1080 by 2340 frame gives ceil(1080/64) = 17
     * by ceil(2340/64) = 37, so 629 tiles.
     */
    private static final int TILE_SIZE = 64;
    /**
     * Bits per pixel given to nativeSetClientScreenDimension and nativeUpdateTileBitmap.
     */
    private static final int COLOR_BIT = 32;

    /**
     * Static, so isRunning answers for the whole process; set in onCreate and cleared in
     * onDestroy.
     */
    private static boolean running = false;

    ConnectionState connectionState;
    ClientComm clientComm;
    private PermissionChecker permissionChecker;
    private DisplayMonitor displayMonitor;
    private LogWriter logWriter;
    private TcpConnection rsConnection;
    /**
     * Latches the first answer of each login attempt so that a late or repeated 2104 or 2102, or
     * the closing of the link, is not acted on; loginRs clears it.
     */
    private boolean rsAnswered;
    /**
     * True from connectTeacher until the first connected report, so a second connected report, or
     * a failure after success, is ignored.
     */
    private boolean teacherConnecting;
    /**
     * Once set, the handler ignores every message and close returns at once.
     */
    private boolean closed;
    private String teacherId;
    private String rsIpAddress;
    private String rsPort;
    ScreenCapture screenCapture;
    private final ScreenSizeTracker screenSize = new ScreenSizeTracker();
    /** The settings' capture method, given to the capture as its capture type. */
    volatile int captureType;
    /** Sharing is on (URL scheme ScreenShare start/stop) and the screen is on. */
    private volatile boolean sharing = true;
    private volatile boolean screenOff;
    /** The capture consent is to be asked once the screen is on. */
    private boolean consentWaiting;
    /**
     * The latest captured frame and its tiles, guarded by frameLock: frameCount counts the frames,
     * sentCount is the count of the one last made into tiles.
     */
    private final Object frameLock = new Object();
    private Bitmap frame, tiles;
    private int[] tileLoc;
    private int frameCount, sentCount;

    public static boolean isRunning() {
        return running;
    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Worker threads can still post after close has cleared the queue; this check drops
            // those messages.
            if (closed) return;
            switch (msg.what) {
                case MSG_RS_ERROR:
                    failRs(msg.getData().getString("data"));
                    break;
                case MSG_RS_CLOSED:
                    // Only the current link counts: a replaced connection's closing report names
                    // the old object and is ignored, and a close after an answer is expected.
                    if (msg.obj == rsConnection && !rsAnswered) failRs(getString(R.string.rs_errorcode_1));
                    break;
                case MSG_RS_LOGIN_ANSWER:
                    if (rsAnswered) break;
                    rsAnswered = true;
                    connectionState.setRsConnected();
                    // For UDP the relay server gives its UDP info when asked: log in again in state 2.
                    if (rsConnection.mode == ClientComm.MODE_UDP) loginRs(2);
                    else connectTeacher(rsConnection.mode);
                    break;
                case MSG_RS_UDP_INFO:
                    if (rsAnswered) break;
                    rsAnswered = true;
                    // This UDP info answers the state-2 login, which loginRs started with
                    // rsAnswered cleared again.
                    connectTeacher(ClientComm.MODE_UDP);
                    break;
                case MSG_RS_SESSION:
                    log("relay server session " + rsConnection.sessionId, false);
                    break;
                case MSG_TEACHER_CONNECTED:
                    if (!teacherConnecting) break;
                    teacherConnecting = false;
                    connectionState.setTeacherConnected();
                    log("teacher connected, " + clientComm.describeState(), false);
                    break;
                case MSG_TEACHER_FAILED:
                    if (!teacherConnecting) break;
                    connectionState.setTeacherFailed();
                    log("teacher connect failed, " + clientComm.describeState(), false);
                    stop();
                    break;
                case MSG_TEACHER_LOST:
                    // Reconnects only from a connected link, so several loss reports for one drop
                    // start a single reconnect.
                    if (!connectionState.isTeacherConnected()) break;
                    connectionState.disconnectTeacher();
                    clientComm.reset();
                    connectionState.setReconnecting();
                    log("teacher link lost: reconnect", false);
                    // The reconnect logs in again from state 1, which replaces rsConnection and
                    // takes the mode from the new answer.
                    loginRs(1);
                    break;
                case MSG_SESSION_END:
                    stop();
                    break;
                case MSG_STREAM_START:
                    // The writers tick only for the teacher; each tick asks getWriteMode.
                    if (clientComm.getTargetType() == ClientComm.TARGET_TEACHER) clientComm.sendCode(ClientComm.MSG_103);
                    break;
                case MSG_ASK_CONSENT:
                    askConsent();
                    break;
            }
        }
    };

    /** Runs on ScreenCapture's thread: the image becomes the frame bitmap, captured with the capture type. */
    private final ScreenCapture.CaptureListener captureListener = new ScreenCapture.CaptureListener() {
        public void onImage(Image image) {
            Image.Plane plane = image.getPlanes()[0];
            int width = image.getWidth(), height = image.getHeight();
            synchronized (frameLock) {
                // Reallocated only when the captured size changes, so a steady stream reuses the
                // same bitmaps and tileLoc.
                if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
                    frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    tiles = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    tileLoc = new int[((width + TILE_SIZE - 1) / TILE_SIZE) * ((height + TILE_SIZE - 1) / TILE_SIZE)];
                }
                // The padding passed is row stride minus packed row width; for example, rowStride
                // 4352, pixelStride 4 and width 1080 give 4352 - 4320 = 32 bytes.
                CaptureScreen.nativeMakeBitmapFromCapturedImage(0, 0, frame, width, plane.getBuffer(), plane.getPixelStride(),
                        plane.getRowStride() - plane.getPixelStride() * width, 0);
                CaptureScreen.nativeCaptureScreen(captureType, 0, frame, 0);
                // Incremented under frameLock, so getWriteMode sees a new frame only after it is
                // fully written.
                frameCount++;
            }
        }

        public void onStopped() {
            // The capture has stopped, so the consent is asked for again from the main thread.
            handler.sendEmptyMessage(MSG_ASK_CONSENT);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("broadcast " + intent.getAction(), false);
            // A permission broadcast starts the login only when a teacher ID has arrived and no
            // login has started yet; other actions are only logged.
            if (ACTION_PERMISSION_OK.equals(intent.getAction()) && teacherId != null && rsConnection == null) {
                checkPermissionsAndLogin();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // startForeground comes first because a service started through startForegroundService
        // must call it soon.
        startForeground(1, notification());
        logWriter = new LogWriter(this);
        connectionState = new ConnectionState(this);
        permissionChecker = new PermissionChecker(this);
        displayMonitor = new DisplayMonitor(this, new DisplayListener() {
            public void log(String msg, boolean deep) {
                UClassClientService.this.log(msg, deep);
            }

            public void onConnected() {
            }

            public void onDisconnected() {
            }

            public void onNoDisplay() {
            }
        });
        clientComm = new ClientComm(this, this);
        screenCapture = new ScreenCapture(this, captureListener, null);
        // The capture thread starts now, but capturing waits for the consent that arrives in
        // onStartCommand.
        screenCapture.startThread();
        IntentFilter filter = new IntentFilter(ACTION_PERMISSION_OK);
        filter.addAction(ACTION_APP_ICON_CLICK);
        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private Notification notification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26, and creating one again with the same ID does not
            // duplicate it, so this can run on every onCreate.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name)).build();
    }

    /**
     * The login sends TeacherId, LastRsIpAddress, LastRsPort and the capture consent; a running
     * session gets UrlScheme, ShortcutSettings, MP_RESTART or a new consent, which screen sharing uses.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        // A start with a null intent or no extras does nothing, and START_NOT_STICKY keeps the
        // system from restarting the service after it is killed.
        if (extras == null) return START_NOT_STICKY;
        log("service start " + new ArrayList<>(extras.keySet()), false);
        if (extras.containsKey("ActivityResultData")) {
            // Settings are applied first so that startCapture receives the current screen size.
            applySettings();
            // the screen-capture consent
            log("capture start " + screenCapture.startCapture(screenSize.getWidth(), screenSize.getHeight(),
                    extras.getInt("ActivityResultCode"), extras.getParcelable("ActivityResultData")), false);
            handler.sendEmptyMessage(MSG_STREAM_START);
        }
        // One intent can carry several keys; they are handled in this order, with the login last.
        if (extras.containsKey("MP_RESTART")) askConsent();
        if (extras.containsKey("ShortcutSettings")) applySettings();
        if (extras.getString("UrlScheme") != null) {
            UrlSchemeParser parser = new UrlSchemeParser();
            parser.parse(extras.getString("UrlScheme"));
            // Starting a screen share also posts a stream start, because the ticks end once
            // getWriteMode has returned 0.
            if (parser.getCommandCode() == UrlSchemeHandler.CMD_SCREEN_SHARE_START) {
                sharing = true;
                handler.sendEmptyMessage(MSG_STREAM_START);
            } else if (parser.getCommandCode() == UrlSchemeHandler.CMD_SCREEN_SHARE_STOP) {
                sharing = false;
            }
        }
        // Only the first TeacherId is taken; later ones are ignored while the service runs.
        if (extras.getString("TeacherId") != null && teacherId == null) {
            teacherId = extras.getString("TeacherId");
            // When the extras are missing, the relay-server address saved in AppPreferences is
            // used.
            rsIpAddress = extras.getString("LastRsIpAddress", AppPreferences.getLastRsIpAddress(this));
            rsPort = extras.getString("LastRsPort", AppPreferences.getLastRsPort(this));
            checkPermissionsAndLogin();
        }
        return START_NOT_STICKY;
    }

    /** A missing permission is asked for first; its broadcast brings the login. */
    private void checkPermissionsAndLogin() {
        int state = permissionChecker.refreshPermissions();
        if (permissionChecker.isReady()) {
            loginRs(1);
            return;
        }
        // Each call asks for one permission only: write access first, then usage stats, and
        // overlay for any other state.
        askUser(state == PermissionChecker.STATE_NO_WRITE ? UsageStateSettingActivity.TYPE_WRITE
                : state == PermissionChecker.STATE_NO_USAGE ? UsageStateSettingActivity.TYPE_USAGE_STATS
                : UsageStateSettingActivity.TYPE_OVERLAY);
    }

    /** UsageStateSettingActivity asks the user for a permission or the capture consent of this Type. */
    private void askUser(String type) {
        startActivity(new Intent(this, UsageStateSettingActivity.class).putExtra("Type", type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The capture consent is asked again with the screen on: UsageStateSettingActivity, stopped while the
     * screen is off or locked, sends MP_RESTART, so that request waits for onScreenOn.
     */
    private void askConsent() {
        // Set from screenOff on every call, so a request made with the screen on clears an earlier
        // waiting flag.
        consentWaiting = screenOff;
        log(consentWaiting ? "consent asked once the screen is on" : "ask the capture consent again", false);
        if (!consentWaiting) askUser(UsageStateSettingActivity.TYPE_MEDIA_PROJECTION);
    }

    /**
     * The settings' capture method is the capture type; the screen-inverse flag keeps the display's own
     * orientation (ScreenSizeTracker forced) instead of the landscape size. A running capture takes the new size.
     */
    private void applySettings() {
        captureType = AppPreferences.getShortcutSettingsCaptureMethod(this);
        screenSize.setForced(AppPreferences.isScreenInverse(this));
        screenSize.refreshEnabled();
        // Uses the real display size, system bars included, from ServiceLauncher.
        screenSize.onSizeChanged(ServiceLauncher.getDisplaySize(this));
        ClientComm.nativeSetClientScreenDimension(screenSize.getWidth(), screenSize.getHeight(), COLOR_BIT);
        screenCapture.onResize(screenSize.getWidth(), screenSize.getHeight());
        log("capture type " + captureType + ", screen " + screenSize.getWidth() + "x" + screenSize.getHeight(), false);
    }

    /** State 1 ends with the login answer (2104); state 2 asks for the UDP info (2102). */
    private void loginRs(int state) {
        if (state == 1) connectionState.setRsConnecting();
        // Cleared before the new connection starts so that its first answer is accepted.
        rsAnswered = false;
        // Only one relay-server link runs at a time: the old one is disconnected before it is
        // replaced.
        if (rsConnection != null) rsConnection.disconnect();
        rsConnection = new TcpConnection(handler, rsIpAddress, rsPort, teacherId, teacherId, RS_CONNECT_TIMEOUT) {
            @Override
            public void run() {
                super.run();
                // The connection itself goes in obj, so the handler can tell whether this link is
                // still the current one.
                handler.obtainMessage(MSG_RS_CLOSED, this).sendToTarget();
            }
        };
        rsConnection.setContext(this);
        rsConnection.setState(state);
        // Each login points ClientComm at the new connection's callbacks.
        clientComm.setClientCallback(rsConnection.callbacks);
        rsConnection.start();
    }

    private void connectTeacher(int mode) {
        String host = rsConnection.getHost();
        int port = rsConnection.getPort();
        // Any mode other than UDP or relay, such as an unknown value in the login answer, falls
        // back to TCP.
        if (mode != ClientComm.MODE_UDP && mode != ClientComm.MODE_RELAY) mode = ClientComm.MODE_TCP;
        connectionState.setTeacherConnecting();
        teacherConnecting = true;
        clientComm.setTargetType(ClientComm.TARGET_TEACHER);
        log("teacher " + host + ":" + port + " mode " + mode, false);
        clientComm.open(0, mode);
        clientComm.setRemoconInfo(host, port, mode);
        if (mode == ClientComm.MODE_TCP) {
            clientComm.connectTcp(host, port);
        } else if (mode == ClientComm.MODE_RELAY) {
            clientComm.connectRelay(host, port);
        } else {
            clientComm.initialize();
            // Only the address the relay server reported is tried; the device's own addresses from
            // getLocalAddresses are not added.
            String localIp = rsConnection.callbacks.localIp;
            ArrayList<String> addresses = new ArrayList<>();
            addresses.add(localIp);
            String sessionId = rsConnection.sessionId;
            String sessionKey = rsConnection.sessionKey;
            // The UDP connect probes local ports, which must not run on the main thread.
            new Thread(() -> {
                // A failed UDP connect is reported through the handler like any other teacher
                // failure.
                if (!clientComm.connectUdp(sessionId, sessionKey, host, port, addresses)) onUdpConnectFailed();
            }).start();
        }
    }

    private void failRs(String message) {
        connectionState.setRsFailed();
        log(message, false);
        // The message is shown as a toast before the service stops.
        new ToastHelper().showToast(this, message);
        stop();
    }

    private void stop() {
        log("service stops", false);
        close();
        stopSelf();
    }

    /** Closes ClientComm and the relay-server link; the state becomes app closing. */
    private void close() {
        // Runs only once, even though stop and then onDestroy both call it.
        if (closed) return;
        closed = true;
        connectionState.setAppClosing();
        // Queued messages are dropped before the links close, so no handler step runs against a
        // closed ClientComm.
        handler.removeCallbacksAndMessages(null);
        // unregisterReceiver throws when the receiver is not registered, and the closed flag keeps
        // this from running twice.
        unregisterReceiver(receiver);
        if (rsConnection != null) rsConnection.disconnect();
        screenCapture.destroy();
        clientComm.close();
        clientComm.cleanup();
    }

    @Override
    public void onDestroy() {
        close();
        // Cleared after close, so isRunning stays true during teardown.
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void log(String message, boolean important) {
        Log.i(TAG, message);
        // Worker threads and the main thread all log through one LogWriter, so writes are
        // serialized on it.
        synchronized (logWriter) {
            logWriter.writeLine(message, important);
        }
    }

    /** The frames, and a consent request, wait while the screen is off. */
    @Override
    public void onScreenOff() {
        screenOff = true;
    }

    @Override
    public void onScreenOn() {
        screenOff = false;
        // The ticks may have ended while the screen was off, since getWriteMode returned 0 then;
        // this restarts them.
        handler.sendEmptyMessage(MSG_STREAM_START);
        // A consent request that askConsent postponed is made now.
        if (consentWaiting) handler.sendEmptyMessage(MSG_ASK_CONSENT);
    }

    @Override
    public void onWifiDisplayStateChanged() {
        displayMonitor.checkConnection();
    }

    @Override
    public void onMessage2() {
    }

    @Override
    public boolean onMessage3() {
        return false;
    }

    @Override
    public void onMessage50() {
    }

    @Override
    public void onMessage101() {
    }

    @Override
    public void onMessage103() {
    }

    @Override
    public void onMessage104() {
    }

    @Override
    public void onMessage106() {
    }

    @Override
    public void onMessage107() {
    }

    @Override
    public void onMessage109() {
    }

    @Override
    public void onMessage110() {
    }

    @Override
    public void onMessage302() {
    }

    @Override
    public void onMessage303() {
    }

    @Override
    public void onTeacherUserExit() {
        // Both teacher-side endings stop the service through the main handler.
        handler.sendEmptyMessage(MSG_SESSION_END);
    }

    @Override
    public void onTeacherForcedEnd() {
        handler.sendEmptyMessage(MSG_SESSION_END);
    }

    @Override
    public void onProgress(int progress) {
    }

    /** TCP reports its successful connect here. */
    @Override
    public void onConnecting() {
        handler.sendEmptyMessage(MSG_TEACHER_CONNECTED);
    }

    @Override
    public void onConnected() {
        handler.sendEmptyMessage(MSG_TEACHER_CONNECTED);
    }

    @Override
    public void onConnectFailed() {
        handler.sendEmptyMessage(MSG_TEACHER_FAILED);
    }

    @Override
    public void onDisconnected() {
        handler.sendEmptyMessage(MSG_TEACHER_LOST);
    }

    @Override
    public void onTimeout() {
        // A timeout is treated as a lost link, so it reconnects when the link was connected.
        handler.sendEmptyMessage(MSG_TEACHER_LOST);
    }

    @Override
    public void onUdpFailed() {
        handler.sendEmptyMessage(MSG_TEACHER_FAILED);
    }

    @Override
    public void onThreadStart() {
    }

    @Override
    public void onThreadEnd() {
    }

    /**
     * Asked before each stream tick (103): the latest frame's changed tiles go to ClientComm. 1 writes 103
     * (some tiles), 2 writes 109 (every tile), -1 writes nothing (no new frame, or no tile changed), 0
     * writes nothing and stops the ticks (sharing stopped, screen off or no capture).
     */
    @Override
    public int getWriteMode() {
        // Called on writer threads, which is why sharing and screenOff are volatile.
        if (!sharing || screenOff || screenCapture.getState() != ScreenCapture.STATUS_RUNNING) return 0;
        synchronized (frameLock) {
            // Equal counts mean no frame has arrived since the last tiles; for example, 30
            // captured and 30 sent gives -1.
            if (sentCount == frameCount) return -1;
            // Marked as sent before comparing, so a frame with no changed tiles is never compared
            // again.
            sentCount = frameCount;
            // frame is non-null here, because frameCount differs from sentCount only after onImage
            // has allocated it.
            int width = frame.getWidth(), height = frame.getHeight();
            int changed = CaptureScreen.nativeCompareBitmap(frame, width, height, TILE_SIZE, 0, tileLoc, tiles);
            if (changed == 0) return -1;
            CaptureScreen.nativeMakeTileBitmap(frame, tiles, width, height, TILE_SIZE, tileLoc, changed);
            ClientComm.nativeUpdateTileBitmap(new Bitmap[] {tiles}, width, height, COLOR_BIT);
            // For example, with 629 tiles, 40 changed tiles give 1 and all 629 give 2.
            return changed < tileLoc.length ? 1 : 2;
        }
    }

    @Override
    public void onWriteTick() {
    }

    /** The link is up once its reader starts (the writer runs by then): the stream ticks start. */
    @Override
    public void onReadStart() {
        handler.sendEmptyMessage(MSG_STREAM_START);
    }

    @Override
    public void onReadLost() {
        // A lost read ends in the same reconnect as a disconnect.
        handler.sendEmptyMessage(MSG_TEACHER_LOST);
    }

    @Override
    public void onReadStopped() {
    }

    @Override
    public void onRelayStarted() {
        handler.sendEmptyMessage(MSG_STREAM_START);
    }

    @Override
    public void onReadClosed() {
    }

    @Override
    public void onStatusMessage(String message, boolean important) {
        log(message, important);
    }

    @Override
    public void onMessageLoopStart() {
    }

    @Override
    public void onMessageLoopStop() {
    }

    /** The UDP writer's tick question, answered as getWriteMode. */
    @Override
    public int prepareTouchEvent() {
        return getWriteMode();
    }

    @Override
    public void onStreamWrite() {
    }

    @Override
    public void onUdpReaderStart() {
        // The UDP reader's start begins the stream ticks, as for TCP and relay.
        handler.sendEmptyMessage(MSG_STREAM_START);
    }

    @Override
    public void onUdpReaderStop() {
    }

    @Override
    public void onUdpDisconnected() {
        // A UDP disconnect is handled as a lost link and leads to a new relay-server login.
        handler.sendEmptyMessage(MSG_TEACHER_LOST);
    }

    @Override
    public void onUdpConnectFailed() {
        handler.sendEmptyMessage(MSG_TEACHER_FAILED);
    }

    @Override
    public void onUdpClose(String message, boolean important) {
        log(message, important);
    }
}
