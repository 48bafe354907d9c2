// Stand-in for the SAP system: one ABAP application server session on a conversation, with its function modules.
package sapsystem;

import com.sap.conn.rfc.engine.RfcMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

final class AppServer {
	private final SapSystem sys;
	private final Conversation conv;
	String client, user, lang = "E";
	/** the ABAP session's state; it ends after each call not marked stateful */
	private int counter;
	/** the session's connections to registered programs, by program ID */
	private final Map<String, Caller> programs = new HashMap<String, Caller>();

	AppServer(SapSystem sys, InputStream in, OutputStream out) {
		this.sys = sys;
		this.conv = new Conversation(sys, in, out);
	}

	void run() throws IOException {
		try {
			for (RfcMessage m, a; (m = conv.read()) != null && (a = handle(m)) != null;)
				conv.write(a);
		} finally {
			endSession();
		}
	}

	private void endSession() {
		counter = 0;
		for (Caller c : programs.values())
			c.close();
		programs.clear();
	}

	/** the answer to a message; null ends the session */
	RfcMessage handle(RfcMessage m) {
		if (m.kind == RfcMessage.CLOSE)
			return null;
		if (m.kind == RfcMessage.LOGON)
			return logon(m);
		if (user == null)
			return failure("not logged on");
		if (m.kind == RfcMessage.CONFIRM) {
			sys.doneTids.remove(id(m));
			return new RfcMessage(RfcMessage.CONFIRM);
		}
		if (m.kind != RfcMessage.CALL)
			return failure("unexpected message " + m.kind);
		String name = m.getString("name"), id = id(m);
		try {
			if ("%UNIT_COMMIT".equals(name)) {
				sys.doneTids.add(id);
				return reply(null, null, null);
			}
			if (id != null && sys.doneTids.contains(id))
				return reply(null, null, null);
			RfcMessage r = call(name, m);
			if (m.get("tid") != null && r.kind == RfcMessage.REPLY)
				sys.doneTids.add(id);
			return r;
		} finally {
			if (!Boolean.TRUE.equals(m.get("stateful")))
				endSession();
		}
	}

	private static String id(RfcMessage m) {
		return m.get("tid") != null ? m.getString("tid") : m.get("unit") != null ? "unit:" + m.getString("unit") : null;
	}

	private RfcMessage logon(RfcMessage m) {
		String c = m.getString("client"), u = m.getString("user"), p = text(m.get("passwd"));
		String pw = u == null ? null : sys.passwords.get(SapSystem.key(c, u));
		if (pw == null || !pw.equals(p)) {
			RfcMessage f = new RfcMessage(RfcMessage.LOGON_FAILURE);
			return f.put("message", "Name or password is incorrect (client " + c + ", user " + u + ")");
		}
		sys.logons.incrementAndGet();
		client = c;
		user = u.toUpperCase();
		if (m.get("lang") != null && !m.getString("lang").isEmpty())
			lang = m.getString("lang");
		int nr = sys.gatewayPort() % 100;
		// The release is always 753 and the host always localhost in this stub, whereas a real SAP
		// system reports its own release and host.
		return new RfcMessage(RfcMessage.LOGON_OK).put("sysid", sys.sysid).put("host", "localhost").put("client", client)
				.put("user", user).put("lang", lang).put("release", "753").put("partnerType", "3")
				.put("codepage", m.get("codepage") == null ? "4103" : m.getString("codepage"))
				.put("sysnr", (nr < 10 ? "0" : "") + nr);
	}

	private static RfcMessage reply(Map<String, Object> exp, Map<String, Object> chg, Map<String, Object> tab) {
		return new RfcMessage(RfcMessage.REPLY).put("export", exp == null ? map() : exp).put("changing", chg == null ? map() : chg)
				.put("tables", tab == null ? map() : tab);
	}

	static RfcMessage failure(String message) {
		return new RfcMessage(RfcMessage.SYSTEM_FAILURE).put("message", message);
	}

	/** an ABAP exception raised by a function module */
	static final class Raise extends RuntimeException {
		final String key;

		Raise(String key, String message) {
			super(message);
			this.key = key;
		}
	}

	private RfcMessage call(String name, RfcMessage m) {
		if (name == null || !sys.functions.hasFunction(name))
			return failure("Function module \"" + name + "\" not found in system " + sys.sysid);
		sys.count(name);
		Map<String, Object> imp = sub(m.fields, "import"), exp = map();
		Map<String, Object> chg = new LinkedHashMap<String, Object>(sub(m.fields, "changing"));
		Map<String, Object> tab = new LinkedHashMap<String, Object>(sub(m.fields, "tables"));
		if (Boolean.TRUE.equals(m.get("scramble")))
			for (Map.Entry<String, Object> e : imp.entrySet())
				if (e.getValue() instanceof byte[])
					e.setValue(new String(RfcMessage.scramble((byte[]) e.getValue()), StandardCharsets.UTF_8));
		try {
			run(name, m, imp, exp, chg, tab);
			return reply(exp, chg, tab);
		} catch (Raise r) {
			return new RfcMessage(RfcMessage.ABAP_EXCEPTION).put("key", r.key).put("message", r.getMessage());
		} catch (RuntimeException e) {
			return failure(name + ": " + e);
		}
	}

	private void run(String name, RfcMessage m, Map<String, Object> imp, Map<String, Object> exp, Map<String, Object> chg,
			Map<String, Object> tab) {
		String me = SapSystem.key(client, user);
		if (name.equals("STFC_CONNECTION")) {
			exp.put("ECHOTEXT", text(imp.get("REQUTEXT")));
			String now = new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date());
			exp.put("RESPTEXT", cut("SAP system stand-in " + sys.sysid + ", client " + client + ", user " + user + ", language "
					+ lang + ", " + now, 255));
		} else if (name.equals("Z_RAISE_ERROR")) {
			String key = text(imp.get("EXCEPTION")), msg = text(imp.get("MESSAGE"));
			if (key.isEmpty())
				exp.put("ECHO", msg);
			else if (key.equals("SYSTEM_FAILURE"))
				throw new IllegalStateException(msg);
			else if (sys.functions.exceptionText(name, key) == null)
				throw new IllegalArgumentException("exception " + key + " is not declared by " + name);
			else
				throw new Raise(key, msg.isEmpty() ? sys.functions.exceptionText(name, key) : msg);
		} else if (name.equals("Z_SESSION_COUNTER")) {
			exp.put("COUNTER", String.valueOf(++counter));
		} else if (name.equals("Z_RECORD")) {
			Map<String, Object> r = map();
			r.put("TEXT", text(imp.get("TEXT")));
			r.put("TID", text(m.get("tid")));
			r.put("QUEUE", text(m.get("queue")));
			r.put("UNIT", text(m.get("unit")));
			sys.records.add(r);
			exp.put("COUNT", String.valueOf(records(r.get("TEXT")).size()));
		} else if (name.equals("Z_RECORD_GET")) {
			List<Map<String, Object>> l = records(text(imp.get("TEXT")));
			exp.put("COUNT", String.valueOf(l.size()));
			tab.put("RECORDS", l);
		} else if (name.equals("Z_ORDER_TOTAL")) {
			List<Map<String, Object>> items = rows(tab, "ITEMS");
			if (items.isEmpty())
				throw new Raise("NO_ITEMS", sys.functions.exceptionText(name, "NO_ITEMS"));
			BigDecimal total = BigDecimal.ZERO, min = null;
			for (Map<String, Object> it : items) {
				Map<String, Object> p = sub(it, "PRODUCT");
				BigDecimal price = new BigDecimal(text(p.get("PRICE")).isEmpty() ? "0" : text(p.get("PRICE")));
				total = total.add(price.multiply(new BigDecimal(text(it.get("QUANTITY")).isEmpty() ? "0" : text(it.get("QUANTITY")))));
				if (min == null || price.compareTo(min) < 0) {
					min = price;
					exp.put("CHEAPEST", p);
				}
			}
			exp.put("TOTAL", total.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString());
			exp.put("ITEM_COUNT", String.valueOf(items.size()));
		} else if (name.equals("Z_ECHO_TYPES")) {
			exp.put("OUT", sub(imp, "IN"));
			String c = text(chg.get("COUNTER"));
			chg.put("COUNTER", String.valueOf((c.isEmpty() ? 0 : Integer.parseInt(c)) + 1));
		} else if (name.equals("RFC_METADATA_GET")) {
			metadata(tab, exp);
		} else if (name.equals("SUSR_USER_CHANGE_PASSWORD_RFC")) {
			String who = SapSystem.key(client, text(imp.get("BNAME"))), old = text(imp.get("PASSWORD"));
			String neu = text(imp.get("NEW_PASSWORD"));
			String pw = sys.passwords.get(who);
			if (pw == null)
				throw new Raise("USER_NOT_FOUND", "User " + who + " does not exist");
			if (!pw.equals(old))
				throw new Raise("WRONG_PASSWORD", sys.functions.exceptionText(name, "WRONG_PASSWORD"));
			// Only an empty new password or the old one is refused here; a real SAP system also
			// checks the new password against its password rules and may refuse others.
			if (neu.isEmpty() || neu.equals(old))
				throw new Raise("PASSWORD_NOT_ALLOWED", sys.functions.exceptionText(name, "PASSWORD_NOT_ALLOWED"));
			sys.passwords.put(who, neu);
		} else if (name.equals("AUTH_TRACE_GET_STATUS")) {
			exp.put("RC", Collections.singletonMap("BOOLE", (Object) (sys.authTraceUsers.contains(me) ? "X" : "")));
		} else if (name.equals("AUTH_TRACE_SET_SERVICE")) {
			if (sys.authTraceUsers.contains(me))
				sys.authTraceIds.put(me, text(imp.get("SERVICE")));
		} else if (name.equals("AUTH_TRACE_RESET")) {
			sys.authTraceIds.remove(me);
		} else if (name.equals("RFC_CALL_REGISTERED")) {
			programs.computeIfAbsent(text(imp.get("PROGID")), p -> new Caller(sys, this)).call(imp, exp, tab);
		}
	}

	private List<Map<String, Object>> records(Object text) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : sys.records)
			if ("".equals(text) || r.get("TEXT").equals(text))
				l.add(r);
		return l;
	}

	private void metadata(Map<String, Object> tab, Map<String, Object> exp) {
		List<String> fs = new ArrayList<String>(), ss = new ArrayList<String>();
		String missing = null;
		for (String t : Arrays.asList("FUNCNAMES", "TYPENAMES"))
			for (Map<String, Object> row : rows(tab, t)) {
				String n = text(row.get("NAME"));
				boolean function = t.equals("FUNCNAMES");
				if (function ? sys.functions.hasFunction(n) : sys.functions.hasStructure(n))
					(function ? fs : ss).add(n);
				else if (missing == null)
					missing = (function ? "Function module " : "Type ") + n + " not found in system " + sys.sysid;
			}
		if (fs.isEmpty() && ss.isEmpty() && missing != null)
			throw new Raise("NOT_FOUND", missing);
		exp.put("METADATA", sys.functions.describe(fs, ss));
	}

	static Map<String, Object> map() {
		return new LinkedHashMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> sub(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v instanceof Map ? (Map<String, Object>) v : map();
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> rows(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v instanceof List ? (List<Map<String, Object>>) v : new ArrayList<Map<String, Object>>();
	}

	/** a value as text without trailing blanks ("" for null) */
	static String text(Object v) {
		String s = v == null ? "" : v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v.toString();
		int e = s.length();
		while (e > 0 && s.charAt(e - 1) == ' ')
			e--;
		return s.substring(0, e);
	}

	private static String cut(String s, int n) {
		return s.length() > n ? s.substring(0, n) : s;
	}

	/** the stand-in's side of a conversation: messages in D frames; a reader thread answers keep-alives at once */
	static final class Conversation implements Runnable {
		static final byte[] COM_HEAD = new byte[Frame.COM_HEAD_LENGTH];
		static {
			Arrays.fill(COM_HEAD, (byte) 0x40);
			byte[] conncpic = { (byte) 0xC3, (byte) 0xD6, (byte) 0xD5, (byte) 0xD5, (byte) 0xC3, (byte) 0xD7, (byte) 0xC9, (byte) 0xC3 };
			System.arraycopy(conncpic, 0, COM_HEAD, 0, conncpic.length);
		}
		private static final Frame END = new Frame((byte) 'X', new byte[0]);
		final InputStream in;
		final OutputStream out;
		private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<Frame>();
		private byte[] pending = new byte[0];
		private boolean first = true;

		Conversation(SapSystem sys, InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
			sys.thread("conversation", this);
		}

		public void run() {
			try {
				for (Frame f; (f = Frame.read(in)) != null && f.type != 'X';) {
					if (f.type == 'K')
						frame((byte) 'k', new byte[0]);
					else
						frames.add(f);
				}
			} catch (IOException e) {
				// partner gone
			}
			frames.add(END);
		}

		/** the next message; null when the partner deallocates */
		RfcMessage read() throws IOException {
			while (true) {
				if (pending.length >= 4) {
					int len = 4 + (((pending[0] & 0xff) << 24) | ((pending[1] & 0xff) << 16) | ((pending[2] & 0xff) << 8) | (pending[3] & 0xff));
					if (pending.length >= len) {
						RfcMessage m = RfcMessage.fromBytes(pending, 0, len);
						pending = Arrays.copyOfRange(pending, len, pending.length);
						return m;
					}
				}
				Frame f;
				try {
					f = frames.take();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				if (f == END) {
					frames.add(END);
					return null;
				}
				if (f.type == 'D') {
					int off = first && Frame.hasComHead(f.payload) ? Frame.COM_HEAD_LENGTH : 0;
					first = false;
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					b.write(pending);
					b.write(f.payload, off, f.payload.length - off);
					pending = b.toByteArray();
				}
			}
		}

		void write(RfcMessage m) throws IOException {
			byte[] b = m.toBytes();
			if (first) {
				first = false;
				byte[] all = Arrays.copyOf(COM_HEAD, COM_HEAD.length + b.length);
				System.arraycopy(b, 0, all, COM_HEAD.length, b.length);
				b = all;
			}
			frame((byte) 'D', b);
		}

		void frame(byte type, byte[] payload) throws IOException {
			SapSystem.send(out, type, payload);
		}
	}
}
