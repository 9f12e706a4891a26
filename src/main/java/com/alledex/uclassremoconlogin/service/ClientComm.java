/*
 * Wraps the statically loaded native client library with Java-side bookkeeping of connection
 * state, target and transport, and sends outgoing codes through one of three helpers (TCP, UDP or
 * relay) chosen by connectionType. handleEvent hands incoming message codes to a
 * ConnectionListener, which also receives every log line written here. The class also listens to
 * NetworkInfoMonitor and to shutdown, screen and wifi-display broadcasts, and turns network
 * snapshots into log text, a diagnosis string and a quality label. The expected order is
 * construct, open, connectTcp/connectUdp/connectRelay, then send; close unregisters the receiver,
 * runs reset and nativeClose, then stops the helpers and returns the state to STATE_NONE.
 */
package com.alledex.uclassremoconlogin.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import app.util.KnoxLicenseHelper;
import client.ClientCallback;
import com.alledex.common.NetworkInfoMonitor;
import com.alledex.common.NetworkInfoMonitor.NetworkInfo;

import java.util.ArrayList;

public class ClientComm implements NetworkInfoMonitor.NetworkListener {
    private static final String TAG = "ClientComm";

    private final Object lock = new Object();

    static {
        // The libraries load when the class initializes, so they are present before any native
        // method below can run. UClassRemoconLogin loads on every device, while LaunchRemoconLogin
        // loads only when the legacy-device check returns false. If a library cannot be found,
        // class initialization fails and the constructor is never reached.
        if (!KnoxLicenseHelper.isLegacySamsungDevice()) {
            System.loadLibrary("LaunchRemoconLogin");
        }
        System.loadLibrary("UClassRemoconLogin");
    }

    public static final int STATE_CONNECTED = 2;

    public static final int TARGET_RS = 10;

    public static final int TARGET_TEACHER = 11;

    public static final int TARGET_SLAVE = 12;

    public static final int STATE_DISCONNECTED = 3;

    /**
     * The constant groups are interleaved and some share values. For example, EVENT_300 and
     * NOTICE_300 are both 300, and MSG_107 equals EVENT_107. handleEvent matches only the number,
     * so an incoming 302 or 303 reaches the EVENT_302/EVENT_303 cases no matter which group the
     * sender had in mind.
     */
    public static final int EVENT_107 = 107;
    public static final int EVENT_108 = 108;
    public static final int EVENT_109 = 109;
    public static final int EVENT_150 = 150;
    public static final int EVENT_201 = 201;
    public static final int EVENT_202 = 202;
    public static final int EXIT_NONE = -1;
    public static final int EXIT_0 = 0;
    public static final int EVENT_300 = 300;
    public static final int EXIT_1 = 1;
    public static final int EVENT_301 = 301;
    public static final int EXIT_2 = 2;
    public static final int EVENT_302 = 302;
    public static final int STATUS_NONE = -1;
    public static final int EVENT_303 = 303;
    public static final int STATUS_0 = 0;
    public static final int EVENT_304 = 304;
    public static final int STATUS_1 = 1;
    public static final int EVENT_305 = 305;
    public static final int STATUS_2 = 2;
    public static final int NOTICE_300 = 300;
    public static final int MSG_NONE = -1;
    public static final int NOTICE_301 = 301;
    public static final int MSG_0 = 0;

    public static final int RESULT_0 = 0;
    public static final int MSG_SERVER_VERSION = 1;
    public static final int RESULT_1 = 1;
    public static final int MSG_2 = 2;
    public static final int RESULT_2 = 2;
    public static final int MSG_3 = 3;
    public static final int RESULT_4 = 4;
    public static final int MSG_TEACHER_FORCED_END = 29;
    public static final int RESULT_5 = 5;
    public static final int MSG_50 = 50;
    /**
     * The MODE_ values are used in three places: as connectMode, as connectionType, and as the
     * argument reset passes to nativeSocketClose for each transport.
     */
    public static final int MODE_NONE = 0;
    public static final int MSG_51 = 51;
    public static final int MODE_TCP = 1;
    public static final int MSG_52 = 52;
    public static final int MODE_UDP = 2;
    public static final int MSG_101 = 101;
    public static final int MODE_RELAY = 3;
    public static final int MSG_103 = 103;
    public static final int MSG_104 = 104;
    public static final int MSG_106 = 106;
    public static final int MSG_107 = 107;
    public static final int MSG_109 = 109;
    public static final int MSG_110 = 110;
    public static final int MSG_TEACHER_USER_EXIT = 157;
    public static final int CMD_14 = 14;
    public static final int CMD_20 = 20;
    public static final int CMD_21 = 21;
    public static final int CMD_22 = 22;
    public static final int CMD_23 = 23;
    public static final int CMD_24 = 24;
    public static final int CMD_25 = 25;
    public static final int CMD_26 = 26;
    public static final int CMD_27 = 27;
    public static final int CMD_28 = 28;
    public static final int CMD_29 = 29;
    public static final int CMD_30 = 30;
    public static final int CMD_31 = 31;
    public static final int CMD_32 = 32;
    public static final int CMD_33 = 33;
    public static final int CMD_34 = 34;

    public static final int CMD_36 = 36;
    public static final int CMD_37 = 37;
    public static final int EVENT_101 = 101;
    public static final int STATE_NONE = -1;
    public static final int EVENT_103 = 103;
    public static final int STATE_OPENED = 0;
    public static final int EVENT_105 = 105;
    public static final int STATE_CONNECTING = 1;
    public static final int EVENT_106 = 106;
    /**
     * Starts at -1 in the constructor. handleEvent sets it to 2 on a teacher exit or forced end,
     * and reset raises it to 1 only when it is 0. open hands the current value to nativeOpen, so a
     * later session sees how the previous one ended.
     */
    private int exitCode;

    /**
     * Only connectUdp reads this field, and only to refuse to start when it is null;
     * setClientCallback is the only place it is set.
     */
    private ClientCallback clientCallback = null;
    private final Context context;
    private TcpConnectionManager tcpConnection = null;
    private UdpConnectionManager udpConnection = null;
    private ConnectionController relayConnection = null;

    private String host;
    private int port;
    /**
     * connectionType decides which helper sendCode and sendCodeWithValue use, while connectMode
     * only records which connect method ran last. connectRelay changes connectMode but not
     * connectionType.
     */
    private int connectionType = MODE_TCP;

    private int connectMode = MODE_NONE;

    private final ConnectionListener listener;
    /**
     * -1 none, 0 opened, 1 connecting, 2 connected, 3 disconnected, as the STATE_ constants name
     * them.
     */
    private int connectionState;
    private int targetType;

    public boolean running;

    private long lastConnectTime = System.currentTimeMillis();

    /**
     * While true, sends are dropped and screen on/off broadcasts are ignored. close sets it for
     * the duration of teardown, reset clears it, and the shutdown branch of the receiver sets it.
     */
    private boolean closing;

    /**
     * The same object is passed to all three connection helpers in the constructor, so it is the
     * one monitor they have in common.
     */
    public Object syncObject = new Object();

    /**
     * Holds "0" until a MSG_SERVER_VERSION event makes handleEvent read the value from the native
     * library.
     */
    public String serverVersion = "0";
    public int getExitCode() {
        return  exitCode;
    }

    private NetworkInfoMonitor networkMonitor;

    /**
     * The field is not final because it is set to null once unregistered. close and cleanup test
     * for that null, so each unregisters the receiver at most once.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SHUTDOWN)) {
                listener.log("SHUTDOWN", false);
                try {
                    // The receiver unregisters itself first, so later broadcasts are not delivered
                    // during the one-second wait. Exceptions from unregistering, such as the
                    // receiver already being gone, are swallowed.
                    context.unregisterReceiver(screenReceiver);
                } catch (Exception ignored) {
                }
                screenReceiver = null;
                listener.log("shutdown", false);
                try {
                    // A receiver registered without a handler runs on the main thread, so this
                    // sleep blocks that thread for 1000 ms before closing is set and nativeClose
                    // runs. This path calls nativeClose directly and does not go through close()
                    // or reset().
                    SystemClock.sleep(1000L);
                } catch (Exception ignored) {
                }
                closing = true;
                nativeClose();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen broadcasts are reported to the listener only while no close is in
                // progress.
                if (!closing) {
                    listener.log("screen off", false);
                    listener.onScreenOff();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if (!closing) {
                    listener.log("screen on", false);
                    listener.onScreenOn();
                }
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                if (!closing) {
                    listener.log("3G or wifi disable", false);
                    listener.log(getActiveAddress(), false);
                }
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Wi-Fi 네트워크 상태 변경은 처리하지 않음
            } else if (action.equals("com.samsung.intent.action.WIFI_DISPLAY_SOURCE_STATE")) {
                // Unlike the screen branches, this branch has no closing check, so the listener is
                // told about wifi-display changes even during teardown.
                listener.onWifiDisplayStateChanged();
            }
        }
    };

    /**
     * Fields are set first, because logNetworkStatus already calls listener and networkMonitor.
     * Then the network listener and broadcast receiver are registered, and only after that are the
     * three helpers built, each given this object, the listener and syncObject. cleanup or
     * stopNetworkMonitoring are the shown ways to undo the monitor registration.
     */
    @RequiresApi(21)
    public ClientComm(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
        this.connectionState = STATE_NONE;
        this.targetType = TARGET_RS;
        this.closing = false;
        // -1 is the same value as EXIT_NONE, meaning no session has ended yet.
        this.exitCode = -1;

        // 네트워크 모니터링 초기화
        networkMonitor = NetworkInfoMonitor.getInstance(context);
        networkMonitor.addListener(this);

        // 초기 네트워크 상태 로깅
        logNetworkStatus();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction("com.samsung.intent.action.WIFI_DISPLAY_SOURCE_STATE");
        // The receiver is registered before the connection objects are built, so a shutdown
        // broadcast can arrive while they are still null.
        ContextCompat.registerReceiver(context, screenReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
        this.tcpConnection = new TcpConnectionManager(this, listener, syncObject);
        this.udpConnection = new UdpConnectionManager(this, listener, syncObject);
        this.relayConnection = new ConnectionController(this, listener, syncObject);
    }

    /**
     * Every native method here is static and takes no ClientComm argument, so the native side
     * cannot tell two ClientComm instances apart by receiver.
     */
    public static native boolean nativeSocketClose(int runThreadCount);

    public static native boolean nativeClose();

    public static native boolean nativeIsConnected();

    public static native void nativeSetConnectionCallback(String callbackName);

    /**
     * Passes 2 to UdpConnectionManager.setConnectState when connected is true and 3 when it is false.
     */
    public static void ConnectCallback(boolean connected) {
        if (connected) {
            UdpConnectionManager.setConnectState(UdpConnectionManager.STATE_CONNECTED);
        } else {
            UdpConnectionManager.setConnectState(UdpConnectionManager.STATE_CLOSED);
        }
    }

    public static native String nativeGetServerVersion();

    public static native boolean nativeSetRemoconInfo(int aParamType);

    public static native boolean nativeSocketOpen(int runThreadCount);

    public static native boolean nativeOpen(int aPlatformCode, int aCommType, int exitCode);

    public static native boolean nativeConnect(String aIP, int aPortNo);

    public static native void nativeSetFullRelayInfo(String hostAddress, int portNo);

    public static native void nativeSetTeacherId(String serviceIp);

    public static native boolean nativeInitialize();

    public static native boolean nativeRead();

    public static native int nativeReadPacketList();

    public static native int nativeReadSync();

    public static native boolean nativeIsInitializeUDP();

    public static native boolean nativeConnectionUDP(
            ArrayList<String> ips,
            int portInt,
            String uclassSid,
            String name,
            String sdkVersion,
            int connectionTimeOut);

    public static native int nativeReceiveProcUDP();

    public static native boolean nativeWrite(int msgFlag, int commType);

    public static native int nativeGetLastReadMsgCode();

    public static native int nativeGetLastReadType();

    public static native int nativeGetLastReadPacketListMsgCode();

    public static native int nativeGetLastErrorCode();

    public static native String nativeGetLastErrorMsg();

    public static native void nativeInitMouseData(int size);

    public static native void nativeFreeMouseData();

    public static native void nativeAddMouseData(int x, int y, int action);

    public static native void nativeBeginMouseDataTransaction();

    public static native void nativeAddMouseDataTransaction(int x, int y, int action);

    public static native void nativeEndMouseDataTransaction(boolean ignore);

    public static native void nativeInitKeyData(int size);

    public static native void nativeFreeKeyData();

    public static native void nativeAddKeyData(int[] keys, int key);

    public static native void nativeSetClientScreenDimension(int screenWidth, int screenHeight, int colorBit);

    public static native void nativeGetScreenDimension(ScreenDimension screenDimension);

    public static native String nativeGetTeacherPrivateIp();

    public static native int nativeGetTeacherPrivatePort();

    public static native String nativeGetTeacherPublicIp();

    public static native int nativeGetTeacherPublicPort();

    public static native String nativeGetTeacherMonitorInfo();

    public static native String nativeGetTeacherMonitorSimpleInfo();

    public static native void nativeSetServiceMode(int serviceMode, int apiLevel);

    public static native void nativeSetLibDir(String libDir);

    public static native int nativeGetRemoteControlSliceWidth();

    public static native int nativeGetRemoteControlSliceHeight();

    public static native void nativeUpdateTileBitmap(Bitmap[] tiles, int screenWidth, int screenHeight, int colorBit);

    public static native int nativeGetCaptureType();

    public static native void nativeSetRemoteControlImgSize(int dwWidth, int dwHeight);

    public static native String nativeGetRemoteControlSelectMonitorInfo();

    public static native void nativeSetRemoteControlMonitorSelect(int monitor);

    public static native int nativeGetShareToStudentOnOff();

    public static native int nativeGetTouchOnOff();

    public static native long nativeGetBroadDrawSeq();

    public static native long nativeGetRecvBroadDrawSeq();

    public static native int nativeGetRSErrorCode();

    public static native String nativeGetRSErrorMsg();

    /**
     * A plain mutable holder with no constructor logic. No Java code shown here writes it; an
     * instance is handed to nativeGetScreenDimension.
     */
    public static class ScreenDimension {
        public int colorBit;
        public int screenHeight;
        public int screenWidth;
        public int remoteControlSliceHeight;
        public int remoteControlSliceWidth;
    }

    /**
     * Returns true only for MSG_TEACHER_USER_EXIT (157) and MSG_TEACHER_FORCED_END (29), or
     * whatever onMessage3 returns for MSG_3. Every other listed code, and any unlisted one,
     * returns false. For example, aType 1 stores the native server version and returns false, and
     * aType 999 hits the default and also returns false.
     */
    public boolean handleEvent(int aType) {
        switch (aType) {
            case MSG_107:
                listener.onMessage107();
                break;
            case MSG_109:
                listener.onMessage109();
                break;
            case MSG_110:
                listener.onMessage110();
                break;
            case MSG_TEACHER_USER_EXIT:
                listener.log("Teacher user exit", false);
                // exitCode is set before the listener runs, so getExitCode already returns 2
                // inside onTeacherUserExit.
                exitCode = 2;
                listener.onTeacherUserExit();
                return true;
            case MSG_103:
                listener.onMessage103();
                break;
            case MSG_104:
                listener.onMessage104();
                break;
            case MSG_106:
                listener.onMessage106();
                break;
            case MSG_101:
                listener.onMessage101();
                break;
            case MSG_50:
                listener.onMessage50();
                break;
            case MSG_TEACHER_FORCED_END:
                listener.log("Teacher Forced End", false);
                exitCode = 2;
                listener.onTeacherForcedEnd();
                return true;
            case MSG_2:
                listener.onMessage2();
                break;
            case MSG_3:
                // This is the only case where the listener decides the return value.
                return listener.onMessage3();
            case MSG_SERVER_VERSION:
                this.serverVersion = nativeGetServerVersion();
                break;
            case EVENT_303:
                listener.onMessage303();
                break;
            case EVENT_302:
                listener.onMessage302();
                break;
            default:
                return false;
        }

        return false;
    }

    /**
     * The native call gets connectionType. On success the assignment sets STATE_OPENED, and the
     * comparison that follows is then true, so the method returns exactly what nativeSocketOpen
     * returned. On failure connectionState is left unchanged.
     */
    public boolean openSocket() {
        return nativeSocketOpen(connectionType) ? (connectionState = STATE_OPENED) == STATE_OPENED : false;
    }

    /**
     * Only acts when connectionState is STATE_NONE; in any other state, including connected, it
     * returns true without reopening. close and reset put the state back to STATE_NONE, so a new
     * open is possible after them.
     */
    public boolean open(int aPlatformCode, int aCommType) {
        if (connectionState != STATE_NONE) {
            return true;
        } else {
            // The native side is told the native-library directory before the service mode and
            // nativeOpen, which keeps the setup order fixed.
            nativeSetLibDir(context.getApplicationInfo().nativeLibraryDir);

            // The branches are tested in order. A legacy device below API 35 uses mode 1 with its
            // API level; otherwise mode 2 when READ_FRAME_BUFFER is granted to this package;
            // otherwise mode 0.
            if (KnoxLicenseHelper.isLegacySamsungDevice() && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                nativeSetServiceMode(1, KnoxLicenseHelper.getApiLevel());
            } else if (context.getPackageManager().checkPermission("android.permission.READ_FRAME_BUFFER", context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "get rfb");
                nativeSetServiceMode(2, 0);
            } else {
                Log.i(TAG, "rooting");
                nativeSetServiceMode(0, 0);
            }

            boolean open = nativeOpen(aPlatformCode, aCommType, exitCode);
            if (open) {
                // The state moves to STATE_OPENED only on success. After a failed nativeOpen it
                // stays STATE_NONE, so the next call tries again.
                connectionState = STATE_OPENED;
            }
            return open;
        }
    }

    /**
     * Choosing the branch: connectionType 1 sends through tcpConnection and 2 through
     * udpConnection, and any other value, MODE_RELAY or MODE_NONE alike, goes to relayConnection.
     * Each path does nothing unless the state is STATE_CONNECTED and no close is running, so codes
     * sent before connecting or during teardown are lost rather than queued.
     */
    public void sendCode(int type) {
        if (connectionType == MODE_TCP) {
            if (tcpConnection == null || connectionState != STATE_CONNECTED || closing) {
                return;
            }

            tcpConnection.sendSignal(type);
        } else if (connectionType == MODE_UDP) {
            if (udpConnection == null || connectionState != STATE_CONNECTED || closing) {
                return;
            }

            udpConnection.sendMessage(type);
        } else if (relayConnection != null && connectionState == STATE_CONNECTED && !closing) {
            relayConnection.sendCode(type);
        }
    }

    /**
     * Uses the same transport choice and the same guards as sendCode. value goes unchanged to the
     * TCP and UDP "Delayed" methods and to the relay's sendCodeWithValue.
     */
    public void sendCodeWithValue(int type, long value) {
        if (connectionType == MODE_TCP) {
            if (tcpConnection == null || connectionState != STATE_CONNECTED || closing) return;

            tcpConnection.sendSignalDelayed(type, value);
        } else if (connectionType == MODE_UDP) {
            if (udpConnection == null || connectionState != STATE_CONNECTED || closing) return;

            udpConnection.sendMessageDelayed(type, value);
        } else if (relayConnection != null && connectionState == STATE_CONNECTED && !closing) {
            relayConnection.sendCodeWithValue(type, value);
        }
    }

    public void refreshNetworkStatus() {
        logNetworkStatus();
        // The snapshot fetched here is discarded; only the log written by logNetworkStatus
        // remains.
        getNetworkInfo();
    }

    /**
     * 현재 네트워크 상태 정보를 가져옴
     */
    private void getNetworkInfo() {
        networkMonitor.getNetworkInfo();
    }

    /**
     * 현재 활성 네트워크 타입 반환
     */
    public String getNetworkType() {
        return networkMonitor.getNetworkType();
    }

    public boolean hasWifi() {
        return networkMonitor.hasWifi();
    }

    public boolean hasEthernet() {
        return networkMonitor.hasEthernet();
    }

    /**
     * 네트워크 연결 가능 여부
     */
    public boolean isConnected() {
        return networkMonitor.isConnected();
    }

    public boolean isWeakSignal() {
        return networkMonitor.isWeakSignal();
    }

    /**
     * 현재 네트워크의 권장 품질 설정 반환
     */
    public String getRecommendedQuality() {
        // Ethernet takes priority over everything. With wifi, the thresholds are strict less-than
        // on download Kbps: 800 gives Low, 3000 gives Standard, 24999 gives High and 25000 gives
        // Ultra (1080p), while a weak signal gives Low at any speed. Cellular is reached only when
        // there is neither wifi nor ethernet, and any other active type gives Low.
        NetworkInfo info = networkMonitor.getNetworkInfo();

        if (info.hasEthernet()) {
            return "Ultra (1080p+)";
        }

        if (info.hasWifi()) {
            int speed = info.wifiDownloadKbps;

            if (info.isWeakSignal() || speed < 1000) { // 1 Mbps 미만
                return "Low (240p)";
            }

            if (speed < 5000) { // 5 Mbps 미만
                return "Standard (480p)";
            }

            if (speed < 25000) { // 25 Mbps 미만
                return "High (720p)";
            }

            return "Ultra (1080p)";
        }

        if (info.activeType.equals("CELLULAR")) {
            return "Standard (480p)";
        }

        return "Low (240p)";
    }

    /**
     * WiFi 속도 반환
     */
    public int getWifiSpeed() {
        return networkMonitor.getWifiSpeed();
    }

    /**
     * WiFi 다운로드 속도 반환
     */
    public int getWifiDownloadSpeed() {
        return networkMonitor.getWifiDownloadSpeed();
    }

    /**
     * Ethernet 속도 반환
     */
    public int getEthernetSpeed() {
        return networkMonitor.getEthernetSpeed();
    }

    public int getWifiLevel() {
        return networkMonitor.getWifiLevel();
    }

    /**
     * 네트워크 주소 반환
     */
    public String getNetworkAddress() {
        return networkMonitor.getAddress();
    }

    public String getWifiAddress(WifiInfo info) {
        return NetworkInfoMonitor.formatIpAddress(info);
    }

    /**
     * If the UDP side already reports itself initialized, this returns true without calling
     * nativeInitialize.
     */
    public boolean initialize() {
        if (nativeIsInitializeUDP()) {
            return true;
        }
        return nativeInitialize();
    }

    /**
     * 상세한 네트워크 상태 정보를 로그로 출력
     */
    public void logNetworkStatus() {
        // The constructor calls this before the connection helpers exist, so it may touch only
        // networkMonitor and listener. The wifi and ethernet lines are added only for the
        // interfaces that are present.
        NetworkInfo info = networkMonitor.getNetworkInfo();

        listener.log("=== Current Network Status ===", false);
        listener.log("Active Type: " + info.activeType, false);
        listener.log("Active IP: " + info.getAddress(), false);

        if (info.hasWifi()) {
            listener.log("WiFi - IP: " + info.wifiAddress +
                    ", Speed: " + info.wifiSpeed + " Mbps" +
                    ", Signal: " + info.wifiLevel + "/5 (" + info.wifiRssi + " dBm)", false);
        }

        if (info.hasEthernet()) {
            listener.log("Ethernet - IP: " + info.ethernetAddress +
                    ", Speed: " + info.ethernetDownloadKbps + " Kbps", false);
        }

        listener.log("==============================", false);

        // Android 로그도 출력
        Log.d(TAG, "Current Network Info: " + info.toString());
    }

    /**
     * 네트워크 연결 상태 확인 및 문제 진단
     */
    public String diagnoseNetwork() {
        NetworkInfo info = networkMonitor.getNetworkInfo();
        StringBuilder diagnosis = new StringBuilder();

        if (!info.isConnected()) {
            diagnosis.append("No network connection available. ");
        } else {
            // WiFi 문제 진단
            if (info.hasWifi()) {
                if (info.wifiLevel <= 1) {
                    diagnosis.append("WiFi signal is very weak (").append(info.wifiRssi).append(" dBm). ");
                } else if (info.wifiLevel <= 2) {
                    diagnosis.append("WiFi signal is weak (").append(info.wifiRssi).append(" dBm). ");
                }

                if (info.wifiSpeed <= 50) {
                    diagnosis.append("WiFi speed is very slow (").append(info.wifiSpeed).append(" Mbps). ");
                } else if (info.wifiSpeed <= 70) {
                    diagnosis.append("WiFi speed is slow (").append(info.wifiSpeed).append(" Mbps). ");
                }

                if (info.wifiDownloadKbps < 1000) {
                    diagnosis.append("Download speed is insufficient (")
                            .append(info.wifiDownloadKbps).append(" Kbps). ");
                }
            }

            // Ethernet 문제 진단
            if (info.hasEthernet()) {
                if (info.ethernetDownloadKbps < 5000) {
                    diagnosis.append("Ethernet speed is lower than expected (")
                            .append(info.ethernetDownloadKbps).append(" Kbps). ");
                }
            }

            if (diagnosis.length() == 0) {
                diagnosis.append("Network is working well.");
            }
        }

        String result = diagnosis.toString();
        Log.d(TAG, "Network diagnosis: " + result);
        listener.log("Network diagnosis: " + result, false);

        return result;
    }

    /**
     * 네트워크 상태 변화 리스너 설정 확인
     */
    public void ensureNetworkMonitoring() {
        // Only logs and prints status; it does not add the listener again, so monitoring is not
        // restored after stopNetworkMonitoring.
        Log.i(TAG, "Network monitoring is already active");
        logNetworkStatus();
    }

    /**
     * 네트워크 모니터링 중지
     */
    public void stopNetworkMonitoring() {
        if (networkMonitor != null) {
            // After removal, the onNetwork and onWifi callbacks below stop arriving, but the
            // getters still read the monitor directly.
            networkMonitor.removeListener(this);
            Log.i(TAG, "Network monitoring stopped");
        }
    }

    // NetworkInfoMonitor.NetworkListener 인터페이스 구현
    @Override
    public void onNetworkInfoChanged(NetworkInfo info) {
        listener.log("Network info updated: " + info.toString(), false);
    }

    @Override
    public void onNetworkTypeChanged(String oldType, String newType) {
        listener.log("Network type changed: " + oldType + " -> " + newType, false);
        Log.i(TAG, "Active network changed: " + oldType + " -> " + newType);

        // 네트워크 타입별 최적화 작업
        switch (newType) {
            case "WIFI":
                handleWifiNetwork();
                break;
            case "ETHERNET":
                handleEthernetNetwork();
                break;
            case "CELLULAR":
                handleCellularNetwork();
                break;
            case "NONE":
                handleNetworkLost();
                break;
        }
    }

    @Override
    public void onWifiSpeedChanged(int wifiSpeed, int wifiDownloadKbps) {
        listener.log("WiFi speed changed: " + wifiSpeed + " Mbps, download: " + wifiDownloadKbps + " Kbps", false);
        Log.d(TAG, "WiFi speed: " + wifiSpeed + " Mbps, download: " + wifiDownloadKbps + " Kbps");

        // WiFi 속도가 임계값 이하로 떨어지면 경고
        if (wifiSpeed <= 70) {
            Log.w(TAG, "WiFi speed is low - may affect performance");
            listener.log("WARNING: WiFi speed is low (" + wifiSpeed + " Mbps)", false);
        }
    }

    @Override
    public void onWifiSignalChanged(int wifiRssi, int wifiLevel) {
        listener.log("WiFi signal changed: level " + wifiLevel + "/5 (" + wifiRssi + " dBm)", false);
        Log.d(TAG, "WiFi signal: " + wifiLevel + "/5 (" + wifiRssi + " dBm)");

        // WiFi 신호가 약해지면 경고
        if (wifiLevel <= 2) {
            Log.w(TAG, "WiFi signal is weak - connection may be unstable");
            listener.log("WARNING: WiFi signal is weak", false);
        }
    }

    @Override
    public void onWifiConnectionChanged(boolean isConnected, String address) {
        listener.log("WiFi connection changed: " + isConnected + ", IP: " + address, false);

        if (isConnected) {
            Log.i(TAG, "WiFi connected: " + address);
        } else {
            Log.w(TAG, "WiFi disconnected");
        }
    }

    @Override
    public void onEthernetSpeedChanged(int ethernetSpeed) {
        listener.log("Ethernet speed changed: " + ethernetSpeed + " Kbps", false);
        Log.d(TAG, "Ethernet speed: " + ethernetSpeed + " Kbps");
    }

    @Override
    public void onEthernetConnectionChanged(boolean isConnected, String address) {
        listener.log("Ethernet connection changed: " + isConnected + ", IP: " + address, false);

        if (isConnected) {
            Log.i(TAG, "Ethernet connected: " + address);
        } else {
            Log.w(TAG, "Ethernet disconnected");
        }
    }

    // 네트워크 타입별 핸들러 메서드들
    private void handleWifiNetwork() {
        NetworkInfo info = networkMonitor.getNetworkInfo();

        // WiFi 신호 강도에 따른 최적화
        if (info.isWeakSignal()) {
            Log.w(TAG, "WiFi signal is low - applying conservative settings");
            listener.log("Applying conservative settings for weak WiFi", false);
        } else {
            Log.i(TAG, "WiFi signal is good - applying standard settings");
            listener.log("Applying standard settings for good WiFi", false);
        }
    }

    private void handleEthernetNetwork() {
        Log.i(TAG, "Ethernet connected - applying high performance settings");
        listener.log("Applying high performance settings for Ethernet", false);
    }

    private void handleCellularNetwork() {
        Log.w(TAG, "Cellular network detected - applying data-saving settings");
        listener.log("Applying data-saving settings for Cellular", false);
    }

    private void handleNetworkLost() {
        Log.e(TAG, "Network connection lost - pausing operations");
        listener.log("ERROR: Network connection lost", false);
    }

    /**
     * 네트워크 최적화 자동 설정
     */
    public void autoOptimize() {
        // getRecommendedQuality takes its own snapshot, so networkType and recommendedQuality can
        // come from two different readings if the network changes between them.
        NetworkInfo info = networkMonitor.getNetworkInfo();
        String networkType = info.activeType;
        String recommendedQuality = getRecommendedQuality();

        Log.i(TAG, "Auto-optimizing for " + networkType + " network");
        Log.i(TAG, "Recommended quality: " + recommendedQuality);

        listener.log("Auto-optimization: " + networkType + " -> " + recommendedQuality, false);
    }

    public void setClientCallback(ClientCallback callback) {
        this.clientCallback = callback;
    }

    public void setTargetType(int newTargetType) {
        this.targetType = newTargetType;
    }

    public int getTargetType() {
        return this.targetType;
    }

    /**
     * No range check is made. describeState prints a value outside the STATE_ constants as a plain
     * number.
     */
    public void setConnectionState(int newState) {
        this.connectionState = newState;
    }

    public int getConnectionState() {
        return this.connectionState;
    }

    /**
     * Returns true whatever nativeSetRemoconInfo returns. The connectionType stored here is what
     * sendCode uses to choose a transport.
     */
    public boolean setRemoconInfo(String aServerAddr, int aPortNumber, int aConnectionType) {
        this.host = aServerAddr;
        this.port = aPortNumber;
        this.connectionType = aConnectionType;
        nativeSetRemoconInfo(aConnectionType);
        return true;
    }

    public int getConnectionType() {
        return this.connectionType;
    }

    public void setConnectionType(int type) {
        this.connectionType = type;
    }

    /**
     * Ethernet alone is enough. Wifi needs both a level of 3 or more and at least 10000 Kbps
     * download: level 3 with 10000 gives true, and level 3 with 9999 gives false.
     */
    public boolean isHighBandwidth() {
        NetworkInfo info = networkMonitor.getNetworkInfo();
        if (info.hasEthernet()) return true;
        return info.hasWifi() && info.wifiLevel >= 3 && info.wifiDownloadKbps >= 10000;
    }

    /**
     * Checked in order: ethernet means not limited; wifi is limited only when its signal is weak,
     * whatever the speed; with neither, only an active type of CELLULAR counts as limited.
     */
    public boolean isLimitedNetwork() {
        NetworkInfo info = networkMonitor.getNetworkInfo();
        if (info.hasEthernet()) return false;
        if (info.hasWifi()) return info.isWeakSignal();
        return info.activeType.equals("CELLULAR");
    }

    /**
     * The guard turns a call before open, or a call while another close or the shutdown branch has
     * set closing, into a no-op that returns true. Teardown then runs in a fixed order: unregister
     * the receiver, flush if connected, reset, nativeClose, stop the helpers, and finally restore
     * STATE_NONE and clear closing.
     */
    public boolean close() {
        listener.log("close prepare start" + connectionState + " " + closing, false);
        if (connectionState == STATE_NONE || closing) return true;

        closing = true;

        if (screenReceiver != null) {
            try {
                context.unregisterReceiver(screenReceiver);
            } catch (Exception ignored) {
            }
            screenReceiver = null;
        }

        if (connectionState == STATE_CONNECTED) stopAllConnections();

        reset();

        nativeClose();

        tcpConnection.stopThread(connectionState);
        udpConnection.stopThread(connectionState);
        relayConnection.waitOrStop(connectionState);

        lastConnectTime = 0L;
        connectionState = STATE_NONE;
        closing = false;

        listener.log("close prepare end", false);
        return true;
    }

    /**
     * Flushes all three helpers whichever transport is in use.
     */
    private void stopAllConnections() {
        this.tcpConnection.flush();
        this.udpConnection.flush();
        relayConnection.flushSender();
    }

    /**
     * reset() puts connectMode back to MODE_NONE.
     */
    public boolean connectRelay(String ip, int port) {
        this.host = ip;
        this.port = port;
        connectMode = MODE_RELAY;
        return relayConnection.connect(ip, port);
    }

    /**
     * Without a client callback this returns false before host, port or connectMode change.
     */
    public boolean connectUdp(String sNo, String regRoomCode, String host, int port, ArrayList<String> addressList) {
        if (clientCallback == null) {
            return false;
        }

        this.host = host;
        this.port = port;
        this.connectMode = MODE_UDP;

        // host and port are recorded before the helper tries to connect, so they keep the new
        // values even when the connection fails.
        return udpConnection.connectUdp(sNo, regRoomCode, host, port, addressList);
    }

    public boolean connectTcp(String host, int port) {
        this.host = host;
        this.port = port;
        this.connectMode = MODE_TCP;
        // As with connectUdp, host, port and connectMode change before the attempt and are not
        // rolled back if connect returns false.
        return this.tcpConnection.connect(host, port);
    }

    /**
     * cleanup runs first and sets screenReceiver to null, so the unregister block in close is
     * skipped on this path.
     */
    @Override
    @RequiresApi(21)
    protected void finalize() throws Throwable {
        this.cleanup();
        this.close();
        super.finalize();
    }

    /**
     * Touches neither the native library nor connection state; it only releases the receiver and
     * the monitor listener, and it returns true in every case.
     */
    @RequiresApi(21)
    public boolean cleanup() {
        // 화면 수신자 해제
        if (screenReceiver != null) {
            try {
                context.unregisterReceiver(screenReceiver);
            } catch (Exception ignored) {
            }
            screenReceiver = null;
        }

        // 네트워크 모니터 정리
        if (networkMonitor != null) {
            networkMonitor.removeListener(this);
        }

        return true;
    }


    /**
     * exitCode moves from 0 to 1 and keeps any other value. All three native socket kinds are
     * closed whichever one was used. The helpers get the state from before the reset, because
     * connectionState becomes STATE_NONE only after the disconnect calls; closing is cleared at
     * the end.
     */
    public boolean reset() {
        if (exitCode == 0) exitCode = 1;
        if (connectionState == STATE_CONNECTED) stopAllConnections();

        nativeSocketClose(MODE_TCP);
        nativeSocketClose(MODE_RELAY);
        nativeSocketClose(MODE_UDP);

        connectMode = MODE_NONE;
        tcpConnection.disconnect(connectionState);
        udpConnection.disconnect(connectionState);
        relayConnection.disconnect(connectionState);
        connectionState = STATE_NONE;
        closing = false;
        return true;
    }

    /**
     * Reads a fresh snapshot on each call instead of a cached one.
     */
    public String getActiveAddress() {
        return networkMonitor.getNetworkInfo().getAddress();
    }

    /**
     * For example, state 2, target 11 and type 2 give "state:connected target:to Teacher
     * type:UDP". The type shown is connectionType, not connectMode.
     */
    public String describeState() {
        String str = "";
        switch (connectionState) {
            case STATE_NONE:
                str = "none";
                break;
            case STATE_OPENED:
                str = "opened";
                break;
            case STATE_CONNECTING:
                str = "connecting";
                break;
            case STATE_CONNECTED:
                str = "connected";
                break;
            case STATE_DISCONNECTED:
                str = "disconnected";
                break;
            default:
                // Appending to the empty string turns an unknown state into its number, so 7 is
                // printed as "state:7".
                str += connectionState;
        }

        String targetName;
        switch (targetType) {
            case TARGET_RS:
                targetName = "to RS";
                break;
            case TARGET_TEACHER:
                targetName = "to Teacher";
                break;
            case TARGET_SLAVE:
                targetName = "to Slave";
                break;
            default:
                targetName = "to " + targetType;
                break;
        }

        String connectionName;
        switch (connectionType) {
            case MODE_TCP:
                connectionName = "TCP";
                break;
            case MODE_UDP:
                connectionName = "UDP";
                break;
            case MODE_RELAY:
                connectionName = "Relay";
                break;
            default:
                connectionName = "" + connectionType;
                break;
        }

        String str2 = "state:" + str;
        str2 += " target:" + targetName;
        str2 += " type:" + connectionName;
        return str2;
    }

}
