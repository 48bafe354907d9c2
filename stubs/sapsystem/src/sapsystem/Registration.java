// Stand-in for the SAP system: one connection registered at the gateway under a program ID; pipes routed conversations.
package sapsystem;

import com.sap.conn.rfc.engine.RfcMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class Registration implements Runnable {
	private final SapSystem system;
	final String progid;
	final Socket socket;
	private final OutputStream out;
	private boolean busy;
	private Socket client;

	Registration(SapSystem system, String progid, Socket socket) throws IOException {
		this.system = system;
		this.progid = progid;
		this.socket = socket;
		this.out = socket.getOutputStream();
	}

	synchronized boolean claim() {
		if (busy)
			return false;
		busy = true;
		return true;
	}

	/** reads the registered side: idle it answers keep-alives, in a conversation it forwards to the client */
	public void run() {
		try {
			InputStream in = socket.getInputStream();
			for (RfcMessage.Frame f; (f = RfcMessage.readFrame(in)) != null;) {
				Socket c;
				synchronized (this) {
					c = client;
				}
				if (c != null) {
					send(c.getOutputStream(), f.type, f.payload);
					if (f.type == 'X')
						end(c, true);
				} else if (f.type == 'K') {
					send(out, (byte) 'k', new byte[0]);
				}
			}
		} catch (IOException e) {
			// registered program gone
		}
		Socket c;
		synchronized (this) {
			c = client;
		}
		if (c != null) {
			try {
				send(c.getOutputStream(), (byte) 'X', new byte[0]);
			} catch (IOException e) {
				// client gone too
			}
			end(c, true);
		}
		system.unregister(this);
	}

	/** runs on the client's thread: hands the conversation to the registered side and pipes the client's frames */
	void converse(byte[] connect, Socket c) throws IOException {
		synchronized (this) {
			client = c;
		}
		send(out, (byte) 'C', connect);
		try {
			InputStream in = c.getInputStream();
			RfcMessage.Frame f;
			while ((f = RfcMessage.readFrame(in)) != null && f.type != 'X') {
				if (!current(c))
					return;
				send(out, f.type, f.payload);
			}
		} catch (IOException e) {
			// client gone: the registered side gets X
		}
		if (current(c))
			send(out, (byte) 'X', new byte[0]);
		end(c, false);
	}

	private synchronized boolean current(Socket c) {
		return client == c;
	}

	private void end(Socket c, boolean closeClient) {
		synchronized (this) {
			if (client != c)
				return;
			client = null;
			busy = false;
		}
		if (closeClient)
			SapSystem.close(c);
	}

	private static void send(OutputStream o, byte type, byte[] payload) throws IOException {
		synchronized (o) {
			RfcMessage.writeFrame(o, type, payload);
		}
	}
}
