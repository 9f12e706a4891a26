/*
 * Keeps the relay server's latest UDP info and push in public string fields, which each update
 * method overwrites three at a time. getLocalAddresses is a static helper that reads addresses
 * through NetworkInfoMonitor and touches none of these fields.
 */
package client;

import com.alledex.common.NetworkInfoMonitor;

import java.util.ArrayList;

/**
 * Handed from TcpConnection.callbacks to ClientComm.setClientCallback. Keeps what the relay server
 * sends: its UDP info ([UDPINFO]) and its push ([USP0002]).
 */
public class ClientCallback {
    public String deviceId;
    public String udpPort;
    /**
     * This device's address as the relay server gives it, the address a UDP connect starts from.
     */
    public String localIp;
    public String deviceName;
    public String message;
    public String ips;

    /**
     * The device's local IPv4 addresses, loopback excluded.
     */
    public static ArrayList<String> getLocalAddresses() {
        return NetworkInfoMonitor.getLocalAddresses(NetworkInfoMonitor.ADDRESS_TYPE_IPV4);
    }

    /**
     * Overwrites all three UDP fields with no checks, so null values are stored as given.
     */
    public void updateUdpInfo(String deviceId, String udpPort, String localIp) {
        this.deviceId = deviceId;
        this.udpPort = udpPort;
        this.localIp = localIp;
    }

    /**
     * Each push replaces the previous one completely, with no merging.
     */
    public void updateServerPush(String deviceName, String message, String ips) {
        this.deviceName = deviceName;
        this.message = message;
        this.ips = ips;
    }
}
