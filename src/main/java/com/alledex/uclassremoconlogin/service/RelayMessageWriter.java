/*
 * Runs a looper thread that turns message codes posted through sendMessage or sendMessageDelayed
 * into native relay writes. Two chains re-arm themselves: code 21 every 10 s, and code 103, the
 * stream tick, every 25 or 50 ms. On each 103 the listener's getWriteMode decides whether to write
 * and what to write. The handler exists only between Looper.prepare and the end of the loop, so
 * posts made before run sets it, or after the loop exits, are dropped silently. release ends the
 * loop; requestStop only turns queued messages into no-ops.
 */
package com.alledex.uclassremoconlogin.service;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * Writer thread. It sends message codes through ClientComm.nativeWrite with second argument 3, and
 * writes are serialized on the shared lock.
 */
class RelayMessageWriter extends Thread
{
    private static final String TAG = "RelayMessageWriter";
    ClientComm client = null;
    ConnectThread owner = null;
    ConnectionListener listener = null;
    private Handler handler = null;
    private boolean stopped = false;
    private long lastWriteTime = 0;
    private boolean writing = false;
    /**
     * Holds the latest answer from listener.getWriteMode and starts at 1; it matters only for 103
     * ticks.
     */
    private int writeMode = 1;
    private boolean failed = false;
    /**
     * Supplied by the caller and held around every nativeWrite, so no thread locking the same
     * object writes at the same time as this one.
     */
    private Object lock = null;

    public RelayMessageWriter( ConnectThread owner, ClientComm client, ConnectionListener listener, Object lock )
    {
        this.client = client;
        this.owner = owner;
        this.listener = listener;
        this.lock = lock;
    }

    public void requestStop() {
        stopped = true;
    }

    public void sendMessage( int msg ) {
        // handler is null before run creates it and after the loop exits, so sends made then are
        // dropped rather than queued.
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

    /**
     * Drops pending 300, 301, 21 and 103 messages, waits 100 ms, then quits the handler's looper.
     * Any exception sets failed, which callers can read through isFailed.
     */
    public void release() {
        try
        {
            // If run has not created the handler yet, release does nothing, and the loop started
            // afterward keeps running.
            if(handler != null)
            {
                handler.removeMessages( 300 );
                handler.removeMessages( 301 );
                handler.removeMessages( 21 );
                handler.removeMessages( 103 );
                try {
                    // The pause gives a message already in progress time to finish, because quit
                    // then discards everything still queued.
                    SystemClock.sleep( 100 );
                }catch(Exception e){
                }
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

        // Looper.prepare must come before the Handler is built on Looper.myLooper(), which returns
        // null otherwise.
        Looper.prepare();

        // The handler is bound to this thread's looper, which release quits. requestStop can set
        // stopped from another thread, which is why stopped is rechecked after each step that can
        // take time.
        handler = new Handler( Looper.myLooper() ) {
            @Override
            public void handleMessage(Message msg)
            {
                // Messages still queued when requestStop ran are consumed without writing or
                // re-arming, so both chains die out.
                if( stopped ) return;

                // Codes other than 103 keep this true, so they are always written, 21 included.
                boolean nowStreaming = true;

                // Code 103 is the write tick and is acted on only in comm state 2. Outside comm
                // mode 11, or in write mode -1, nothing is written but the tick is re-armed at 50
                // ms. Write mode 0 returns without re-arming, which ends the tick chain. Any other
                // write mode writes and re-arms at 25 ms.
                if( msg.what == 103 )
                {
                    // A 103 that arrives while the link is not connected returns before writing or
                    // re-arming, so the tick chain stays ended until 103 is posted again.
                    if( client.getConnectionState() != ClientComm.STATE_CONNECTED ) return;
                    if( stopped ) return;

                    if( client.getTargetType() != ClientComm.TARGET_TEACHER )
                    {
                        nowStreaming = false;
                    }
                    else
                    {
                        lastWriteTime = SystemClock.uptimeMillis();
                        // The listener is called on this writer thread, not the main thread.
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
                }

                if( nowStreaming )
                {
                    int writeMsg;

                    // For example, getWriteMode returning 2 makes this tick write 109, while
                    // returning 1 writes 103.
                    if ((msg.what == 103) && (writeMode == 2))
                    {
                        // write mode 2 writes message 109 instead
                        writeMsg = 109;
                    }
                    else
                    {
                        writeMsg = msg.what;
                    }

                    synchronized (lock){
                        ClientComm.nativeWrite( writeMsg, ClientComm.MODE_RELAY );
                    }
                }

                // The state is checked again after writing because the native write can take time,
                // and the link may have dropped meanwhile.
                if( client.getConnectionState() != ClientComm.STATE_CONNECTED ) return;
                if( stopped ) return;

                switch(msg.what)
                {

                case 21:
                    // re-arm the 10 second tick
                    if( handler != null ) handler.sendEmptyMessageAtTime( 21, SystemClock.uptimeMillis() + 10*1000L );
                    break;

                case 103:
                    // Runs for every 103 that reaches this point, whether or not it wrote.
                    listener.onWriteTick();

                    // For example, a non-teacher target or mode -1 gives 50 ms, while modes 1 and
                    // 2 give 25 ms, about 40 ticks a second.
                    long delay = 50L;
                    if( nowStreaming )
                    {
                        delay = 25L;
                    }

                    if( handler == null ) break;
                    if( stopped ) return;

                    // Removing pending 103s first keeps at most one tick queued.
                    handler.removeMessages( msg.what );
                    handler.sendEmptyMessageDelayed( msg.what, delay );
                    break;


                }
            }
        };

        if( !stopped ) {
            // The first 21 tick fires 10 s after start.
            handler.sendEmptyMessageAtTime( 21, SystemClock.uptimeMillis() + 10*1000L );
        }

        // Blocks here, handling messages, until release quits the looper; requestStop alone never
        // ends it.
        Looper.loop();

        // Cleared after the loop exits so that sendMessage and sendMessageDelayed become no-ops.
        handler = null;

        // onThreadEnd fires on this thread only after the loop has ended and handler has been
        // cleared.
        listener.onThreadEnd();
    }
}
