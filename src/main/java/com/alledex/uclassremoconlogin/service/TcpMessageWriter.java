/*
 * Runs a Looper on its own thread and writes integer message codes to the TCP socket through
 * ClientComm.nativeWrite as they arrive on its Handler, holding the shared lock for each write.
 * Other threads post codes with sendMessage or sendMessageDelayed, which do nothing until run has
 * created the handler. Two codes re-arm themselves: 21 every 10 s, and 103 every 25 ms while
 * streaming or every 50 ms otherwise. To stop, requestStop sets the flag that every handler pass
 * checks, and release removes pending timer codes and quits the looper, so run returns and reports
 * onThreadEnd.
 */
package com.alledex.uclassremoconlogin.service;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

class TcpMessageWriter extends Thread
{
    private static final String TAG = "TcpMessageWriter";
    ClientComm client = null;
    TcpConnectThread connectThread = null;
    ConnectionListener listener = null;
    private Handler handler = null;
    /**
     * Read by the handler before and after each write, and set by requestStop from another thread.
     */
    private boolean stopped = false;
    private long lastWriteTime = 0;
    private boolean writing = false;
    /**
     * Keeps the last value of listener.getWriteMode between ticks; it is refreshed only on a 103
     * tick from a teacher-target client.
     */
    private int writeMode = 1;
    /**
     * Set when release throws; joinWriter then waits only 500 ms for this thread.
     */
    private boolean failed = false;
    private Object lock = null;

    public TcpMessageWriter(TcpConnectThread connectThread, ClientComm client, ConnectionListener listener, Object lock )
    {
        this.client = client;
        this.connectThread = connectThread;
        this.listener = listener;
        this.lock = lock;
    }

    public void requestStop() {
        stopped = true;
    }

    public void sendMessage( int msg ) {
        // Codes sent before run creates the handler, or after the looper has ended, are dropped.
        if ( handler == null ) return;
        handler.sendEmptyMessage( msg );
    }

    public boolean isFailed()
    {
        return failed;
    }

    public void sendMessageDelayed( int code, long delayMills ) {
        if ( handler == null ) return;
        handler.sendEmptyMessageDelayed( code, delayMills );
    }

    public void release() {
        try
        {
            if(handler != null)
            {
                // Only these four codes are removed explicitly; quitting the looper then discards
                // any other messages still queued.
                handler.removeMessages( 300 );
                handler.removeMessages( 301 );
                handler.removeMessages( 21 );
                handler.removeMessages( 103 );
                try {
                    SystemClock.sleep( 100 );
                }catch(Exception e){
                }
                // Quitting the looper makes Looper.loop in run return.
                if ( handler != null ) handler.getLooper().quit();
            }
        }
        catch(Exception e){
            failed = true;
        }
    }

    @Override
    @SuppressLint( "HandlerLeak" )
    public void run()
    {
        listener.onThreadStart();
        failed = false;

        Looper.prepare();

        // The handler uses this thread's looper, which release quits, while requestStop may come
        // from elsewhere. This is why stopped is checked again after the listener calls.
        handler = new Handler( Looper.myLooper() ) {
            @Override
            public void handleMessage(Message msg)
            {
                if( stopped ) return;


                // Every code other than 103 is written as it is; only a 103 tick can turn the
                // write off.
                boolean nowStreaming = true;

                switch(msg.what)
                {
                // Tick 103 counts only in comm state 2. Comm mode other than 11, or write mode -1,
                // skips the write but still re-arms at 50 ms. Write mode 0 returns before
                // re-arming, so the tick chain stops until a new 103 is sent.
                case 103:
                    if( client.getConnectionState() != ClientComm.STATE_CONNECTED ) return;
                    if( stopped ) return;

                    if( client.getTargetType() != ClientComm.TARGET_TEACHER )
                    {
                        nowStreaming = false;
                    }
                    else
                    {
                        lastWriteTime = SystemClock.uptimeMillis();
                        writeMode = listener.getWriteMode();

                        if (writeMode == 0)
                        {
                            return;
                        }
                        else if (writeMode == -1)
                        {
                            nowStreaming = false;
                        }
                        else
                        {
                            nowStreaming = true;
                        }
                    }
                    break;
                }

                if( nowStreaming )
                {
                    int writeMsg;

                    if ((msg.what == 103 && (writeMode == 2)))
                    {
                        // write mode 2 writes message 109 instead
                        writeMsg = 109;
                    }
                    else
                    {
                        writeMsg = msg.what;
                    }


                    // The lock comes from the manager, so writes by threads that hold the same
                    // lock do not overlap.
                    synchronized (lock)
                    {
                        ClientComm.nativeWrite( writeMsg, ClientComm.MODE_TCP );
                    }

                }

                // A code other than 21 or 103 is written once and is not re-armed.
                if( client.getConnectionState() != ClientComm.STATE_CONNECTED ) return;
                if( stopped ) return;

                switch(msg.what)
                {
                case 21:
                    // re-arm the 10 second tick
                    if( handler != null ) handler.sendEmptyMessageAtTime( 21, SystemClock.uptimeMillis() + 10*1000L );
                    break;

                case 103:
                    listener.onWriteTick();

                    long delay = 50L;
                    if( nowStreaming )
                    {
                        // Example: a streaming tick handled at time t schedules the next 103 at
                        // t+25 ms, and a skipped one at t+50 ms.
                        delay = 25L;
                    }

                    if( handler == null ) break;
                    if( stopped ) return;

                    // Removing any queued 103 first keeps a single tick chain even if another 103
                    // was posted from outside.
                    handler.removeMessages( msg.what );
                    handler.sendEmptyMessageDelayed( msg.what, delay );
                    break;
                }
            }
        };

        // Starts the 10 s chain of code 21; the 103 chain starts only when some caller sends 103.
        if( !stopped ) {
            handler.sendEmptyMessageAtTime( 21, SystemClock.uptimeMillis() + 10*1000L );
        }

        Looper.loop();

        // Cleared after the loop ends, so later sendMessage calls are dropped.
        handler = null;

        listener.onThreadEnd();
    }
}
