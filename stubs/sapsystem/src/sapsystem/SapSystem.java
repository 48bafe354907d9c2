// Stand-in for the SAP system (not a part of JCo): gateway, message server and ABAP application server on loopback.
package sapsystem;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SapSystem {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	public final String sysid;
	public final Functions functions;
	/** users: "client/USER" -> password */
	public final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	/** "client/USER" of users with authorization tracing switched on */
	public final Set<String> authTraceUsers = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/** "client/USER" -> the authorization trace ID set by AUTH_TRACE_SET_SERVICE */
	public final Map<String, String> authTraceIds = new ConcurrentHashMap<String, String>();
	public final Set<String> groups = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	/** calls of Z_RECORD: maps with TEXT, TID, QUEUE, UNIT */
	public final List<Map<String, Object>> records = new CopyOnWriteArrayList<Map<String, Object>>();
	/** executed TIDs and committed units not confirmed yet */
	final Set<String> doneTids = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	final Map<String, AtomicInteger> callCounts = new ConcurrentHashMap<String, AtomicInteger>();
	final AtomicInteger logons = new AtomicInteger();
	final Map<String, List<Registration>> registered = new ConcurrentHashMap<String, List<Registration>>();
	private final ServerSocket gateway, messageServer;
	private final List<Closeable> open = new CopyOnWriteArrayList<Closeable>();
	private volatile boolean stopped;

	private SapSystem(String sysid, int gwPort, int msPort, String usersFile) throws IOException {
		this.sysid = sysid;
		functions = new Functions(SapSystem.class.getResourceAsStream("/functions.txt"));
		readUsers(usersFile == null ? SapSystem.class.getResourceAsStream("/users.txt") : new FileInputStream(usersFile));
		// Only these two logon groups exist from the start, whereas a real system has the logon
		// groups configured for it.
		groups.add("PUBLIC");
		groups.add("SPACE");
		// Gateway port -1 makes free33NN try 3399 down to 3300 and take the first one that is
		// free, whereas a real gateway always listens on the fixed port 33NN given by its system
		// number; for example, system number 12 means port 3312.
		gateway = gwPort >= 0 ? new ServerSocket(gwPort, 50, LOOPBACK) : free33NN();
		messageServer = new ServerSocket(msPort, 50, LOOPBACK);
	}

	/** Starts the stand-in; port 0 = a free port, gateway port -1 = a free port 33NN (needed for logon groups). */
	public static SapSystem start(String sysid, int gatewayPort, int messageServerPort, String usersFile) throws IOException {
		final SapSystem s = new SapSystem(sysid, gatewayPort, messageServerPort, usersFile);
		s.thread("gateway", new Runnable() {
			public void run() {
				s.acceptLoop(s.gateway, false);
			}
		});
		s.thread("msgserver", new Runnable() {
			public void run() {
				s.acceptLoop(s.messageServer, true);
			}
		});
		return s;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: SapSystem SID sysnr-or-port [users file]");
			System.exit(2);
		}
		int n = Integer.parseInt(args[1]);
		boolean sysnr = args[1].length() <= 2;
		SapSystem s = start(args[0], sysnr ? 3300 + n : n, sysnr ? 3600 + n : 0, args.length > 2 ? args[2] : null);
		System.out.println("SAP system stand-in " + s.sysid + ": gateway 127.0.0.1:" + s.gatewayPort()
				+ ", message server 127.0.0.1:" + s.messageServerPort() + ", logon groups " + s.groups);
		Thread.sleep(Long.MAX_VALUE);
	}

	public int gatewayPort() {
		return gateway.getLocalPort();
	}

	public int messageServerPort() {
		return messageServer.getLocalPort();
	}

	public void stop() {
		stopped = true;
		close(gateway);
		close(messageServer);
		for (Closeable c : open)
			close(c);
		open.clear();
	}

	/** how often function module name ran */
	public int callCount(String name) {
		AtomicInteger c = callCounts.get(name);
		return c == null ? 0 : c.get();
	}

	public int metadataCalls() {
		return callCount("RFC_METADATA_GET");
	}

	public int logonCount() {
		return logons.get();
	}

	/** number of connections registered under the program ID */
	public int registeredCount(String progid) {
		List<Registration> l = registered.get(progid);
		return l == null ? 0 : l.size();
	}

	/** destination properties (type A) for a user of this system */
	public Properties clientProperties(String client, String user, String password) {
		Properties p = new Properties();
		int nr = gatewayPort() % 100;
		p.setProperty("jco.client.ashost", LOOPBACK.getHostAddress());
		p.setProperty("jco.client.sysnr", (nr < 10 ? "0" : "") + nr);
		p.setProperty("jco.client.gwserv", String.valueOf(gatewayPort()));
		p.setProperty("jco.client.client", client);
		p.setProperty("jco.client.user", user);
		p.setProperty("jco.client.passwd", password);
		p.setProperty("jco.client.lang", "EN");
		return p;
	}

	static String key(String client, String user) {
		return client + "/" + (user == null ? "" : user.toUpperCase());
	}

	private void readUsers(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			for (String line; (line = r.readLine()) != null;) {
				String[] t = line.trim().split("\\s+");
				if (t.length < 3 || t[0].startsWith("#"))
					continue;
				passwords.put(key(t[0], t[1]), t[2]);
				if (t.length > 3 && t[3].toUpperCase().contains("AUTHTRACE"))
					authTraceUsers.add(key(t[0], t[1]));
			}
		} finally {
			r.close();
		}
	}

	private static ServerSocket free33NN() throws IOException {
		for (int p = 3399; p >= 3300; p--) {
			try {
				return new ServerSocket(p, 50, LOOPBACK);
			} catch (IOException e) {
				// taken
			}
		}
		throw new IOException("no free port 3300..3399");
	}

	void thread(String name, Runnable r) {
		Thread t = new Thread(r, "sapsystem-" + sysid + "-" + name);
		t.setDaemon(true);
		t.start();
	}

	static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	/** writes one frame; whole frames only when threads share the stream */
	static void send(OutputStream out, byte type, byte[] payload) throws IOException {
		synchronized (out) {
			Frame.write(out, type, payload);
		}
	}

	private void acceptLoop(ServerSocket ss, final boolean ms) {
		while (!stopped) {
			try {
				final Socket s = ss.accept();
				s.setTcpNoDelay(true);
				open.add(s);
				thread(ms ? "ms" : "gw", new Runnable() {
					public void run() {
						try {
							if (ms)
								messageServer(s);
							else
								gateway(s);
						} catch (IOException e) {
							// partner gone
						} finally {
							close(s);
							open.remove(s);
						}
					}
				});
			} catch (IOException e) {
				if (!stopped)
					System.err.println("stand-in " + sysid + ": " + e);
			}
		}
	}

	/** message server: `GROUP name` -> `OK host port sncname` or `ERR text` */
	private void messageServer(Socket s) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
		String line = r.readLine();
		String answer;
		if (line == null)
			return;
		String[] t = line.trim().split("\\s+");
		if (t.length != 2 || !"GROUP".equals(t[0]))
			answer = "ERR bad request " + line.trim();
		else if (!groups.contains(t[1]))
			answer = "ERR logon group " + t[1] + " unknown in system " + sysid;
		else
			answer = "OK " + LOOPBACK.getHostAddress() + " " + gatewayPort() + " p:CN=" + sysid;
		OutputStream out = s.getOutputStream();
		out.write((answer + "\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	private void gateway(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		while (true) {
			Frame f = Frame.read(in);
			if (f == null || f.type == 'X')
				return;
			String p = new String(f.payload, StandardCharsets.ISO_8859_1);
			switch (f.type) {
			case 'K':
				Frame.write(out, (byte) 'k', new byte[0]);
				break;
			case 'N':
				int n = registeredCount(p);
				Frame.write(out, (byte) 'A', new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
				break;
			case 'R':
				Registration reg = new Registration(this, p, s);
				synchronized (out) { // a conversation's C (Registration.converse) goes out after the A
					registered.putIfAbsent(p, new CopyOnWriteArrayList<Registration>());
					registered.get(p).add(reg);
					Frame.write(out, (byte) 'A', new byte[0]);
				}
				reg.run();
				return;
			case 'C':
				String tp = p.indexOf('\0') < 0 ? p : p.substring(0, p.indexOf('\0'));
				if (tp.startsWith("sapdp")) {
					Frame.write(out, (byte) 'A', new byte[0]);
					new AppServer(this, in, out).run();
				} else {
					Registration r = take(tp);
					if (r == null) {
						String e = registeredCount(tp) == 0 ? "program " + tp + " not registered" : "no free connection of program " + tp;
						Frame.write(out, (byte) 'E', e.getBytes(StandardCharsets.ISO_8859_1));
					} else {
						Frame.write(out, (byte) 'A', new byte[0]);
						r.converse(f.payload, s);
					}
				}
				return;
			default:
				Frame.write(out, (byte) 'E', ("unexpected frame " + (char) f.type).getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
		}
	}

	/** a free registered connection of progid, waiting up to 10 s while all are busy; null if none registered */
	private Registration take(String progid) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			List<Registration> l = registered.get(progid);
			if (l == null || l.isEmpty())
				return null;
			for (Registration r : l)
				if (r.claim())
					return r;
			if (System.currentTimeMillis() > end)
				return null;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return null;
			}
		}
	}

	void unregister(Registration r) {
		List<Registration> l = registered.get(r.progid);
		if (l != null)
			l.remove(r);
		close(r.socket);
		open.remove(r.socket);
	}

	void count(String name) {
		AtomicInteger c = callCounts.get(name);
		if (c == null) {
			callCounts.putIfAbsent(name, new AtomicInteger());
			c = callCounts.get(name);
		}
		c.incrementAndGet();
	}
}
