/*
 * The callback set through which ClientComm and its reader, writer and UDP threads report
 * connection progress, peer messages and thread lifecycle. The writers also use it to ask the
 * implementer what to send. Most methods are one-way notifications that can arrive on worker
 * threads. getWriteMode and prepareTouchEvent return a mode that steers the writer, and onMessage3
 * returns a flag.
 */
package com.alledex.uclassremoconlogin.service;

/**
 * Receives the events of ClientComm and its connection threads. UClassClientService implements
 * it.
 */
public interface ConnectionListener {
    void log(String message, boolean important);

    void onScreenOff();

    void onScreenOn();

    void onWifiDisplayStateChanged();

    void onMessage2();

    boolean onMessage3();

    void onMessage50();

    void onMessage101();

    void onMessage103();

    void onMessage104();

    void onMessage106();

    void onMessage107();

    void onMessage109();

    void onMessage110();

    void onMessage302();

    void onMessage303();

    void onTeacherUserExit();

    void onTeacherForcedEnd();

    void onProgress(int progress);

    void onConnecting();

    void onConnected();

    void onConnectFailed();

    void onDisconnected();

    void onTimeout();

    void onUdpFailed();

    void onThreadStart();

    void onThreadEnd();

    /**
     * RelayMessageWriter calls this on its own thread for each 103 tick to the teacher target. 0
     * ends the ticks, -1 skips the write, 2 writes 109 instead of 103, and any other value writes
     * 103.
     */
    int getWriteMode();

    void onWriteTick();

    void onReadStart();

    void onReadLost();

    void onReadStopped();

    void onRelayStarted();

    void onReadClosed();

    void onStatusMessage(String message, boolean important);

    void onMessageLoopStart();

    void onMessageLoopStop();

    int prepareTouchEvent();

    void onStreamWrite();

    void onUdpReaderStart();

    void onUdpReaderStop();

    void onUdpDisconnected();

    void onUdpConnectFailed();

    void onUdpClose(String message, boolean important);
}
