package com.alledex.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Network information monitor class.
 * 网络信息监视类。
 *
 */
public class NetworkInfoMonitor {
    private static final String TAG = "NetworkInfoMonitor";

    // Network type constants
    // 网络类型的常量。
    public static final String TYPE_WIFI = "WIFI";
    public static final String TYPE_ETHERNET = "ETHERNET";
    public static final String TYPE_CELLULAR = "CELLULAR";
    public static final String TYPE_NONE = "NONE";
    public static final String TYPE_UNKNOWN = "UNKNOWN";

    // Network address type constants
    // 网络地址的常量。
    public static final int ADDRESS_TYPE_IPV4 = 1;
    public static final int ADDRESS_TYPE_IPV6 = 2;

    /**
     * Network listener interface.
     * 网络监听器接口。
     */
    public interface NetworkListener {
        /**
         * Listeners are called in registration order. A listener that throws is logged and
         * skipped, so the later listeners still get the event.
         */
        void onNetworkInfoChanged(NetworkInfo info);
        void onWifiConnectionChanged(boolean connected, String address);
        void onWifiSignalChanged(int rssi, int level);
        void onEthernetConnectionChanged(boolean connected, String address);
        void onNetworkTypeChanged(String oldType, String newType);
        void onWifiSpeedChanged(int speedKbps, int downloadKbps);
        void onEthernetSpeedChanged(int speedKbps);
    }

    /**
     * Network information data holder. 网络信息的数据保存类。
     */
    public static class NetworkInfo {
        // Current Wi-Fi address. 当前 Wi-Fi 的 IP。
        public String wifiAddress = "0.0.0.0";

        // Current ethernet address. 当前以太网的 IP。
        public String ethernetAddress = "0.0.0.0";

        // Wi-Fi download speed. Wi-Fi 下载速度。
        public int wifiDownloadKbps = 0;

        // Ethernet download speed. 以太网下载速度。
        public int ethernetDownloadKbps = 0;

        // Wi-Fi link speed. Wi-Fi 传输速率。
        public int wifiSpeed = 0;

        // Wi-Fi signal level. Wi-Fi 信号的强度。
        public int wifiLevel = 0;

        // Wi-Fi RSSI in dBm. Wi-Fi 接收信号强度（dBm）。
        public int wifiRssi = -120;

        // Current active network type. 当前网络类型。
        public String activeType = TYPE_NONE;

        public NetworkInfo() {}

        /**
         * All fields are ints or immutable Strings, so this field copy is an independent snapshot.
         * Later changes to other do not show through.
         */
        public NetworkInfo(NetworkInfo other) {
            this.wifiAddress = other.wifiAddress;
            this.ethernetAddress = other.ethernetAddress;
            this.wifiDownloadKbps = other.wifiDownloadKbps;
            this.ethernetDownloadKbps = other.ethernetDownloadKbps;
            this.wifiSpeed = other.wifiSpeed;
            this.wifiLevel = other.wifiLevel;
            this.wifiRssi = other.wifiRssi;
            this.activeType = other.activeType;
        }

        /**
         * Get first valid address. 获取第一个有效地址。
         */
        public String getAddress() {
            if (!wifiAddress.equals("0.0.0.0")) return wifiAddress;
            return ethernetAddress;
        }

        /**
         * Get download speed. (Wi-Fi has priority) 获取下载速度。（优先 Wi-Fi）
         */
        public int getDownloadSpeed() {
            // A Wi-Fi value of 0 or less falls back to ethernet, e.g. wifi 0 and ethernet 100000
            // gives 100000.
            return wifiDownloadKbps > 0 ? wifiDownloadKbps : ethernetDownloadKbps;
        }

        /**
         * Check if connected. 检查网络连接。
         */
        public boolean isConnected() {
            // CELLULAR counts as connected; only NONE and UNKNOWN do not.
            return !activeType.equals(TYPE_NONE) && !activeType.equals(TYPE_UNKNOWN);
        }

        /**
         * Check if Ethernet is connected. 检查以太网连接。
         */
        public boolean hasEthernet() {
            return !ethernetAddress.equals("0.0.0.0");
        }

        /**
         * Check if Wi-Fi is connected. 检查 Wi-Fi 连接。
         */
        public boolean hasWifi() {
            return !wifiAddress.equals("0.0.0.0");
        }

        /**
         * Check if Wi-Fi signal is weak. 检查 Wi-Fi 信号是否弱。
         */
        public boolean isWeakSignal() {
            // Either test alone marks the signal weak, so the defaults (level 0, speed 0) and
            // readLinkSpeed's -1 all count as weak. Link speed is in Mbps: level 3 at 72 is not
            // weak, but level 3 at 65 is.
            return this.wifiLevel <= 2 || this.wifiSpeed <= 70;
        }

        @Override
        public String toString() {
            return "NetworkInfo{" +
                "activeType='" + activeType + '\'' +
                ", wifiAddr='" + wifiAddress + '\'' +
                ", ethernetAddr='" + ethernetAddress + '\'' +
                ", wifiSpeed=" + wifiSpeed +
                ", wifiLevel=" + wifiLevel +
                ", wifiRssi=" + wifiRssi +
                ", wifiDownloadKbps=" + wifiDownloadKbps +
                ", ethernetDownloadKbps=" + ethernetDownloadKbps +
                '}';
        }
    }

    // Application context. 应用环境。
    private final Context appContext;

    // Connectivity manager to get the network information.
    // 获取网络信息使用的连接管理器。
    private ConnectivityManager connectivityManager;

    // Current network information. 当前的网络信息。
    private volatile NetworkInfo networkInfo = new NetworkInfo();

    // Network listener list. 网络监听器列表。
    private final List<NetworkListener> listeners = new CopyOnWriteArrayList<>();

    // Singleton instance. 单例，即唯一实例。
    private static NetworkInfoMonitor INSTANCE;

    /**
     * Single Wi-Fi network info callback. 针对 Wi-Fi 的。
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private final ConnectivityManager.NetworkCallback wifiCallback =
        new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
            }

            @Override
            public void onLost(Network network) {
                // Resets to the values a fresh NetworkInfo holds, so hasWifi turns false and
                // isWeakSignal turns true.
                networkInfo.wifiAddress = "0.0.0.0";
                networkInfo.wifiSpeed = 0;
                networkInfo.wifiDownloadKbps = 0;
                networkInfo.wifiRssi = -120;
                networkInfo.wifiLevel = 0;

                // Fires on every loss, without comparing against the previous address.
                notifyWifiConnectionChanged(false, networkInfo.wifiAddress);
                notifyNetworkInfoChanged();
            }

            @Override
            public void onLinkPropertiesChanged(Network network,
                                                LinkProperties linkProperties) {
                String oldAddr = networkInfo.wifiAddress;
                // Prefer the first IPv4 address, else take the first address listed.
                // 优先取第一个 IPv4 地址，否则取列表中的第一个地址。
                String wifiAddr = "";
                for (LinkAddress linkAddr : linkProperties.getLinkAddresses()) {
                    String address = linkAddr.toString();
                    if(wifiAddr.equals("")) wifiAddr = address;
                    if(address.indexOf(':') < 0) {
                        wifiAddr = address;
                        break;
                    }
                }
                if(wifiAddr.equals("")) wifiAddr = "0.0.0.0";
                int offset = wifiAddr.indexOf('/');
                if(offset > 0) networkInfo.wifiAddress = wifiAddr.substring(0, offset);
                else networkInfo.wifiAddress = wifiAddr;

                boolean wasConnected = !oldAddr.equals("0.0.0.0");
                boolean isConnected = !networkInfo.wifiAddress.equals("0.0.0.0");

                // Only notify if connection status changed or address changed.
                // 如果连接状态改变或地址改变，则通知。
                if (wasConnected != isConnected || !oldAddr.equals(networkInfo.wifiAddress)) {
                    notifyWifiConnectionChanged(isConnected, networkInfo.wifiAddress);
                    notifyNetworkInfoChanged();
                }
            }

            @Override
            public void onCapabilitiesChanged(Network network,
                                              NetworkCapabilities networkCapabilities) {
				// getTransportInfo exists only from API 31, and the callbacks are registered only
				// from API 31 (see registerCallbacks).
				if(Build.VERSION.SDK_INT < 31) return;
                // The request filters on TRANSPORT_WIFI, so the transport info, when present, is a
                // WifiInfo.
                WifiInfo wifiInfo = (WifiInfo) networkCapabilities.getTransportInfo();

                String oldType = networkInfo.activeType;
                int oldSpeed = networkInfo.wifiSpeed;
                int oldDownloadKbps = networkInfo.wifiDownloadKbps;
                int oldRssi = networkInfo.wifiRssi;
                int oldLevel = networkInfo.wifiLevel;

                // Update network info.
                // 更新网络信息。
                networkInfo.wifiDownloadKbps = networkCapabilities.getLinkDownstreamBandwidthKbps();
				// Any Wi-Fi capability update makes Wi-Fi the active type, whatever the system's
				// default network is.
				networkInfo.activeType = TYPE_WIFI;
				
				// Without transport info only the download bandwidth and type are stored, and no
				// listener is told.
				if(wifiInfo != null) {
				
					networkInfo.wifiSpeed = wifiInfo.getLinkSpeed();
					networkInfo.wifiRssi = wifiInfo.getRssi();
					// The level comes from getSignalLevel, so its scale depends on the API level.
					networkInfo.wifiLevel = getSignalLevel(appContext, networkInfo.wifiRssi);

					// Notify if values changed.
					// 如果值有改变，则通知。
					if (oldSpeed != networkInfo.wifiSpeed || oldDownloadKbps != networkInfo.wifiDownloadKbps) {
						notifyWifiSpeedChanged(networkInfo.wifiSpeed, networkInfo.wifiDownloadKbps);
					}

					if (oldRssi != networkInfo.wifiRssi || oldLevel != networkInfo.wifiLevel) {
						notifyWifiSignalChanged(networkInfo.wifiRssi, networkInfo.wifiLevel);
					}
					
					if (!oldType.equals(networkInfo.activeType)) {
						notifyNetworkTypeChanged(oldType, networkInfo.activeType);
					}
					if (!networkInfo.activeType.equals(oldType)) {
						notifyNetworkInfoChanged();
					}
				}
            }
        };

    /**
     * Single Ethernet network info callback. 针对以太网的网络信息回调。
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private final ConnectivityManager.NetworkCallback ethernetCallback =
        new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
            }

            @Override
            public void onLost(Network network) {
                // Mirrors the Wi-Fi onLost: fields go back to the defaults, so hasEthernet turns
                // false.
                networkInfo.ethernetAddress = "0.0.0.0";
                networkInfo.ethernetDownloadKbps = 0;

                notifyEthernetConnectionChanged(false, networkInfo.ethernetAddress);
                notifyNetworkInfoChanged();
            }

            @Override
            public void onLinkPropertiesChanged(Network network,
                                                LinkProperties linkProperties) {
                String oldAddr = networkInfo.ethernetAddress;
                // Prefer the first IPv4 address, else take the first address listed.
                // 优先取第一个 IPv4 地址，否则取列表中的第一个地址。
                String ethernetAddr = "";
                
                // Same selection as the Wi-Fi callback: the first IPv4 entry, else the first entry
                // of any kind.
                for (LinkAddress linkAddr : linkProperties.getLinkAddresses()) {
                    String address = linkAddr.toString();
                    if (ethernetAddr.equals("")) ethernetAddr = address;
                    if(address.indexOf(':') < 0) {
                        ethernetAddr = address;
                        break;
                    }
                }
                if(ethernetAddr.equals("")) ethernetAddr = "0.0.0.0";
                int offset = ethernetAddr.indexOf('/');
                if(offset > 0) networkInfo.ethernetAddress = ethernetAddr.substring(0, offset);
                else networkInfo.ethernetAddress = ethernetAddr;

                boolean wasConnected = !oldAddr.equals("0.0.0.0");
                boolean isConnected = !networkInfo.ethernetAddress.equals("0.0.0.0");

                // Only notify if connection status or address changed.
                // 当连接状态或地址发生变化时通知。
                if (wasConnected != isConnected || !oldAddr.equals(networkInfo.ethernetAddress)) {
                    notifyEthernetConnectionChanged(isConnected, networkInfo.ethernetAddress);
                    notifyNetworkInfoChanged();
                }
            }

            @Override
            public void onCapabilitiesChanged(Network network,
                                              NetworkCapabilities networkCapabilities) {
				// Same API 31 guard as the Wi-Fi callback, so both paths behave alike.
				if(Build.VERSION.SDK_INT < 31) return;
                String oldType = networkInfo.activeType;
                int oldDownloadKbps = networkInfo.ethernetDownloadKbps;

                // Get current Ethernet download speed.
                // 获取当前以太网的下载速度。
                networkInfo.ethernetDownloadKbps = networkCapabilities.getLinkDownstreamBandwidthKbps();
                // The last capability update wins, so Wi-Fi and ethernet updates overwrite each
                // other's activeType.
                networkInfo.activeType = TYPE_ETHERNET;

                // Notify if speed changed.
                // 如果网络的速度改变，则通知。
                if (oldDownloadKbps != networkInfo.ethernetDownloadKbps) {
                    notifyEthernetSpeedChanged(networkInfo.ethernetDownloadKbps);
                }
				
				if (!oldType.equals(networkInfo.activeType)) {
					notifyNetworkTypeChanged(oldType, networkInfo.activeType);
				}
				if (!networkInfo.activeType.equals(oldType)) {
					notifyNetworkInfoChanged();
				}
            }
        };

    /**
     * Only the application context is held, so an Activity passed in is not retained by the
     * singleton.
     */
    private NetworkInfoMonitor(Context context) {
        appContext = context.getApplicationContext();

        // Get ConnectivityManager to get the network information.
        // 获取连接管理器以获取网络连接的信息。
        connectivityManager = (ConnectivityManager) appContext.getSystemService(
            Context.CONNECTIVITY_SERVICE);

        // Register network callbacks for Android 5.0+.
        // 对安卓 5.0 及以上版本注册网络回调。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Callbacks are registered before the first refresh. registerCallbacks itself does
            // nothing below API 31.
            registerCallbacks();
        }

        // Initial network info. 初始化网络信息。
        refreshNetworkInfo();
    }

    /**
     * Get singleton instance. 获取单一的实例。
     */
    public static synchronized NetworkInfoMonitor getInstance(Context context) {
        // Only the first caller's context is used. Later contexts are ignored until destroy clears
        // INSTANCE.
        if (INSTANCE == null) {
            INSTANCE = new NetworkInfoMonitor(context);
        }
        return INSTANCE;
    }

    /**
     * Get local IP addresses of this device. 获取该设备的本地 IP 地址。
     *
     * @param type Address type. 1: IPv4 only, 2: IPv6 and IPv4; other values give an empty list.
     * @return Valid IP address list.
     */
    public static ArrayList<String> getLocalAddresses(int type) {
        // Loopback addresses are skipped. On SocketException the addresses gathered so far are
        // returned, possibly none.
        ArrayList<String> result = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> networks;
            networks = NetworkInterface.getNetworkInterfaces();
            while (networks.hasMoreElements()) {
                NetworkInterface network = networks.nextElement();
                Enumeration<InetAddress> addresses = network.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();
                    if (inetAddress.isLoopbackAddress()) continue; //跳过回环地址
		    // Type values other than 1 and 2 match no case and add nothing.
		    switch(type) {
                        case ADDRESS_TYPE_IPV6:
                            if (inetAddress instanceof Inet6Address)
                                result.add(inetAddress.getHostAddress().toString());
                            // IPv6 also collects the IPv4 addresses.
                        case ADDRESS_TYPE_IPV4:
                            if (inetAddress instanceof Inet4Address)
                                result.add(inetAddress.getHostAddress().toString());
                            break;
                    }
                }
            }
        } catch (final SocketException e) {
        }

        return result;
    }

    /**
     * Get current network address. 获取当前的网络地址。
     *
     * @param context Context.
     * @return Address string.
     */
    public static String getAddress(Context context) {
        return getInstance(context).getAddress();
    }

    /**
     * Get current Wi-Fi address. 获取当前 Wi-Fi 的地址。
     *
     * @param context Application context.
     * @return Address string.
     */
    public static String getWifiAddress(Context context) {
        return getInstance(context).getWifiAddress();
    }

    /**
     * Get Wi-Fi IP address. 获取 Wi-Fi 的 IP 地址。
     *
     * @return Valid IP string.
     */
    private String getWifiIpAddress() {
        String wifiIpAsString = "0.0.0.0";  // Default non-valid IP
        try {
            WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return wifiIpAsString;

            WifiInfo wifiInfo = wifi.getConnectionInfo();
            wifiIpAsString = formatIpAddress(wifiInfo);
        } catch (Exception e) {
            // Ignore exception. 不理会异常。
        }
        return wifiIpAsString;
    }

    /**
     * Get current download speed. 获取当前下载速度。
     *
     * @param context Application context.
     * @return Download speed in Kbps.
     */
    public static int getDownloadSpeed(Context context) {
		// Static and independent of the singleton, it reads the system's active network whatever
		// its transport. Below API 23, or without capabilities, the result is 0.
		int bandwidth = 0;
		// getActiveNetwork needs API 23.
		if(Build.VERSION.SDK_INT >= 23) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
			
			if(nc != null) {

				bandwidth = nc.getLinkDownstreamBandwidthKbps();
			}
		

		}
		return bandwidth;
    }

    /**
     * Format the IP address. 格式化 IP 地址。
     *
     * @param wifiInfo Wi-Fi information. Wi-Fi 的信息。
     * @return Formatted IP address. 返回格式化的 IP 地址。
     */
    public static String formatIpAddress(WifiInfo wifiInfo) {
        if (wifiInfo == null) return "0.0.0.0";

        int ipAddress = wifiInfo.getIpAddress();

        return String.format("%d.%d.%d.%d",
            (ipAddress & 0xff),
            (ipAddress >> 8 & 0xff),
            (ipAddress >> 16 & 0xff),
            (ipAddress >> 24 & 0xff));
    }

    /**
     * Read RSSI value. 读取 RSSI 的值。
     *
     * @return RSSI in dBm.
     */
    private int readRssi() {
        // -120 is the same "no signal" value NetworkInfo starts with.
        int rssi = -120;  // Default very low signal.
        try {
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) return rssi;

            WifiInfo info = wifiManager.getConnectionInfo();
            rssi = info.getRssi();
        } catch (Exception e) {
            // Ignore exception. 不理会异常。
        }
        return rssi;
    }

    /**
     * Calculate the signal strength level from RSSI. 计算信号的强度。
     *
     * @param context The application context.
     * @param rssi RSSI value in dBm. RSSI 以 dBm 为单位。
     * @return Signal level.
     */
    public static int getSignalLevel(Context context, int rssi) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return 1;

        // From API 30 the platform's instance method decides the number of levels. Older versions
        // use a fixed 5 levels, 0 to 4.
        if(Build.VERSION.SDK_INT > 29) return wifiManager.calculateSignalLevel(rssi);
        return WifiManager.calculateSignalLevel(rssi, 5);
    }

    /**
     * Read Wi-Fi link speed. 读取 Wi-Fi 的传输速率。
     *
     * @return Link speed.
     */
    private int readLinkSpeed() {
        // -1 stands for "unknown" and still counts as weak in isWeakSignal.
        int linkSpeed = -1;
        try {
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) return linkSpeed;

            WifiInfo info = wifiManager.getConnectionInfo();
            linkSpeed = info.getLinkSpeed();
        } catch (Exception e) {
            // Ignore exception. 不理会异常。
        }
        return linkSpeed;
    }

    /**
     * Check if Ethernet is connected. 检查以太网连接。
     *
     * @param context Application context.
     * @return true if connected.
     */
    public static boolean hasEthernet(Context context) {
        return getInstance(context).hasEthernet();
    }

    /**
     * Check network connection status. 检查网络连接的状态。
     *
     * @param context Application context.
     * @return true if connected to a network.
     */
    public static boolean isConnected(Context context) {
        return getInstance(context).isConnected();
    }

    /**
     * Find a free port in a valid port range. 在可用的端口范围里找到一个空闲的端口。
     *
     * @param ip Local IP address. 本地 IP 地址。
     * @return An unused port number. 一个未使用的端口号码。
     */
    public static int findFreePort(String ip) {
        // The start is 10000 plus the current millisecond remainder (0..999). At remainder 437,
        // for example, ports 10437..10446 are tried.
        int adjust = (int) (System.currentTimeMillis() % 1000);

        int preferredPort = 10000 + adjust;
        int firstPort = preferredPort;

        for(;preferredPort < 10000 + adjust + 10; preferredPort++) {
            // A port counts as free when nothing accepts a TCP connection on it. Each probe is a
            // blocking connect, so this must run off the main thread.
            if (!isPortOpen(ip, preferredPort)) return preferredPort;
        }

        // If all ten ports accept connections, the first candidate is returned anyway.
        return firstPort;
    }

    /**
     * Check if a port is open. 检查端口是否打开。
     *
     * @param ip IP address.
     * @param port Port number.
     * @return true if port is in use.
     */
    public static boolean isPortOpen(String ip, int port) {
        // Returns true only if a TCP connection succeeded. Refusal, an unknown host or any other
        // error gives false.
        try {
            Socket socket = new Socket(ip, port);
            socket.close();
            return true;
        } catch (Exception e) {
            // Port is not open. 端口没有打开。
        }
        return false;
    }

    /**
     * Check if Wi-Fi is connected. 检查 Wi-Fi 连接。
     *
     * @param context Application context.
     * @return true if Wi-Fi is connected.
     */
    public static boolean hasWifi(Context context) {
        return getInstance(context).hasWifi();
    }

    /**
     * Check if Wi-Fi signal is weak. 检查 Wi-Fi 的信号强度是否弱。
     *
     * @param context Application context.
     * @return true if signal is weak.
     */
    public static boolean isWeakSignal(Context context) {
        return getInstance(context).isWeakSignal();
    }

    /**
     * Notify network type change. 通知网络类型的改变。
     */
    private void notifyNetworkTypeChanged(String oldType, String newType) {
        for (NetworkListener listener : listeners) {
            try {
                listener.onNetworkTypeChanged(oldType, newType);
            } catch (Exception e) {
                Log.e(TAG, "Error in network type callback: " + e.getMessage());
            }
        }
    }

    /**
     * Get the local address used for a TCP connection to the given IP on port 80.
     * @param ip IP address.
     * @return local address, or null on failure.
     */
    public static String getLocalAddress(String ip) {
        // Connecting to port 80 lets the OS pick the outgoing interface. Its local address is
        // returned with every "/" removed from InetAddress.toString's "host/address" form. The
        // connect blocks, and the result is null if it fails.
        try (Socket socket = new Socket(ip, 80)) {
            return socket.getLocalAddress().toString().replace("/", "");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Notify Ethernet connection status change. 通知以太网连接状态的改变。
     */
    private void notifyEthernetConnectionChanged(boolean connected, String address) {
        for (NetworkListener listener : listeners) {
            try {
                listener.onEthernetConnectionChanged(connected, address);
            } catch (Exception e) {
                Log.e(TAG, "Error in Ethernet connection callback: " + e.getMessage());
            }
        }
    }

    /**
     * Notify Ethernet speed change. 通知以太网的传输速度的改变。
     */
    private void notifyEthernetSpeedChanged(int speedKbps) {
        for (NetworkListener listener : listeners) {
            try {
                listener.onEthernetSpeedChanged(speedKbps);
            } catch (Exception e) {
                Log.e(TAG, "Error in Ethernet speed callback: " + e.getMessage());
            }
        }
    }

    /**
     * Notify network info change. 通知网络状态的改变。
     */
    private void notifyNetworkInfoChanged() {
        // All listeners share one copy, so later changes to networkInfo do not alter what they
        // received.
        NetworkInfo info = new NetworkInfo(networkInfo);
        for (NetworkListener listener : listeners) {
            try {
                listener.onNetworkInfoChanged(info);
            } catch (Exception e) {
                Log.e(TAG, "Error in network info callback: " + e.getMessage());
            }
        }
    }

    /**
     * Notify Wi-Fi connection status change. 通知 Wi-Fi 连接状态的改变。
     */
    private void notifyWifiConnectionChanged(boolean connected, String address) {
        for (NetworkListener listener : listeners) {
            try {
                listener.onWifiConnectionChanged(connected, address);
            } catch (Exception e) {
                Log.e(TAG, "Error in WiFi connection callback: " + e.getMessage());
            }
        }
    }

    /**
     * Notify Wi-Fi signal change. 通知 Wi-Fi 信号强度的改变。
     */
    private void notifyWifiSignalChanged(int rssi, int level) {
        for (NetworkListener listener : listeners) {
            try {
                listener.onWifiSignalChanged(rssi, level);
            } catch (Exception e) {
                Log.e(TAG, "Error in WiFi signal callback: " + e.getMessage());
            }
        }
    }

    /**
     * Notify Wi-Fi speed change. 通知 Wi-Fi 的传输速度的改变。
     */
    private void notifyWifiSpeedChanged(int linkSpeedKbps, int downloadKbps) {
        for (NetworkListener listener : listeners) {
            try {
                listener.onWifiSpeedChanged(linkSpeedKbps, downloadKbps);
            } catch (Exception e) {
                Log.e(TAG, "Error in WiFi speed callback: " + e.getMessage());
            }
        }
    }

    /**
     * Register network callbacks. 注册网络回调。
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerCallbacks() {
        // Registration is skipped below API 31 (S), matching the SDK checks in both
        // onCapabilitiesChanged methods. Older versions rely on refreshNetworkInfo alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || connectivityManager == null) return;

        try {
            // Build Wi-Fi filter. 创建 Wi-Fi 的过滤器。
            NetworkRequest.Builder wifiRequestBuilder = new NetworkRequest.Builder();
            wifiRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            // Build Ethernet filter. 创建以太网的过滤器。
            NetworkRequest.Builder ethernetRequestBuilder = new NetworkRequest.Builder();
            ethernetRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);

            // Register Wi-Fi callback. 注册 Wi-Fi 回调。
            connectivityManager.registerNetworkCallback(wifiRequestBuilder.build(), wifiCallback);
            // Register Ethernet callback. 注册以太网的监听。
            connectivityManager.registerNetworkCallback(ethernetRequestBuilder.build(), ethernetCallback);
        } catch (Exception e) {
            Log.e(TAG, "Error registering network callbacks: " + e.getMessage());
        }
    }

    /**
     * Unregister network callbacks. 取消注册网络回调。
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private void unregisterCallbacks() {
        if (connectivityManager != null) {
            try {
                // Unregistering a callback that was never registered throws
                // IllegalArgumentException, which is caught here, e.g. below API 31.
                connectivityManager.unregisterNetworkCallback(wifiCallback);
                connectivityManager.unregisterNetworkCallback(ethernetCallback);
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering network callbacks: " + e.getMessage());
            }
        }
    }

    /**
     * Refresh basic network information.
     * 更新网络信息。
     */
    private void refreshNetworkInfo() {
        // A new object is filled and then published in one assignment, so readers of the volatile
        // field never see it half filled. If any step throws, the previous info stays.
        NetworkInfo newInfo = new NetworkInfo();

        try {
            // Get Wi-Fi information.
            // 获取 Wi-Fi 的信息。
            newInfo.wifiAddress = getWifiIpAddress();
            newInfo.wifiRssi = readRssi();
            newInfo.wifiSpeed = readLinkSpeed();
            // The level is derived from the RSSI just read, so this line must follow readRssi.
            newInfo.wifiLevel = getSignalLevel(appContext, newInfo.wifiRssi);
            // This is the active network's bandwidth, whichever transport it uses.
            newInfo.wifiDownloadKbps = getDownloadSpeed(appContext);

            // Get Ethernet information.
            // 获取以太网的信息。
            newInfo.ethernetAddress = readEthernetAddress();
            newInfo.ethernetDownloadKbps = getEthernetDownloadSpeed();

            // Detect active network type.
            // 获取当前连接的网络类型。
            newInfo.activeType = detectNetworkType();

            networkInfo = newInfo;
        } catch (Exception e) {
            Log.e(TAG, "Error updating network info: " + e.getMessage());
        }
    }

    /**
     * Convert bytes to mebibits. 把字节转换为二进制兆位。
     */
    public static float bytesToMebibits(long bytes) {
        // 1048576 bytes gives 8.0, and 131072 bytes gives 1.0.
        return bytes * 8.0f / 1048576.0f;
    }

    /**
     * Convert bytes to megabits. 把字节转换为兆位。
     */
    public static float bytesToMegabits(long bytes) {
        // Decimal units: 125000 bytes gives 1.0, and 1048576 bytes gives about 8.39.
        return bytes * 8.0f / 1000000.0f;
    }

    /**
     * Get current network type. 获取当前网络类型。
     *
     * @param context Application context.
     * @return Network type string.
     */
    public static String getNetworkType(Context context) {
        return getInstance(context).getNetworkType();
    }

    /**
     * Detect active network type. 检测活动的网络类型。
     */
    private String detectNetworkType() {
        try {
            if (connectivityManager == null) return TYPE_NONE;
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) return TYPE_NONE;

            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (caps == null) return TYPE_NONE;

            // Transports are checked in this order, so a network with several reports the first
            // match. Any other transport, or an exception, gives UNKNOWN.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return TYPE_WIFI;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return TYPE_ETHERNET;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return TYPE_CELLULAR;
        } catch (Exception e) {
            Log.e(TAG, "Error getting network type: " + e.getMessage());
        }
        return TYPE_UNKNOWN;
    }

    /**
     * Add the addresses of all network interfaces to a list.
     * 把所有网络接口的地址加入列表。
     *
     * @param addresses List to fill. 要填充的列表。
     * @return The given list. 传入的列表。
     */
    public static ArrayList<String> getAllAddresses(ArrayList<String> addresses)
    throws SocketException
    {
        // Unlike getLocalAddresses, loopback and IPv6 addresses are included. Entries are
        // appended, and the list is not cleared first.
        Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();

        while (netInterfaces.hasMoreElements())
        {
            NetworkInterface netInterface = netInterfaces.nextElement();
            Enumeration<InetAddress> ipAddresses = netInterface.getInetAddresses();
            while (ipAddresses.hasMoreElements())
            {
                InetAddress ip = ipAddresses.nextElement();
                    addresses.add(ip.getHostAddress().toString());
            }
        }
        return addresses;
    }

    /**
     * Get current network information. 获取当前网络的信息。
     *
     * @param context Application context.
     * @return Current NetworkInfo（NetworkInfo 类型的当前网络信息。）object.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        return getInstance(context).getNetworkInfo();
    }

    /**
     * Get Ethernet address. 获取以太网地址。
     *
     * @param context Application context.
     * @return Address string.
     */
    public static String getEthernetAddress(Context context) {
        return getInstance(context).getEthernetAddress();
    }

    /**
     * Read Ethernet address. 获取以太网地址。
     *
     * @return Valid IP address string.
     */
    private String readEthernetAddress() {
        try {
            if (connectivityManager == null) return "0.0.0.0";
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    LinkProperties props = connectivityManager.getLinkProperties(network);
                    if (props != null) {
                        for (LinkAddress link : props.getLinkAddresses()) {
                            String address = link.getAddress().getHostAddress();
                            if (address != null && !address.contains(":")) {
                                return address;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting ethernet address: " + e.getMessage());
        }
        return "0.0.0.0";
    }

    /**
     * Get current Ethernet download speed. 获取以太网的下载速度。
     *
     * @return Speed in Kbps.
     */
    private int getEthernetDownloadSpeed() {
        try {
            if (connectivityManager == null) return 0;
            // Only the first ethernet network found is read.
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return caps.getLinkDownstreamBandwidthKbps();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting ethernet download speed: " + e.getMessage());
        }
        return 0;
    }

    public String getAddress() {
        return this.networkInfo.getAddress();
    }

    public String getWifiAddress() {
        return this.networkInfo.wifiAddress;
    }

    public int getWifiDownloadSpeed() {
        return this.networkInfo.wifiDownloadKbps;
    }

    public int getWifiRssi() {
        return this.networkInfo.wifiRssi;
    }

    public int getWifiLevel() {
        return this.networkInfo.wifiLevel;
    }

    public int getWifiSpeed() {
        return this.networkInfo.wifiSpeed;
    }

    public boolean hasEthernet() {
        return !this.networkInfo.ethernetAddress.equals("0.0.0.0");
    }

    public boolean isConnected() {
        return this.networkInfo.isConnected();
    }

    public boolean hasWifi() {
        return !this.networkInfo.wifiAddress.equals("0.0.0.0");
    }

    /**
     * Same thresholds as NetworkInfo.isWeakSignal; keep the two in step.
     */
    public boolean isWeakSignal() {
        return (this.networkInfo.wifiLevel <= 2 || this.networkInfo.wifiSpeed <= 70);
    }

    /**
     * Remove network listener. 删除网络监听器。
     */
    public void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    /**
     * Add network listener. 增加网络监听器。
     */
    public void addListener(NetworkListener listener) {
        // Nulls and duplicates are ignored. CopyOnWriteArrayList lets a listener add or remove
        // listeners during a notification without disturbing that pass.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove all network listeners. 删除所有的网络监听器。
     */
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Destroy the singleton instance and unregister callbacks.
     * 销毁单个实例并删除所有的监听。
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public void destroy() {
        // Listeners are cleared before unregistering, so none hears teardown events. The next
        // getInstance builds a fresh monitor.
        clearListeners();
        unregisterCallbacks();
        INSTANCE = null;
    }

    public String getNetworkType() {
        return this.networkInfo.activeType;
    }

    /**
     * Returns a snapshot copy; writing to it does not affect the monitor.
     */
    public NetworkInfo getNetworkInfo() {
        return new NetworkInfo(this.networkInfo);
    }

    public String getEthernetAddress() {
        return this.networkInfo.ethernetAddress;
    }

    public int getEthernetSpeed() {
        return this.networkInfo.ethernetDownloadKbps;
    }
}
