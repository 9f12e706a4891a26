/*
 * Runs its own Android looper thread that turns posted message codes into UDP writes through
 * ClientComm.nativeWrite. Other threads post codes with sendMessage or sendMessageDelayed once run
 * has built the handler. After each write the handler keeps two self-repeating timers going while
 * connected: a watchdog code 21 every 10 seconds and a stream-write tick 103 every 25 or 50 ms.
 * requestStop makes the handler ignore later messages. releaseHandler clears pending timers and
 * quits the looper, so run returns and reports onMessageLoopStop.
 */
package com.alledex.uclassremoconlogin.service;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

class MessageLoopThread extends Thread {
    private static final String logTag = "MessageLoopThread";

    ClientComm clientComm;
    UdpConnectThread connection;
    ConnectionListener callback;
    private Object lock;

    private Handler handler;
    /**
     * Once requestStop sets this, every later message is dropped at the top of handleMessage, but
     * the looper keeps running until releaseHandler quits it.
     */
    private boolean stopped = false;
    private long lastWriteTime = 0;
    private boolean active = false;
    /**
     * Holds the last result of prepareTouchEvent: 0 skips the whole tick, -1 skips only the write,
     * and 2 makes a 103 tick go out as code 109.
     */
    private int writeMode = 1;

    public MessageLoopThread(UdpConnectThread connection, ClientComm clientComm, ConnectionListener callback, Object lock) {
        this.clientComm = clientComm;
        this.connection = connection;
        this.callback = callback;
        this.lock = lock;
    }

    public void requestStop() {
        stopped = true;
    }

    public void sendMessage(int message) {
        // Messages posted before run assigns the handler are dropped, and onMessageLoopStart fires
        // before that assignment.
        if (handler == null)
            return;

        handler.sendEmptyMessage(message);
    }

    public void sendMessageDelayed(int message, long delay) {
        if (handler == null)
            return;

        handler.sendEmptyMessageDelayed(message, delay);
    }

    public void releaseHandler() {
        try {
            if (handler != null) {
                // Drops the queued timer and write codes so that no watchdog or stream tick is
                // delivered while the looper shuts down.
                handler.removeMessages(300);
                handler.removeMessages(301);
                handler.removeMessages(21);
                handler.removeMessages(103);

                try {
                    SystemClock.sleep(100);
                } catch (Exception ignored) {

                }

                if (handler != null) {
                    // Quitting ends Looper.loop in run, which then clears the handler and calls
                    // onMessageLoopStop.
                    handler.getLooper().quit();
                }
            }
        }
        catch (Exception ignored) {

        }
    }

    @Override
    @SuppressLint("HandlerLeak")
    public void run() {
        callback.onMessageLoopStart();
        Looper.prepare();

        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (stopped) {
                    return;
                }

                boolean writeNeeded = true;

                // 103: stream write
                if (msg.what == 103) {
                    if (clientComm.getConnectionState() != ClientComm.STATE_CONNECTED) {
                        return;
                    }

                    if (stopped) {
                        return;
                    }

                    // Only a teacher target writes on the stream tick; any other target skips the
                    // write and the tick is re-posted at the slower 50 ms.
                    if (clientComm.getTargetType() == ClientComm.TARGET_TEACHER) {
                        lastWriteTime = SystemClock.uptimeMillis();
                        // Example: prepareTouchEvent returns 2, so writeNeeded stays true and the
                        // write below sends 109 instead of 103.
                        writeMode = callback.prepareTouchEvent();
                        if (writeMode == 0) {
                            // Touch Event : Prepare Failed.
                            return;
                        } else if (writeMode == -1) {
                            writeNeeded = false;
                        }
                    } else {
                        writeNeeded = false;
                    }
                }

                if (writeNeeded) {
                    int write_msg = msg.what;
                    if ((msg.what == 103) && (writeMode == 2)) {
                        write_msg = 109;
                    }

                    // Every code other than 103 reaches this point with writeNeeded true, so the
                    // watchdog 21 and any other posted code are written unchanged.
                    ClientComm.nativeWrite(write_msg, ClientComm.MODE_UDP);
                }

                // Checked again after the write, so a lost connection or a stop request ends both
                // timers by not re-posting them.
                if (clientComm.getConnectionState() != ClientComm.STATE_CONNECTED) {
                    return;
                }

                if (stopped) {
                    return;
                }

                switch (msg.what) {
                    // watchdog
                    case 21:
                        if (handler != null) {
                            long watchdog_timeout = 10 * 1000;
                            handler.sendEmptyMessageAtTime(21, SystemClock.uptimeMillis() + watchdog_timeout);
                        }

                        break;
                    case 103:
                        callback.onStreamWrite();

                        long delay = 50;
                        if (writeNeeded) {
                            delay = 25;
                        }

                        if ((handler != null) && (!stopped)) {
                            // Removing pending 103s before re-posting keeps at most one tick
                            // queued, even when extra 103s were posted from outside.
                            handler.removeMessages(msg.what);
                            handler.sendEmptyMessageDelayed(msg.what, delay);
                        }
                        break;
                }
            }
        };

        if (!stopped) {
            long watchdog_timeout = 10 * 1000;
            // Schedules the first watchdog 10 s after start; each delivery then re-posts itself
            // while the connection stays up.
            handler.sendEmptyMessageAtTime(21, SystemClock.uptimeMillis() + watchdog_timeout);
        }

        Looper.loop();

        handler = null;
        callback.onMessageLoopStop();
    }
}
