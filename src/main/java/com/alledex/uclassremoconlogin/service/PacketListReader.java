/*
 * Feeds packet-list message codes from the native layer to ClientComm.handleEvent on a dedicated
 * thread. closing is volatile, so a stopReading call from another thread is seen on the next pass.
 */
package com.alledex.uclassremoconlogin.service;

/**
 * Polls the native packet list until stopReading or until handleEvent returns true.
 * onReadClosed is reported exactly once, at the end.
 */
class PacketListReader extends Thread {
    private static final String TAG = "PacketListReader";
    ClientComm comm;
    private volatile boolean closing;
    ConnectionListener listener;

    public PacketListReader(ClientComm comm, ConnectionListener listener) {
        closing = false;
        this.comm = comm;
        this.listener = listener;
    }

    public void stopReading() {
        closing = true;
    }

    @Override
    public void run() {
        while (true) {
            if (closing) {
                listener.onStatusMessage("PACKET_LIST closing true", false);
                break;
            }
            // A result of -1 backs off 5 ms before retrying, while 0 retries at once, so the loop
            // spins without sleeping until a packet arrives.
            int got = ClientComm.nativeReadPacketList();
            if (got == -1) { // failed
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                continue;
            } else if (got == 0) { // not received yet
                continue;
            }

            int ret = ClientComm.nativeGetLastReadPacketListMsgCode();
            if (comm.handleEvent(ret)) {
                break;
            }
        }
        // Only an exit through handleEvent adds this message; a requested stop already reported
        // its own message above.
        if (!closing) {
            listener.onStatusMessage("PACKET_LIST read close", false);
        }
        listener.onReadClosed();
    }
}
