/*
 * Static no-op counterparts of the NetworkListener callbacks, one for each of its seven methods,
 * each taking the listener first and then that callback's parameters. None of them reads the
 * listener or the other arguments, so calling any of them has no effect.
 */
package com.alledex.common;

// Default (empty) implementations of the NetworkListener callbacks.
public final class NetworkListenerDispatch {
    public static void onNetworkTypeChanged(NetworkInfoMonitor.NetworkListener listener, String oldType, String newType) {}

    public static void onEthernetConnectionChanged(NetworkInfoMonitor.NetworkListener listener, boolean connected, String address) {}

    public static void onEthernetSpeedChanged(NetworkInfoMonitor.NetworkListener listener, int speedKbps) {}

    /**
     * The info argument is neither copied nor inspected here.
     */
    public static void onNetworkInfoChanged(NetworkInfoMonitor.NetworkListener listener, NetworkInfoMonitor.NetworkInfo info) {}

    public static void onWifiConnectionChanged(NetworkInfoMonitor.NetworkListener listener, boolean connected, String address) {}

    public static void onWifiSignalChanged(NetworkInfoMonitor.NetworkListener listener, int rssi, int level) {}

    public static void onWifiSpeedChanged(NetworkInfoMonitor.NetworkListener listener, int speedKbps, int downloadKbps) {}
}
