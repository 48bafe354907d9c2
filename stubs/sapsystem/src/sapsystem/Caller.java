// Stand-in for the SAP system: calls a program registered at its gateway as an ABAP system does (RFC_CALL_REGISTERED).
package sapsystem;

import com.sap.conn.rfc.engine.RfcMessage;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Caller {
	private final SapSystem sys;
	private final AppServer session;
	/** the session's conversation with the program, open until the session ends */
	private Socket socket;
	private AppServer.Conversation conversation;

	Caller(SapSystem sys, AppServer session) {
		this.sys = sys;
		this.session = session;
	}

	/** imports PROGID, FUNCTION, MODE, TID, table INPUT; exports EXCEPTION, MESSAGE, table OUTPUT */
	void call(Map<String, Object> imp, Map<String, Object> exp, Map<String, Object> tab) {
		String progid = AppServer.text(imp.get("PROGID")), mode = AppServer.text(imp.get("MODE"));
		String tid = AppServer.text(imp.get("TID"));
		if (tid.isEmpty() && !mode.isEmpty())
			tid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		Map<String, Object> in = AppServer.map();
		for (Map<String, Object> row : AppServer.rows(tab, "INPUT")) {
			String n = AppServer.text(row.get("NAME"));
			Object v = AppServer.text(row.get("VALUE"));
			int dash = n.indexOf('-');
			if (dash > 0) {
				Map<String, Object> s = AppServer.sub(in, n.substring(0, dash));
				s.put(n.substring(dash + 1), v);
				in.put(n.substring(0, dash), s);
			} else
				in.put(n, v);
		}
		RfcMessage call = new RfcMessage(RfcMessage.CALL).put("name", AppServer.text(imp.get("FUNCTION"))).put("import", in)
				.put("changing", AppServer.map()).put("tables", AppServer.map()).put("stateful", Boolean.FALSE);
		boolean unit = mode.equalsIgnoreCase("U");
		if (!mode.isEmpty())
			call.put(unit ? "unit" : "tid", tid);
		if (unit)
			call.put("unitType", "T");
		try {
			RfcMessage r = open(progid);
			if (r == null) {
				r = send(conversation, call);
				if (unit && r.kind == RfcMessage.REPLY)
					send(conversation, new RfcMessage(RfcMessage.CALL).put("name", "%UNIT_COMMIT").put("unit", tid).put("unitType", "T"));
				if (!mode.isEmpty() && Character.isUpperCase(mode.charAt(0)) && r.kind == RfcMessage.REPLY)
					send(conversation, unit ? new RfcMessage(RfcMessage.CONFIRM).put("unit", tid).put("unitType", "T")
							: new RfcMessage(RfcMessage.CONFIRM).put("tid", tid));
			}
			if (r.kind == RfcMessage.REPLY) {
				List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
				flatten("", AppServer.sub(r.fields, "export"), out);
				flatten("", AppServer.sub(r.fields, "changing"), out);
				tab.put("OUTPUT", out);
			} else {
				exp.put("EXCEPTION", r.kind == RfcMessage.ABAP_EXCEPTION ? r.getString("key") : "SYSTEM_FAILURE");
				exp.put("MESSAGE", AppServer.text(r.get("message")));
			}
		} catch (IOException e) {
			close();
			exp.put("EXCEPTION", "SYSTEM_FAILURE");
			exp.put("MESSAGE", "connection to program " + progid + " broken: " + e.getMessage());
		}
	}

	/** connects to the program and logs on unless the session is connected: null, or the answer that refused the logon */
	private RfcMessage open(String progid) throws IOException {
		if (socket != null)
			return null;
		socket = new Socket(SapSystem.LOOPBACK, sys.gatewayPort());
		Frame.write(socket.getOutputStream(), (byte) 'C',
				(progid + "\0" + SapSystem.LOOPBACK.getHostAddress() + "\0").getBytes(StandardCharsets.ISO_8859_1));
		Frame f = Frame.read(socket.getInputStream());
		if (f == null || f.type != 'A') {
			close();
			throw new AppServer.Raise("PROGRAM_NOT_REGISTERED", f == null ? "program " + progid + " not registered"
					: new String(f.payload, StandardCharsets.ISO_8859_1));
		}
		conversation = new AppServer.Conversation(sys, socket.getInputStream(), socket.getOutputStream());
		// The logon always sends the same program name and the host "localhost" for every call,
		// while a real ABAP system reports the actual calling program and its own host.
		RfcMessage r = send(conversation, new RfcMessage(RfcMessage.LOGON).put("client", session.client).put("user", session.user)
				.put("lang", session.lang).put("codepage", "4103").put("progname", "SAPLSTANDIN").put("sysid", sys.sysid)
				.put("host", "localhost"));
		if (r.kind == RfcMessage.LOGON_OK)
			return null;
		close();
		return r;
	}

	/** the session ends: so does its conversation with the program */
	void close() {
		try {
			if (conversation != null) {
				conversation.write(new RfcMessage(RfcMessage.CLOSE));
				conversation.frame((byte) 'X', new byte[0]);
			}
		} catch (IOException e) {
			// program gone
		}
		SapSystem.close(socket);
		socket = null;
		conversation = null;
	}

	/** sends a message and returns the answer, serving call-backs (calls on BACK) meanwhile */
	private RfcMessage send(AppServer.Conversation c, RfcMessage m) throws IOException {
		c.write(m);
		while (true) {
			RfcMessage a = c.read();
			if (a == null)
				throw new IOException("program closed the connection");
			if (a.kind != RfcMessage.CALL)
				return a;
			RfcMessage back = session.handle(a);
			c.write(back == null ? AppServer.failure("unexpected message") : back);
		}
	}

	private static void flatten(String prefix, Map<String, Object> m, List<Map<String, Object>> out) {
		for (Map.Entry<String, Object> e : m.entrySet()) {
			if (e.getValue() instanceof Map) {
				flatten(prefix + e.getKey() + "-", AppServer.sub(m, e.getKey()), out);
				continue;
			}
			Map<String, Object> row = AppServer.map();
			row.put("NAME", prefix + e.getKey());
			row.put("VALUE", AppServer.text(e.getValue()));
			out.add(row);
		}
	}
}
