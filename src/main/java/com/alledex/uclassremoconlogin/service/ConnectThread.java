/*
 * Runs one connection attempt on its own thread. run blocks in the native connect and reports the
 * connecting state to ClientComm. It then reports connected or failed to both ConnectionController
 * and ClientComm and notifies the listener. On success it starts a RelayMessageWriter for outgoing
 * codes and then a RelayReader for incoming ones, and both receive this thread. The stopped flag
 * is set by stopConnect from another thread and checked after the connect and after the start
 * delay, so a cancelled attempt never starts these workers.
 */
package com.alledex.uclassremoconlogin.service;

import android.os.SystemClock;

public class ConnectThread extends Thread {
	private static final String TAG = "ConnectThread";
	/**
	 * Set only by stopConnect and never cleared, so a stopped ConnectThread cannot be reused for
	 * another attempt.
	 */
	private boolean stopped = false;
	private boolean connected = false;
	private RelayMessageWriter sender;
	String host;
	int port;
	private RelayReader relayReader;
	private ClientComm comm;
	private ConnectionListener listener;
	Object syncObject;

	public ConnectThread(ClientComm comm, ConnectionListener listener, String host, int port, Object syncObject) {
		this.comm = comm;
		this.listener = listener;
		relayReader = null;
		sender = null;
		this.host = host;
		this.port = port;
		this.syncObject = syncObject;
	}

	/**
	 * Pauses 100 ms before stopping the relay and waits up to 3 s for the reader, then quits the
	 * sender as stopSender does.
	 */
	public void stopConnect() {
		stopped = true;
		if (relayReader != null) {
			try {
				SystemClock.sleep(100L);
			} catch (Exception e) {
			}
			relayReader.stopRelay();
			try {
				relayReader.join(3000L);
			} catch (Exception e) {
			}
		}
		relayReader = null;
		stopSender();
		sender = null;
	}

	public boolean isConnected() {
		return this.connected;
	}

	public void setConnected(boolean v) {
		connected = v;
	}

	/**
	 * Codes sent before the connection succeeds, or after stopConnect, are dropped without notice
	 * because sender is null then.
	 */
	public void sendCode(int mesg) {
		if (sender == null) {
			return;
		}
		sender.sendMessage(mesg);
	}

	public void sendCodeWithValue(int mesg, long millis) {
		if (sender == null) {
			return;
		}
		sender.sendMessageDelayed(mesg, millis);
	}

	public void stopSender() {
		if (sender != null) {
			sender.requestStop();
			sender.release();
			if (sender != null) {
				// A writer that has already failed gets 500 ms to finish instead of 3000 ms, so
				// shutdown does not stall on a dead writer.
				int dur = (sender.isFailed() ? 500 : 3000);
				try {
					sender.join(dur);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	@Override
	public void run() {
		comm.setConnectionState(ConnectionController.STATE_CONNECTING);

		if (listener != null) {
			listener.onProgress(100);
		}

		// The result is acted on only if stopConnect has not been called while this call was
		// blocked.
		boolean status = ClientComm.nativeConnect(host, port);
		// After stopConnect neither the sender nor the reader starts.
		if (stopped) return;

		if (status) {
			ConnectionController.setState(ConnectionController.STATE_CONNECTED);
			comm.setConnectionState(ConnectionController.STATE_CONNECTED);

			if (listener != null) {
				listener.onConnected();
			}
			sender = new RelayMessageWriter(this, comm, listener, syncObject);
			sender.start();

			// The writer is started first; the reader starts 500 ms after it, unless stopConnect came
			// meanwhile.
			try {
				Thread.sleep(500L);
			} catch (InterruptedException ie) {
			}
			if (stopped) return;
			relayReader = new RelayReader(this, comm, listener);
			relayReader.start();
		} else {
			ConnectionController.setState(ConnectionController.STATE_FAILED);
			comm.setConnectionState(ConnectionController.STATE_FAILED);

			if (listener != null) {
				listener.onConnectFailed();
			}
		}
	}
}
