/*
 * Owns the TCP connect thread and exposes a process-wide connection state, kept in static fields
 * guarded by stateLock, that TcpConnectThread reads and writes. connect marks the state
 * STATE_CONNECTING and starts a new TcpConnectThread. The signal and flush methods forward to that
 * thread and are ignored when none exists. stopThread and disconnect take a waitmode: 1 waits on
 * the connect thread with a timeout, 2 stops its reader and writer, and any other value only drops
 * the reference.
 */
package com.alledex.uclassremoconlogin.service;

public class TcpConnectionManager
{
    private static final String TAG = "TcpConnectionManager";
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CLOSED = 3;

    /**
     * Holds one of the STATE_ constants; getConnectState and setConnectState lock stateLock around
     * it.
     */
    public static int connectState = 0;
    public static Object stateLock = new Object();

    public static int getConnectState()
    {
        synchronized( stateLock )
        {
            return connectState;
        }
    }

    public static void setConnectState(int state){
        synchronized( stateLock )
        {
            connectState = state;
        }
    }

    ClientComm client = null;
    ConnectionListener listener = null;
    private TcpConnectThread connectThread = null;
    private Object syncObject = null;

    public TcpConnectionManager(ClientComm client, ConnectionListener listener, Object lock){
        this.client = client;
        this.listener = listener;
        this.syncObject = lock;
    }

    public boolean connect( String hostname, int port )
    {
        // Set before the thread starts, so forceStop, which acts only in STATE_CONNECTING, works
        // from the moment connect returns.
        connectState = STATE_CONNECTING;

        connectThread = new TcpConnectThread( client, listener, hostname, port, syncObject );
        connectThread.start();

        // Always returns true; connect failures arrive later through the listener.
        return true;
    }

    public TcpConnectThread getThread()
    {
        return connectThread;
    }

    public boolean isReady(){
        // Throws NullPointerException when no thread exists, for example before connect or after
        // disconnect.
        return connectThread.isReady();
    }

    public void setReady( boolean ready )
    {
        connectThread.setReady( ready );
    }

    public void stopThread( int waitmode )
    {
        if( connectThread != null )
        {
            if( waitmode == 1 )
            {
                try{
                    connectThread.join( 3000 );
                }catch( Exception e ) {
                }
            }else if( waitmode == 2 ) {
                connectThread.stopThreads();
            }
        }
        connectThread = null;
    }

    public boolean disconnect( int waitmode )
    {
        // With waitmode 2 the writer is stopped and joined before the socket is closed.
        if( waitmode == 2 ) flush();

        ClientComm.nativeSocketClose( ClientComm.MODE_TCP );

        if( connectThread != null )
        {
            if( waitmode == 1 )
            {
                try{
                    connectThread.join( 2000 );
                    // After waiting up to 2 s, forceStop reports failure only if the attempt is
                    // still in STATE_CONNECTING.
                    connectThread.forceStop();
                }catch( Exception e ) {
                }
            }else if( waitmode == 2 ) {
                connectThread.stopThreads();
            }
        }

        connectThread = null;

        return true;
    }


    public void sendSignal( int msg )
    {
        if( connectThread == null ) return;
        connectThread.sendMessage(msg);
    }

    public void sendSignalDelayed( int code, long delayMills )
    {
        if( connectThread == null ) return;
        connectThread.sendMessageDelayed(code,delayMills);
    }

    public void flush()
    {
        if( connectThread == null ) return;
        connectThread.joinWriter();
    }
}
