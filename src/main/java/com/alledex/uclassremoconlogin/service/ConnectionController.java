/*
 * Keeps a reference to the latest ConnectThread and forwards send and stop requests to it,
 * dropping them when there is none. The process-wide connection state lives in static fields
 * guarded by stateLock, and ConnectThread updates it as the attempt resolves. disconnect may first
 * stop the sender, then closes the native relay socket. It then either waits up to 3 s for the
 * connect thread or stops it, and in every case forgets the thread.
 */
package com.alledex.uclassremoconlogin.service;

public class ConnectionController {
	private static final String TAG = "ConnectionController";
	ClientComm comm;
	ConnectionListener listener;
	public static final int STATE_IDLE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_FAILED = 3;
	public static int state;
	public static Object stateLock = new Object();
	private ConnectThread connectThread = null;

	private Object syncObject;

	public ConnectionController(ClientComm comm, ConnectionListener listener, Object syncObject) {
		this.comm = comm;
		this.listener = listener;
		this.syncObject = syncObject;
	}

	public static int getState() {
		synchronized (stateLock) {
			return state;
		}
	}

	public static void setState(int newState) {
		synchronized (stateLock) {
			state = newState;
		}
	}

	public boolean connect(String host, int port) {
		// Returns true once the thread is started; the real outcome arrives later through the
		// listener and the state fields.
		state = STATE_CONNECTING;
		connectThread = new ConnectThread(comm, listener, host, port, syncObject);
		connectThread.start();
		return true;
	}

	public ConnectThread getConnectThread() {
		return connectThread;
	}

	public boolean isConnected() {
		return connectThread != null && connectThread.isConnected();
	}

	/**
	 * Requires a connect thread; unlike the send methods, there is no null check here.
	 */
	public void setConnected(boolean v) {
		connectThread.setConnected(v);
	}

	/**
	 * Same ending as disconnect, but without stopping the sender or closing the socket; any other
	 * value, such as 3, only drops the reference.
	 */
	public void waitOrStop(int waitOrstop) {
		// 1:wait 2:stop 3:do nothing
		if (connectThread != null) {
			if (waitOrstop == 1) {
				try {
					connectThread.join(3000L);
				} catch (Exception e) {
				}
			} else if (waitOrstop == 2) {
				connectThread.stopConnect();
			}
		}
		connectThread = null;
	}

	public boolean disconnect(int waitOrstop /* wait:1, stop:2 */) {
		// With stop (2), the sender is stopped and joined before the socket is closed.
		if (waitOrstop == 2) {
			flushSender();
		}
		ClientComm.nativeSocketClose(ClientComm.MODE_RELAY);
		if (connectThread != null) {
			if (waitOrstop == 1) {
				try {
					connectThread.join(3000L);
				} catch (Exception e) {
				}
			} else if (waitOrstop == 2) {
				connectThread.stopConnect();
			}
		}
		connectThread = null;

		return true;
	}

	public void sendCode(int code) {
		if (connectThread == null) {
			return;
		}
		connectThread.sendCode(code);
	}

	public void sendCodeWithValue(int code, long millis) {
		if (connectThread == null) {
			return;
		}
		connectThread.sendCodeWithValue(code, millis);
	}

	public void flushSender() {
		if (connectThread == null) {
			return;
		}
		connectThread.stopSender();
	}
}
