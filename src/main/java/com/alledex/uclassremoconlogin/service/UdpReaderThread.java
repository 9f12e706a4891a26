/*
 * Polls the native UDP receiver while UdpConnectionManager reports a connected state and hands
 * each received message code to ClientComm.handleEvent. The loop ends on a disconnect event, a
 * stop request from handleEvent, requestClose, or more than 60 seconds without a message. If the
 * loop ends while closing is still false, the thread joins the writer and marks ClientComm
 * disconnected. It then reports onUdpDisconnected when the link had been established, or
 * onUdpConnectFailed when it had not.
 */
package com.alledex.uclassremoconlogin.service;

import android.os.SystemClock;
import android.util.Log;

class UdpReaderThread extends Thread {
    private static final String logTag = "UdpReaderThread";

    public static final int RESULT_OK = 0;
    public static final int RESULT_ONE = 1;
    public static final int RESULT_TWO = 2;
    public static final int RESULT_DISCONNECT = 3;
    public static final int RESULT_NONE = -1;
    public static final int TIMEOUT_SECONDS = 60;
    public static final int RETRY_COUNT = 3;

    ClientComm clientComm = null;
    UdpConnectThread connection = null;
    ConnectionListener callback;
    private long lastActivityTime = System.currentTimeMillis();
    private boolean closing = false;
    public int status = RESULT_OK;
    int counter = 0;

    public UdpReaderThread(UdpConnectThread conn, ClientComm comm, ConnectionListener callback) {
        clientComm = comm;
        connection = conn;
        this.callback = callback;
    }

    public void requestClose() {
        closing = true;
    }

    public void resetTimer() {
        lastActivityTime = SystemClock.elapsedRealtime();
    }

    public long elapsedSeconds() {
        // Integer division truncates, so 61,999 ms since the last message reads as 61 seconds.
        return (SystemClock.elapsedRealtime() - lastActivityTime) / 1000;
    }

    public void run() {
        callback.onUdpReaderStart();
        resetTimer();
        long last = SystemClock.elapsedRealtime();

        while (UdpConnectionManager.connectState == UdpConnectionManager.STATE_CONNECTED) {
            long seconds = elapsedSeconds();
            long now = SystemClock.elapsedRealtime();
            long elapsed = now - last;
            if (elapsed > 1000) {
                last = now;
            }

            // The comparison is strict, so the close happens once 61 whole seconds have passed,
            // for example 61,200 ms without a message.
            if (TIMEOUT_SECONDS < seconds) {
                Log.e(logTag, "TIME OVER!!");
                callback.onUdpClose("UDP Time Over", false);
                break;
            }

            if (closing) {
                callback.onUdpClose("UDP closing true", false);
                break;
            }

            // A result of 0 means nothing was read and the loop goes straight back without
            // sleeping; -1 is only logged, and the last read type is still examined.
            int result = ClientComm.nativeReceiveProcUDP();
            if (result == 0)
                continue;

            if (result == -1) {
                Log.e(logTag, "[DOZE] UDP disConnected");
            }

            int type = ClientComm.nativeGetLastReadType();
            // 3: disconnect event
            if (type == 3) {
                callback.onUdpClose("UDP_EVENT_TYPE_DISCONNECT", false);
                break;
            }

            if (type == -1)
                continue;

            int msgCode = ClientComm.nativeGetLastReadMsgCode();
            // Only a real message resets the idle timer, so empty reads and type -1 never keep the
            // connection alive.
            resetTimer();
            boolean stopRequested = clientComm.handleEvent(msgCode);
            if (stopRequested) {
                // Setting closing skips the disconnect reporting below. Exits through timeout or a
                // disconnect event leave closing false and do run it.
                closing = true;
                break;
            }
        }

        // Example: a timeout calls onUdpClose twice, first with "UDP Time Over" and then with "UDP
        // read close".
        if (!closing) {
            connection.joinWriter();
            // If the state was connected when the loop ended, an established link was lost;
            // otherwise the link never came up and is reported as a connect failure.
            if (clientComm.getConnectionState() == ClientComm.STATE_CONNECTED) {
                clientComm.setConnectionState(ClientComm.STATE_DISCONNECTED);
                connection.setReady(true);
                callback.onUdpDisconnected();
            } else {
                clientComm.setConnectionState(ClientComm.STATE_DISCONNECTED);
                connection.setReady(false);
                if (!connection.isReady()) {
                    callback.onUdpConnectFailed();
                }
            }
            callback.onUdpClose("UDP read close", false);
        }

        callback.onUdpReaderStop();
        closing = true;
    }
}
