/*
 * Asks a message server, over one plain TCP line, for the host, gateway port and optional SNC name
 * of an application server in a logon group. get_MS_SNC resolves the service to a port, sends one
 * GROUP line, reads one answer line and fills the caller's arrays, returning 0 or an error code;
 * get_MS does the same without an SNC buffer. Failure texts go to a thread-local that
 * createErrorMessage reads, so it must be called on the failing thread before that thread's next
 * lookup.
 */
package com.sap.conn.rfc.driver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import com.sap.conn.rfc.api.DefaultRfcRuntime;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;

/**
 * Client of the message server: asks for an application server of a logon group.
 * Line protocol: `GROUP <group>` -> `OK <host> <gateway port> <SNC name>` or `ERR <text>`.
 */
final class LG {

	static final int MS_NOT_REACHED = 1, MS_ERROR = 2, MS_PROTOCOL = 3;

	private static final ThreadLocal<String> lastError = new ThreadLocal<String>();

	private LG() {
	}

	static int get_MS(String group, String mshost, String msserv, byte[] ipAddress, int[] port, RfcIoOpenCntl cntl) {
		return get_MS_SNC(group, mshost, msserv, null, ipAddress, port, cntl);
	}

	static int get_MS_SNC(String group, String mshost, String msserv, byte[] sncName, byte[] ipAddress, int[] port,
			RfcIoOpenCntl cntl) {
		String line;
		lastError.remove();
		int p;
		try {
			// A purely numeric service is the port itself; otherwise servicePort looks it up, and
			// a name it cannot find gives null, which parseInt rejects, so that case also ends as
			// MS_NOT_REACHED.
			p = Integer.parseInt(msserv.matches("\\d+") ? msserv : servicePort(msserv));
		} catch (NumberFormatException | IOException e) {
			lastError.set("service '" + msserv + "' unknown");
			return MS_NOT_REACHED;
		}
		// Everything up to the last /H/ is dropped, so /H/r1/H/ms connects straight to ms.
		int i = mshost.lastIndexOf("/H/");
		String host = i < 0 ? mshost : mshost.substring(i + 3);
		try (Socket s = new Socket()) {
			// connectTimeout counts seconds; it bounds both the connect and the wait for the
			// answer line.
			s.connect(new InetSocketAddress(host, p), DefaultRfcRuntime.connectTimeout * 1000);
			s.setSoTimeout(DefaultRfcRuntime.connectTimeout * 1000);
			OutputStream out = s.getOutputStream();
			out.write(("GROUP " + group + '\n').getBytes(StandardCharsets.UTF_8));
			out.flush();
			line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
		} catch (Exception e) {
			lastError.set("message server " + host + ':' + p + " not reached: " + e.getMessage());
			return MS_NOT_REACHED;
		}
		if (cntl != null && cntl.trace)
			Trc.ab_rfctrc("LG: group " + group + " at " + host + ':' + p + " -> " + line);
		if (line != null && line.startsWith("ERR ")) {
			lastError.set(line.substring(4));
			return MS_ERROR;
		}
		String[] f = line == null ? new String[0] : line.split(" ");
		// For example OK host1 3300 passes, while OK host1 or a port of six digits is a protocol
		// error.
		if (f.length < 3 || !"OK".equals(f[0]) || !f[2].matches("\\d{1,5}")) {
			lastError.set("unexpected answer from message server: " + line);
			return MS_PROTOCOL;
		}
		// copy needs one byte for the terminator, so a 16-byte ipAddress holds at most 15 bytes of
		// host; an absent SNC name is stored as an empty string.
		if (!copy(f[1], ipAddress) || (sncName != null && !copy(f.length > 3 ? f[3] : "", sncName))) {
			lastError.set("answer from message server too long: " + line);
			return MS_PROTOCOL;
		}
		port[0] = Integer.parseInt(f[2]);
		return 0;
	}

	/** the port of a TCP service in the services database, as getservbyname finds it; null if it is not there */
	private static String servicePort(String name) throws IOException {
		// Comments are cut and each line is split on blanks; the name may match the service or any
		// alias, so the line sapmsX 3600/tcp gives 3600.
		for (String line : Files.readAllLines(Paths.get("/etc/services"), StandardCharsets.ISO_8859_1)) {
			String[] f = line.replaceFirst("#.*", "").trim().split("\\s+");
			if (f.length > 1 && f[1].endsWith("/tcp") && Arrays.asList(f).contains(name))
				return f[1].substring(0, f[1].length() - 4);
		}
		return null;
	}

	/** copies s 0-terminated into b */
	private static boolean copy(String s, byte[] b) {
		byte[] a = s.getBytes(StandardCharsets.UTF_8);
		if (a.length >= b.length)
			return false;
		System.arraycopy(a, 0, b, 0, a.length);
		b[a.length] = 0;
		return true;
	}

	static String createErrorMessage(int rc, RfcOptions options) {
		String text = lastError.get();
		return (rc == MS_ERROR ? "Logon group " + options.getGroup() + " rejected by message server "
				: "Message server request for logon group " + options.getGroup() + " failed at ")
				+ options.getMshost() + '/' + (options.getMsserv() != null ? options.getMsserv() : options.getR3name()) + (text != null ? ": " + text : "");
	}
}
