/*
 * Runs one TCP connection attempt on its own thread. On success it starts a TcpMessageWriter and
 * then a TcpReadThread, and both take this object as their owner. run calls
 * ClientComm.nativeConnect, updates both the shared static state in TcpConnectionManager and the
 * client's own connection state, and reports through the listener. forceStop and stopThreads may
 * be called from other threads while run is blocked or sleeping; they set flags that run checks
 * after the connect returns and after its 500 ms pause. sendMessage and sendMessageDelayed forward
 * to the writer and do nothing until run has created it.
 */
package com.alledex.uclassremoconlogin.service;

import android.os.SystemClock;

public class TcpConnectThread extends Thread
{
    private static final String TAG = "TcpConnectThread";
    private ClientComm client = null;
    private ConnectionListener listener = null;
    private TcpReadThread readThread = null;
    private TcpMessageWriter writeThread = null;
    /**
     * Set by stopThreads. run checks it after nativeConnect returns true and again after the pause
     * that comes before the reader starts.
     */
    private boolean stopped = false;
    /**
     * Written through setReady: TcpReadThread sets it true when a live connection is lost and
     * false when the link drops while still connecting.
     */
    private boolean ready = false;
    String address = null;
    int port = 0;
    private Object syncObject = null;
    /**
     * Set only by forceStop, so that run, once nativeConnect returns, can tell that the outcome
     * was already reported.
     */
    private boolean forceStopped = false;

    public TcpConnectThread( ClientComm client, ConnectionListener listener, String address, int port, Object syncObject )
    {
        this.client = client;
        this.listener = listener;
        this.readThread = null;
        this.writeThread = null;
        this.address = address;
        this.port = port;
        this.syncObject = syncObject;
    }

    /**
     * Waits 100 ms, asks the reader to close, and joins it for up to 3 s, then stops the writer
     * as joinWriter does.
     */
    public void stopThreads()
    {
        // Set first, so a run that is still between connect and starting the reader starts no
        // reader.
        stopped = true;
        if( readThread != null )
        {
            try{
                SystemClock.sleep( 100 );
            }catch( Exception e ){
            }
            readThread.requestClose();
            try{
                readThread.join( 3000 );
            }catch( Exception e ){
            }
        }
        // The reference is cleared even if the join timed out and the reader is still running.
        readThread = null;
        joinWriter();
        writeThread = null;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void setReady( boolean ready )
    {
        this.ready = ready;
    }

    public void forceStop()
    {
        // Acts only while the shared state is STATE_CONNECTING. In any other state it just logs
        // that state, so an attempt that already finished or closed is not reported as failed
        // again.
        if( TcpConnectionManager.getConnectState() != TcpConnectionManager.STATE_CONNECTING )
        {
            String errorMsg = "TCP forceStop. already tcp connect close. " + TcpConnectionManager.getConnectState();
            if( listener != null ) listener.log( errorMsg, false );
        }
        else
        {
            if( listener != null ) listener.log( "TCP forceStop.", false );
            forceStopped = true;
            try {
                // Interrupting wakes run if it is in its 500 ms sleep before starting the reader.
                this.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
            TcpConnectionManager.setConnectState(TcpConnectionManager.STATE_CLOSED);
            client.setConnectionState(ClientComm.STATE_DISCONNECTED);
            if (listener != null) listener.onConnectFailed();
        }
    }

    public void sendMessage(int msg )
    {
        // Before run has connected, or after stopThreads, there is no writer and the message is
        // dropped.
        if( writeThread == null ) return;
        writeThread.sendMessage( msg );
    }

    public void sendMessageDelayed( int code, long delayMills )
    {
        if( writeThread == null ) return;
        writeThread.sendMessageDelayed( code, delayMills );
    }

    public void joinWriter()
    {
        if( writeThread != null ) {
            writeThread.requestStop();
            writeThread.release();
            if( writeThread != null )
            {
                int joinTimeout = 3000;
                // A writer whose release threw is given 500 ms instead of 3000 ms to end.
                if (writeThread.isFailed()) joinTimeout = 500;
                try {
                    writeThread.join(joinTimeout);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    public void run()
    {
        client.setConnectionState( ClientComm.STATE_CONNECTING );

        if( ClientComm.nativeConnect( address, port ) )
        {
            // forceStop already reported the outcome, so a second report would be a duplicate; after
            // stopThreads no writer or reader starts.
            if ( forceStopped || stopped )
            {
                if( listener != null ) listener.log( "TCP nativeConnect true. but already force stop..", false );
                return;
            }
            else
            {
                TcpConnectionManager.setConnectState(TcpConnectionManager.STATE_CONNECTED);
                client.setConnectionState(ClientComm.STATE_CONNECTED);

                if (listener != null) listener.log("TCP nativeConnect", false);
                if (listener != null) listener.onConnecting();

                // The writer gets syncObject, so its nativeWrite calls do not overlap with those
                // of other holders of that lock.
                writeThread = new TcpMessageWriter(this, client, listener, syncObject);
                writeThread.start();

                // The reader starts 500 ms after the writer, unless stopThreads came meanwhile.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                if (stopped) return;

                readThread = new TcpReadThread(this, client, listener);
                readThread.start();
            }
        }
        else
        {
            // Only forceStopped is checked here, so a failed connect after stopThreads still
            // reports onConnectFailed.
            if ( forceStopped )
            {
                if( listener != null ) listener.log( "TCP nativeConnect false. already force stop..", false );
                return;
            }
            else
            {
                TcpConnectionManager.setConnectState(TcpConnectionManager.STATE_CLOSED);
                client.setConnectionState(ClientComm.STATE_DISCONNECTED);
                if (listener != null) listener.onConnectFailed();
            }
        }
    }

}
