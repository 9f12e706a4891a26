/*
 * Owns the UDP connect thread and a process-wide UDP connection state, kept in static fields
 * guarded by stateLock, which UdpConnectThread polls while waiting for its connection. connectUdp
 * checks that the native UDP layer is initialized, picks the local address list, finds a free port
 * on the first address, registers the connection callback and starts the thread. The remaining
 * methods forward to that thread. The send and flush methods ignore calls when no thread exists,
 * while isReady and setReady need one. In stopThread and disconnect, waitmode 1 joins the thread
 * for up to 3 s, 2 stops its reader and writer, and other values only drop the reference.
 */
package com.alledex.uclassremoconlogin.service;

import com.alledex.common.NetworkInfoMonitor;
import java.util.ArrayList;
import client.ClientCallback;

public class UdpConnectionManager
{
    private static final String TAG = "UdpConnectionManager";
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CLOSED = 3;

    public static int connectState = 0;
    public static Object stateLock = new Object();

    public static void log( String str )
    {
    }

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
    private UdpConnectThread udpThread = null;
    private Object syncObject = null;

    public UdpConnectionManager(ClientComm client, ConnectionListener listener, Object lock){
        this.client = client;
        this.listener = listener;
        this.syncObject = lock;
    }

    public boolean connectUdp( String sessionId, String pairingKey, String hostname, int port, ArrayList<String> network_list)
    {
        if( !ClientComm.nativeIsInitializeUDP() )
        {
            return false;
        }

        // Resetting the state before the thread starts keeps a STATE_CLOSED left from an earlier
        // session from ending the new thread's wait at once. The address checks below come after
        // it, so when they return false the state stays STATE_CONNECTING and no thread starts.
        connectState = STATE_CONNECTING;
        ArrayList<String> local_address_list;

        // A null list means the device's own local addresses; a list from the caller is used as it
        // is.
        if (network_list == null)
        {
            local_address_list = ClientCallback.getLocalAddresses();
        }
        else
        {
            local_address_list = network_list;
        }

        // An empty list returns false, since the free port is looked up on the first address.
        if( local_address_list.size() == 0 )
        {
            return false;
        }

        String network_addr = local_address_list.get(0);
        int freePort = NetworkInfoMonitor.findFreePort( network_addr );
        // Registered before the thread starts, so it is in place before run calls
        // nativeConnectionUDP.
        ClientComm.nativeSetConnectionCallback( "ConnectCallback" );
        udpThread = new UdpConnectThread( client, listener, hostname, port, syncObject );
        // The pairing key is passed as the session key, and the local address list as the server
        // list.
        udpThread.configure( sessionId, local_address_list, freePort, pairingKey );
        udpThread.start();

        return true;
    }

    public UdpConnectThread getThread()
    {
        return udpThread;
    }

    public boolean isReady(){
        // Throws NullPointerException when no thread exists, for example before connectUdp or
        // after disconnect.
        return udpThread.isReady();
    }

    public boolean initialize(){
        // Initializes the native layer only once; later calls return true without initializing
        // again.
        if( ClientComm.nativeIsInitializeUDP() ) return true;
        return ClientComm.nativeInitialize();
    }

    public void setReady( boolean ready )
    {
        udpThread.setReady( ready );
    }

    public void stopThread( int waitmode )
    {
        if( udpThread != null )
        {
            if( waitmode == 1 )
            {
                try{
                    udpThread.join( 3000 );
                }catch( Exception e ) {
                }
            }else if( waitmode == 2 )
            {
                udpThread.stopThreads();
            }
        }
        udpThread = null;
    }

    public boolean disconnect( int waitmode )
    {
        // With waitmode 2 the writer is stopped before the UDP socket is closed.
        if( waitmode == 2 ) flush();

        ClientComm.nativeSocketClose( ClientComm.MODE_UDP );

        if( udpThread != null )
        {
            if( waitmode == 1 )
            {
                try{
                    udpThread.join( 3000 );
                }catch( Exception e ) {
                }
            }else if( waitmode == 2 ) {
                udpThread.stopThreads();
            }
        }
        udpThread = null;

        return true;
    }

    public void sendMessage(int msg )
    {
        if( udpThread == null ) return;
        udpThread.sendMessage(msg);
    }

    public void sendMessageDelayed( int code, long delayMills )
    {
        if( udpThread == null ) return;
        udpThread.sendMessageDelayed(code,delayMills);
    }

    public void flush()
    {
        if( udpThread == null ) return;
        udpThread.joinWriter();
    }
}
