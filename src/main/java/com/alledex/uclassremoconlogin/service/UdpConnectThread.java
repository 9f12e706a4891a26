/*
 * Runs one UDP session setup on its own thread. ClientComm.nativeConnectionUDP is called with the
 * server list, port, session id and key set by configure, and run then polls
 * UdpConnectionManager's shared state once a second until it becomes STATE_CONNECTED or
 * STATE_CLOSED. On success it starts a MessageLoopThread writer, then after 500 ms a
 * UdpReaderThread, and only then marks the client connected and calls onConnected. stopThreads,
 * sendMessage and sendMessageDelayed act on those two threads and may be called from other
 * threads.
 */
package com.alledex.uclassremoconlogin.service;

import java.util.ArrayList;

public class UdpConnectThread extends Thread
{
    private static final String TAG = "UdpConnectThread";
    private ClientComm client = null;
    private ConnectionListener listener = null;
    private UdpReaderThread readThread = null;
    private MessageLoopThread writeThread = null;
    /**
     * Set by stopThreads; run checks it on each pass of the polling loop and before starting the
     * reader.
     */
    private boolean stopped = false;
    private boolean ready = false;
    String address = null;
    int port = 0;
    private ArrayList<String> serverList;
    private int udpPort;
    private String sessionKey;
    private String sessionId;
    private String remoteName;
    private Object syncObject = null;

    public UdpConnectThread( ClientComm client, ConnectionListener listener, String address, int port, Object lock )
    {
        this.client = client;
        this.listener = listener;
        this.readThread = null;
        this.writeThread = null;
        this.address = address;
        this.port = port;
        this.syncObject = lock;
    }

    /**
     * Joins the reader for up to 5 s, then stops the writer as joinWriter does.
     */
    public void stopThreads()
    {
        stopped = true;
        if( readThread != null )
        {
            readThread.requestClose();
            try{
                readThread.join(5000);
            }catch( Exception e ){
            }
        }
        readThread = null;
        joinWriter();
        writeThread = null;
    }

    /**
     * Must be called before start, because run passes these values to nativeConnectionUDP, which
     * takes them in the order serverList, udpPort, sessionId, sessionKey.
     */
    public void configure( String sessionId, ArrayList<String> serverList, int udpPort, String sessionKey )
    {
        this.serverList = serverList;
        this.udpPort = udpPort;
        this.sessionKey = sessionKey;
        this.sessionId = sessionId;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void setReady( boolean ready )
    {
        this.ready = ready;
    }

    public void sendMessage( int msg )
    {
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
            writeThread.releaseHandler();
            try{
                // Unlike the TCP version, the join timeout is a fixed 3 s whatever the writer's
                // state.
                writeThread.join(3000);
            }catch( InterruptedException e ){}
        }
    }

    @Override
    public void run()
    {
        client.setConnectionState( ClientComm.STATE_CONNECTING );

        if( ClientComm.nativeConnectionUDP( serverList, udpPort, sessionId, sessionKey, address, port ) )
        {
            // wait until the connection callback reports connected or closed
            for( int state = UdpConnectionManager.getConnectState(); state != UdpConnectionManager.STATE_CONNECTED; state = UdpConnectionManager.getConnectState() )
            {
                // Returns without any report if stopThreads came while waiting.
                if( stopped ) return;
                // Any state other than connected or closed keeps waiting. Example: a state that
                // becomes connected 2.3 s in is seen on the check after the third sleep, about 3 s
                // in.
                if( state == UdpConnectionManager.STATE_CLOSED )
                {
                    client.setConnectionState(ClientComm.STATE_DISCONNECTED);
                    listener.onUdpFailed();
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }

            writeThread = new MessageLoopThread( this, client, listener, syncObject );
            writeThread.start();

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            // If stopThreads ran during the pause, it has already stopped the writer, so only the
            // reader and the connected report are skipped here.
            if( stopped ) return;

            readThread = new UdpReaderThread(this, client, listener);
            readThread.start();

            // Unlike the TCP path, connected is reported only after both threads have started.
            client.setConnectionState( ClientComm.STATE_CONNECTED );
            listener.onConnected();
        }
        else
        {
            client.setConnectionState( ClientComm.STATE_DISCONNECTED );
            listener.onUdpFailed();
        }
    }
}
