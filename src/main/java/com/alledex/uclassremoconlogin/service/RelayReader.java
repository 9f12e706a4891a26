/*
 * Reads relay message codes on its own thread, hands each to ClientComm.handleEvent and refreshes
 * an activity timestamp per message. A ReadWatchdog thread started in run checks that timestamp
 * and calls onDisconnected when it grows too old. On exit the watchdog clears its field, which
 * stopRelay polls for. If the read loop ends without a requested close, the reader stops the
 * ConnectThread's sender, marks the connection failed and reports the disconnect.
 */
package com.alledex.uclassremoconlogin.service;

import android.os.SystemClock;

/**
 * Reads relayed messages until native read fails, closed is set, or handleEvent returns true. A
 * watchdog reports a disconnect after about 50 s with no reads.
 */
class RelayReader extends Thread {
    private static final String TAG = "RelayReader";
    ClientComm comm;
    ConnectThread connectThread;
    ConnectionListener listener;
    private long lastActivity;
    private volatile boolean closed;
    public int packetCount;
    public static final int TIMEOUT_SECONDS = 50;
    private ReadWatchdog watchdog;
    int retries = 0;

    public RelayReader(ConnectThread connectThread, ClientComm comm, ConnectionListener listener) {
        lastActivity = System.currentTimeMillis();
        closed = false;
        packetCount = 0;
        this.comm = comm;
        this.connectThread = connectThread;
        this.listener = listener;
    }

    /**
     * Sets closed, then waits for the watchdog to exit in 300 ms steps, giving up after twelve
     * sleeps, about 3.6 s.
     */
    public void stopRelay() {
        closed = true;
        int cnt = 0;
        while (watchdog != null) {
            try {
                SystemClock.sleep(300L);
                if (cnt++ > 10) break;
            } catch (Exception e) {
                break;
            }
        }
    }

    public void resetActivity() {
        lastActivity = SystemClock.elapsedRealtime();
    }

    public long getIdleSeconds() {
        long now = SystemClock.elapsedRealtime();
        long diff = now - lastActivity;

        return diff / 1000L;
    }

    @Override
    public void run() {
        int ret = 0;
        listener.onRelayStarted();
        resetActivity();
        watchdog = new ReadWatchdog();
        watchdog.start();

        // closed is checked after each successful read, so a stop request takes effect only once
        // the next read returns.
        while (ClientComm.nativeRead()) {
            if (closed) {
                listener.onStatusMessage("Relay closing true", false);
                break;
            }
            ret = ClientComm.nativeGetLastReadMsgCode();
            resetActivity();
            if (comm.handleEvent(ret)) {
                closed = true;
                break;
            }
        }

        // Reached when nativeRead fails rather than by request, so the connection is torn down
        // from this side.
        if (!closed) {
            connectThread.stopSender();
            comm.setConnectionState(ConnectionController.STATE_FAILED);
            connectThread.setConnected(false);
            if (!connectThread.isConnected()) {
                listener.onDisconnected();
            }
            listener.onStatusMessage("Relay read close", false);
        }
        listener.onReadClosed();
        closed = true;
    }

    // reports a disconnect once nothing has been read for TIMEOUT_SECONDS
    class ReadWatchdog extends Thread {
        public ReadWatchdog() {
        }

        @Override
        public void run() {
            while (true) {
                if (closed) break;
                long diff = getIdleSeconds();
                // wait is the number of seconds left before the 50 s limit. Above 10 it sleeps
                // only 3 s, so 20 s idle rechecks in 3 s, while 45 s idle sleeps the remaining 5
                // s.
                long wait = 50L - diff;
                if ((RelayReader.TIMEOUT_SECONDS < diff) || (0L > wait)) {
                    if (!closed) {
                        listener.onDisconnected();
                    }
                    break;
                }
                if (10L < wait) {
                    wait = 3L;
                }
                try {
                    SystemClock.sleep(wait * 1000L);
                } catch (Exception e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Cleared on exit so that stopRelay's wait loop can end.
            watchdog = null;
        }
    }
}
