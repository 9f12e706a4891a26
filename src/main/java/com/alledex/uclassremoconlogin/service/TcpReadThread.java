/*
 * Reads messages from the TCP socket in a loop, passes each code to client.handleEvent, and
 * records the time of the last read, which a nested watchdog thread polls. When reading ends
 * without a close request, it stops the writer through the owning TcpConnectThread, marks the
 * client disconnected, and reports either a lost connection or a failed connect. requestClose sets
 * closing and then waits, polling every 300 ms, for the watchdog to clear its reference.
 */
package com.alledex.uclassremoconlogin.service;

import android.os.SystemClock;

/**
 * Reads messages until nativeRead fails, closing is set, or client.handleEvent returns true. A
 * watchdog calls onTimeout after more than 50 s pass with no message.
 */
class TcpReadThread extends Thread
{
    private static final String TAG = "TcpReadThread";
    ClientComm client = null;
    ConnectionListener listener = null;
    TcpConnectThread connectThread = null;
    private long lastReadTime = System.currentTimeMillis();
    /**
     * Volatile because requestClose, the read loop and the watchdog read and write it from
     * different threads.
     */
    private volatile boolean closing = false;
    private TcpTimeoutWatchdog watchdog;
    public static final int TIMEOUT_SECONDS = 50;
    public int readCount = 0;
    int retryCount = 0;

    public TcpReadThread( TcpConnectThread connectThread, ClientComm client, ConnectionListener listener)
    {
        this.client = client;
        this.connectThread = connectThread;
        this.listener = listener;
    }

    public void requestClose()
    {
        closing = true;
        listener.log( "TCP Read Closing", false );
        int maxRetry = 10;
        int retry = 0;
        // The watchdog sets this field to null when it exits. The loop sleeps 300 ms per pass and
        // breaks once retry exceeds 10, so it waits for at most 12 passes, about 3.6 s.
        while( watchdog != null )
        {
            try
            {
                SystemClock.sleep( 300 );
                if( retry > maxRetry ) break;
            }
            catch( Exception e ){
                break;
            }
            ++retry;
        }
    }

    public void touchLastRead()
    {
        lastReadTime = SystemClock.elapsedRealtime();
    }

    public long elapsedSeconds()
    {
        // Whole seconds, truncated: 50999 ms since the last read gives 50.
        return ( SystemClock.elapsedRealtime() - lastReadTime ) / 1000L;
    }

    @Override
    public void run()
    {
        listener.onReadStart();

        // Must come before the watchdog starts, because the field starts in
        // System.currentTimeMillis units while elapsedSeconds subtracts it from elapsedRealtime.
        touchLastRead();
        watchdog = new TcpTimeoutWatchdog();
        watchdog.start();

        while( ClientComm.nativeRead() )
        {
            // A message that arrives after requestClose is read but not handled.
            if( closing )
            {
                listener.log( "TCP closing true", false );
                break;
            }

            int msg = ClientComm.nativeGetLastReadMsgCode();
            touchLastRead();

            if( client.handleEvent( msg ) )
            {
                // Setting closing here skips the disconnect reporting below and lets the watchdog
                // loop end.
                closing = true;
                break;
            }
        }

        // Reached only when nativeRead returned false and no close was requested.
        if( !closing )
        {
            // 접속 끊어진 것으로 상태 변경함.
            connectThread.joinWriter();
            if( client.getConnectionState() == ClientComm.STATE_CONNECTED )
            {
                // 정상상태에서 네트워크 불능 발생
                client.setConnectionState( ClientComm.STATE_DISCONNECTED );
                connectThread.setReady( true );
                listener.onReadLost();
            }
            else
            {
                // 진행중 상태에서 끊어짐.
                client.setConnectionState( ClientComm.STATE_DISCONNECTED );
                connectThread.setReady( false );
                if( !connectThread.isReady() ) listener.onConnectFailed();
            }

            listener.log( "TCP read close", false );
        }

        listener.log( "TCP Read thread was stopped " + closing, false );
        listener.onReadStopped();
        // Also set on the lost-connection path, so the watchdog loop ends.
        closing = true;
    }

    class TcpTimeoutWatchdog extends Thread
    {
        public TcpTimeoutWatchdog()
        {
        }

        @Override
        public void run()
        {
            while (true)
            {
                if ( closing ) break;

                long elapsed = elapsedSeconds();

                // Fires only when more than 50 whole seconds have passed: an elapsed value of 51
                // triggers onTimeout, while 50 does not.
                if ( TIMEOUT_SECONDS < elapsed )
                {
                    if ( !closing ) listener.log( "TCP Time Over", false );
                    if ( !closing ) listener.onTimeout();
                    break;
                }

                // sleep for the remaining seconds, or 3 seconds while more than 10 remain
                long remainTimeout = TIMEOUT_SECONDS - elapsed;
                long sleepDelay = remainTimeout;

                // Example: an elapsed value of 38 leaves 12 and sleeps 3 s, while 45 leaves 5 and
                // sleeps 5 s.
                if (0 > remainTimeout)
                {
                    sleepDelay = 2;
                }
                else if (10 < remainTimeout)
                {
                    sleepDelay = 3;
                }

                try
                {
                    SystemClock.sleep( sleepDelay * 1000 );
                }
                catch( Exception e )
                {
                    // Restores the interrupt flag; the loop keeps polling.
                    Thread.currentThread().interrupt();
                }
            }
            // Clearing the reference ends the wait in requestClose.
            watchdog = null;
        }
    }
};
