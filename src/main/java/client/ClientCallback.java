package client;

import com.alledex.common.NetworkInfoMonitor;

import java.util.ArrayList;

/**
 * Handed from TcpConnection.callbacks to ClientComm.setClientCallback. The update methods keep
 * nothing yet: what the session does with these values is the service's later work.
 */
public class ClientCallback {
    /**
     * The device's local IPv4 addresses, loopback excluded.
     */
    public static ArrayList<String> getLocalAddresses() {
        return NetworkInfoMonitor.getLocalAddresses(NetworkInfoMonitor.ADDRESS_TYPE_IPV4);
    }

    public void updateUdpInfo(String deviceId, String udpPort, String localIp) {
    }

    public void updateServerPush(String deviceName, String message, String ips) {
    }
}
