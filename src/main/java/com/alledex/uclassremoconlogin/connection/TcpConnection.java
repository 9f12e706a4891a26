/*
 * Runs one client session to a login server on its own thread, and serves as the PacketReader's
 * listener for that session. run() registers the connection in a static set, connects with a
 * timeout, starts an IdleMonitor, sends a handshake, and then reads frames until the reader fails
 * or an exception is thrown. Each callback stores parsed fields in public fields, may send a reply
 * through the sendLock-guarded writer, and reports progress to the Android Handler with message
 * codes 95, 2102, 2103 and 2104. The static closeAll and closeIdle act on every registered
 * connection under LOCK, and the finally block in run() always stops the monitor, closes the
 * socket and unregisters. setContext must be called before a non-"0" login result arrives, because
 * the error text is read from the Context.
 */
package com.alledex.uclassremoconlogin.connection;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alledex.uclassremoconlogin.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import client.ClientCallback;

public class TcpConnection extends Thread implements PacketReader.PacketListener {
    private static final String TAG = "TCPConnection";
    /**
     * Guards ACTIVE_CONNECTIONS, which run() adds to and removes from while the static closers
     * iterate over it.
     */
    private static Object LOCK = new Object();
    private static HashSet<TcpConnection> ACTIVE_CONNECTIONS = new HashSet<>();

    private final int retryLimit;
    private Handler handler;
    private String serverAddress;
    private int serverPort;
    private String deviceId;
    private String clientId;
    private String clientVersion;
    private int connectTimeout;
    /**
     * Starts at 1; decides the reply to a UR00002 login answer (1 notifies the UI, 2 sends the UDP
     * packet).
     */
    private int state;
    private PacketReader reader;
    private PacketWriter writer;
    private Object sendLock;
    private boolean closed;
    private Socket socket;
    /**
     * Refreshed after every readPacket return; closeIdle compares it against a 30-second limit.
     */
    private Timestamp lastActivity;

    private String sessionTimestamp;
    /**
     * Filled from a UR00004 command.
     */
    public String sessionId;
    public String sessionKey;

    /**
     * Filled by onLoginInfo from a UR00002 command; an unparsable port is stored as 0.
     */
    public String primaryHost;
    public int primaryPort;
    public String secondaryHost;
    public int secondaryPort;
    public String udpHost;
    public int udpPort;
    // The login answer's last field (PacketReader's "mode"): ClientComm.MODE_TCP, MODE_UDP or MODE_RELAY.
    public int mode;
    /**
     * Receives UDP and server-push updates; the handlers report failure if it is set to null.
     */
    public ClientCallback callbacks = new ClientCallback();
    private Context context;

    public TcpConnection(Handler handler, String host, String port, String deviceId, String clientId, int connectTimeout) {
        retryLimit = 3;
        state = 1;
        sendLock = new Object();
        closed = false;
        clientVersion = "3.0.1.1004";

        this.serverAddress = host;
        try {
            // A non-numeric or null port falls back to 10260.
            serverPort = Integer.parseInt(port);
        } catch (Exception ignored) {
            serverPort = 10260;
        }

        this.deviceId = deviceId;
        this.clientId = clientId;
        // A value of 0 makes Socket.connect wait with no timeout.
        if (connectTimeout > 0) {
            this.connectTimeout = connectTimeout;
        } else {
            this.connectTimeout = 0;
        }

        this.handler = handler;
        this.lastActivity = new Timestamp(new Date().getTime());
        this.sessionTimestamp = String.valueOf(Calendar.getInstance().getTimeInMillis());
    }

    private String buildLoginPacket() {
        return "[UST0001]"
                + '3' + ','
                + deviceId + ','
                + "0.0.0.0" + ','
                + "10260" + ','
                + clientVersion + ','
                + "2" + ','
                + "unknown" + ','
                + "4.2";
    }

    /**
     * Makes this connection visible to closeAll and closeIdle before the socket exists.
     */
    private void registerConnection() throws IOException {
        synchronized (LOCK) {
            ACTIVE_CONNECTIONS.add(this);
        }
    }

    private void unregisterConnection() {
        synchronized(LOCK) {
            ACTIVE_CONNECTIONS.remove(this);
        }
    }

    /**
     * The lock keeps two senders from interleaving their bytes on the socket stream.
     */
    private boolean sendPacket(String packet) {
        synchronized(sendLock) {
            return writer.writePacketQuietly(openOutputStream(), packet);
        }
    }

    /**
     * Clearing afterwards is harmless: each run() later tries to remove itself from the already
     * empty set.
     */
    static void closeAll() {
        synchronized (LOCK) {
            for (TcpConnection conn : ACTIVE_CONNECTIONS) {
                conn.disconnect();
            }
            ACTIVE_CONNECTIONS.clear();
        }
    }

    static void closeIdle() {
        Date now = new Date();
        Calendar timeout = Calendar.getInstance();
        timeout.setTime(now);
        timeout.add(Calendar.SECOND, 30);
        long nowTime = now.getTime();
        // This difference is 30 seconds expressed in milliseconds, 30000; a connection last active
        // 31000 ms ago is closed.
        long idleLimit = timeout.getTime().getTime() - now.getTime();

        synchronized (LOCK) {
            for (TcpConnection conn : ACTIVE_CONNECTIONS) {
                if (nowTime - conn.lastActivity.getTime() > idleLimit) {
                    conn.disconnect();
                    break;
                }
            }
        }
    }

    /**
     * Returns null when there is no socket or the stream cannot be obtained.
     */
    private OutputStream openOutputStream() {
        Socket sock = this.socket;
        if (sock == null) {
            return null;
        }

        try {
            return sock.getOutputStream();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Non-numeric text gives 0, and so does null, because parseInt(null) throws
     * NumberFormatException.
     */
    private int parseIntOrZero(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Requires onLoginInfo to have set primaryHost first; otherwise equals is called on null and
     * throws.
     */
    private boolean isSameHost() {
        return this.primaryHost.equals(this.secondaryHost);
    }

    /**
     * The first packet sent after the connection opens.
     */
    private String buildHandshake() {
        return "[" + "xxxxxxx" +"]"
                + "0" + "," + "abcd";
    }

    private String buildStatusPacket() {
        return "[" + "PC00002" +"]"
                + clientId + ","
                + "1,0,0,0,0,0";
    }

    /**
     * Sent in reply to a login answer when the state is 2.
     */
    private String buildUdpPacket() {
        return "[" + "UDP0001" +"]"
                + deviceId;
    }

    /**
     * Sent once the server reports result "0".
     */
    private String buildUserPacket() {
        return "[" + "US00001" +"]"
                + '3' + ','
                + deviceId + ','
                + "0.0.0.0" + ','
                + "10260" + ','
                + clientVersion + ','
                + "2" + ','
                + "unknown" + ','
                + "4.2";
    }

    /**
     * Posts the text under key "data" with what = 95; it always returns false.
     */
    public boolean notifyError(String data) {
        if (handler != null) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("data", data);
            message.what = 95;
            message.setData(bundle);
            handler.sendMessage(message);
        }

        return false;
    }

    /**
     * Set before the login answer arrives to choose the reply to it.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Result "0" sends the user packet and returns whether it was written; codes "6" and "7" share
     * one message, and unlisted codes use the code "1" text. A false return makes the reader
     * report failure, which ends the read loop.
     */
    @Override
    public boolean onCommandResult(String result, String unk1, String unk2, String unk3, String unk4, String unk5) {

        String error = "";
        boolean successful;
        boolean isError;

        if (result.equals("0")) {
            successful = sendPacket(buildUserPacket());
            isError = false;
        } else {
            if (result.equals("1")) {
                error = context.getString(R.string.rs_errorcode_1);
            } else if (result.equals("5")) {
                error = context.getString(R.string.rs_errorcode_5_1) + deviceId + context.getString(R.string.rs_errorcode_5_2);
            } else if (result.equals("6")) {
                error = context.getString(R.string.rs_errorcode_6);
            } else if (result.equals("7")) {
                error = context.getString(R.string.rs_errorcode_6);
            } else {
                error = context.getString(R.string.rs_errorcode_1);
            }
            successful = false;
            isError = true;
        }

        if (isError == true) {
            notifyError(error);
        }

        return successful;
    }

    @Override
    public boolean onLoginResult(String host, String port, String deviceId, String udpPort, String localIp) {
        this.primaryHost = host;
        this.primaryPort = parseIntOrZero(port);
        ClientCallback cb = this.callbacks;
        if (cb == null) {
            return false;
        } else {
            cb.updateUdpInfo(deviceId, udpPort, localIp);
            return true;
        }
    }

    @Override
    public boolean notifySessionInfo() {
        if (handler != null) {
            // What = 2103 tells the UI that session id and key are now stored.
            handler.sendEmptyMessage(2103);
        }
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public int getCurrentState() {
        return getConnectionState();
    }

    @Override
    public boolean onSessionInfo(String sessionId, String sessionKey) {
        this.sessionId = sessionId;
        this.sessionKey = sessionKey;
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        Socket sock = this.socket;
        if (sock != null && !sock.isClosed()) {
            try {
                this.socket.close();
            } catch (Exception ignored) {
            }
        }

        super.finalize();
    }

    @Override
    public boolean onLoginInfo(String primaryHost, String primaryPort, String secondaryHost, String secondaryPort, String udpHost, String udpPort, String mode) {
        this.primaryHost = primaryHost;
        this.primaryPort = parseIntOrZero(primaryPort);

        this.secondaryHost = secondaryHost;
        this.secondaryPort = parseIntOrZero(secondaryPort);

        this.udpHost = udpHost;
        this.udpPort = parseIntOrZero(udpPort);
        this.mode = parseIntOrZero(mode);

        return true;
    }

    @Override
    public boolean sendUdpInfo() {
        // The result reports whether the packet was written.
        return sendPacket(buildUdpPacket());
    }

    @Override
    public boolean notifyUdpInfo() {
        if (handler != null) {
            // What = 2102 reports the UDPINFO details.
            handler.sendEmptyMessage(2102);
        }
        return true;
    }

    @Override
    public boolean notifyLoginAnswer() {
        if (handler != null) {
            // What = 2104 reports the login answer.
            handler.sendEmptyMessage(2104);
        }
        return true;
    }

    @Override
    public boolean onDeviceInfo(String deviceId, String udpPort, String localIp) {
        ClientCallback cb = this.callbacks;
        if (cb == null) {
            return false;
        } else {
            cb.updateUdpInfo(deviceId, udpPort, localIp);
            return true;
        }
    }

    @Override
    public boolean onAnnounce(String deviceName, String message, String ips) {
        ClientCallback cb = this.callbacks;
        if (cb == null) {
            return false;
        } else {
            cb.updateServerPush(deviceName, message, ips);
            return true;
        }
    }

    /**
     * Closing the socket makes a read blocked in run() throw, which ends the loop and runs its
     * cleanup.
     */
    public synchronized void disconnect() {
        Socket sock = this.socket;
        if (sock != null && !sock.isClosed()) {
            this.closed = true;
            try {
                this.socket.close();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Uses the UDP endpoint when primary and secondary hosts match, and the secondary host
     * otherwise; call this only after a login answer has been stored.
     */
    public String getHost() {
        if (this.isSameHost()) {
            return this.udpHost;
        } else {
            return this.secondaryHost;
        }
    }

    public int getPort() {
        if (this.isSameHost()) {
            return this.udpPort;
        } else {
            return this.secondaryPort;
        }
    }

    @Override
    public void run() {

        IdleMonitor idleMonitor = new IdleMonitor();

        try {
            this.registerConnection();
            
            this.socket = new Socket();
            // Blocks for up to connectTimeout ms, or without limit when it is 0.
            this.socket.connect(new InetSocketAddress(serverAddress, serverPort), this.connectTimeout);
            this.reader = new PacketReader(this);
            this.writer = new PacketWriter();
            InputStream sockIn = this.socket.getInputStream();

            // Started only after a successful connect, so idle checks never see a connection still
            // in its connect phase.
            idleMonitor.start();

            sendPacket(buildHandshake());

            int result;
            do {
                result = this.reader.readPacket(sockIn);
                this.lastActivity = new Timestamp(new Date().getTime());
                // Closing here makes the next read throw, so the session ends once the login
                // answer has been handled.
                if (result == PacketReader.RESULT_LOGIN_ANSWER) {
                    this.socket.close();
                }
            } while (result != PacketReader.RESULT_FAILED && result != PacketReader.CODE_103 && result != PacketReader.CODE_104);
        } catch (Exception ignored) {
        } finally {
            // Cleanup runs on every exit path: stop the monitor, wait up to 3 s for it, close the
            // socket, and leave the registry.
            idleMonitor.stopWatching();
            try {
                idleMonitor.join(3000L);
            } catch (InterruptedException ignored) {
            }
            disconnect();
            this.sendLock = null;
            this.socket = null;
            this.closed = false;
            this.unregisterConnection();
        }
    }

    public int getConnectionState() {
        return state;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    // Every 9 seconds, closes the first registered connection that has read nothing for 30 seconds.
    private class IdleMonitor extends Thread {
        /**
         * running tells stopWatching whether a waiting thread needs to be woken.
         */
        boolean running = false;
        boolean stopRequested = false;
        Object waitLock = new Object();

        /**
         * The notify wakes the wait at once instead of letting it run the rest of its 9 seconds.
         */
        void stopWatching() {
            stopRequested = true;
            if (running) {
                synchronized (waitLock) {
                    waitLock.notify();
                }
            }
        }

        @Override
        public void run() {
            running = true;
            while (!stopRequested) {
                try {
                    synchronized (waitLock) {
                        waitLock.wait(9000L);
                    }
                    // Re-checked after waking so that a stop request does not trigger one last
                    // idle sweep.
                    if (!stopRequested) {
                        TcpConnection.closeIdle();
                        continue;
                    }
                } catch (InterruptedException ignored) {
                    // An interrupt only restarts the loop, which checks stopRequested again.
                    continue;
                }
                break;
            }
            running = false;
        }
    }
}
