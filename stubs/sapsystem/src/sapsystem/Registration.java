// Stand-in for the SAP system: one connection registered at the gateway under a program ID; pipes routed conversations.
package sapsystem;

import static sapsystem.SapSystem.send;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Each side of a conversation sends one X and gets one X; the registration is free again after both. */
final class Registration implements Runnable {
	private static final byte[] NONE = new byte[0];
	private final SapSystem system;
	final String progid;
	final Socket socket;
	private final OutputStream out;
	private boolean busy, closing;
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

	/** reads the registered side: forwards to the client, ends conversations, answers keep-alives */
	public void run() {
		try {
			InputStream in = socket.getInputStream();
			for (Frame f; (f = Frame.read(in)) != null;) {
				Socket c;
				synchronized (this) {
					c = client;
					if (c == null && closing && f.type == 'X')
						closing = busy = false;
				}
				if (f.type == 'K')
					send(out, (byte) 'k', NONE);
				else if (c != null) {
					quiet(c, f.type, f.payload);
					if (f.type == 'X') {
						SapSystem.close(c);
						send(out, (byte) 'X', NONE);
						synchronized (this) {
							client = null;
							busy = false;
						}
					}
				}
			}
		} catch (IOException e) {
			// registered program gone
		}
		Socket c;
		synchronized (this) {
			c = client;
			client = null;
		}
		if (c != null) {
			quiet(c, (byte) 'X', NONE);
			SapSystem.close(c);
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
			for (Frame f; (f = Frame.read(in)) != null && f.type != 'X';) {
				if (f.type == 'K')
					send(c.getOutputStream(), (byte) 'k', NONE);
				else if (current(c))
					send(out, f.type, f.payload);
				else
					return;
			}
		} catch (IOException e) {
			// client gone: the registered side gets X
		}
		synchronized (this) {
			if (client != c)
				return;
			client = null;
			closing = true;
		}
		send(out, (byte) 'X', NONE);
	}

	private synchronized boolean current(Socket c) {
		return client == c;
	}

	private static void quiet(Socket c, byte type, byte[] payload) {
		try {
			send(c.getOutputStream(), type, payload);
		} catch (IOException e) {
			// client gone; its thread ends the conversation
		}
	}
}
