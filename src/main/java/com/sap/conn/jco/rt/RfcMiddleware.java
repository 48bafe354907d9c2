/*
 * Provides the client side for connections that go through the RFC engine, together with a store
 * of middleware properties. An RfcClient opens a driver, logs on with a LOGON message and then
 * exchanges one message per request. A call turns its parameter lists into maps with toMap and
 * putLists, and roundTrip writes the message and reads exactly one answer. result or failure turns
 * an answer kind into a value or an exception, and getLists writes the answer's maps back into the
 * lists. The call context's tid, queue and unit are attached to every CALL until the context is
 * reset.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.driver.RfcDriverState;
import com.sap.conn.rfc.driver.RfcTypeDirectCpic;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.GUID;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcMessage;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;

/** The middleware that runs client calls through the RFC engine (RfcTypeDirectCpic + RfcMessage). */
public class RfcMiddleware extends JCoMiddleware {
	/**
	 * Function name commit sends while a background unit is active.
	 */
	static final String UNIT_COMMIT = "%UNIT_COMMIT";

	/**
	 * Key and description pairs that getPropertyInfo returns.
	 */
	private static final String[][] PROPERTY_INFO = {
			{"jco.client.client", "SAP client"}, {"jco.client.user", "Logon user"}, {"jco.client.passwd", "Logon password"},
			{"jco.client.lang", "Logon language"}, {"jco.client.ashost", "Application server host"},
			{"jco.client.sysnr", "System number"}, {"jco.client.mshost", "Message server host"},
			{"jco.client.msserv", "Message server service"}, {"jco.client.r3name", "System ID"},
			{"jco.client.group", "Logon group"}, {"jco.client.gwhost", "Gateway host"},
			{"jco.client.gwserv", "Gateway service"}, {"jco.client.trace", "RFC trace (0/1)"}};

	/**
	 * getProperties returns this object itself, so a caller's changes go straight into it.
	 */
	private final Properties properties = new Properties();

	public RfcMiddleware() {
		properties.setProperty("jco.middleware.name", "JRFC");
		properties.setProperty("jco.middleware.version", "1.0");
	}

	@Override
	public Client getClientInterface() {
		return new RfcClient();
	}

	@Override
	public ServerGroup getListenerGroupInterface() {
		return new RfcServerGroup();
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public String getProperty(String key) {
		// The native version is fetched from the driver once and then kept in the properties.
		if ("jco.middleware.native_layer_version".equals(key) && !properties.containsKey(key))
			properties.setProperty(key, com.sap.conn.rfc.driver.CpicDriver.CpicGetVersion());
		return properties.getProperty(key);
	}

	@Override
	public void setProperty(String key, String value) {
		// A null value removes the key, since Properties cannot hold null values.
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);
	}

	@Override
	public int getMaxStartupDelay() {
		try {
			return Integer.parseInt(properties.getProperty("jco.server.max_startup_delay", "3600"));
		} catch (NumberFormatException e) {
			// A non-numeric setting falls back to the same 3600 as a missing one.
			return 3600;
		}
	}

	static JCoException toJCo(RfcException e) {
		return new JCoException(e.getGroup(), e.getKey(), e.getMessage(), e);
	}

	/** The record's fields as message values; DefaultParameterList fields flagged "not set" (8) are left out. */
	static Map<String, Object> toMap(JCoRecord r) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		// A null record gives an empty map, so putLists always has a map to store.
		if (r == null)
			return m;
		JCoMetaData md = r.getMetaData();
		byte[] flags = r instanceof DefaultParameterList ? ((DefaultParameterList) r).flags : null;
		for (int i = 0; i < md.getFieldCount(); i++) {
			// Fields whose flag byte has bit 8 set are left out of the map.
			if (flags != null && (flags[i] & 8) != 0)
				continue;
			Object v;
			switch (md.getType(i)) {
			case JCoMetaData.TYPE_ABAPOBJECT:
				continue;
			case JCoMetaData.TYPE_BYTE:
			case JCoMetaData.TYPE_XSTRING:
				v = r.getByteArray(i);
				break;
			case JCoMetaData.TYPE_STRUCTURE:
				v = toMap(r.getStructure(i));
				break;
			case JCoMetaData.TYPE_TABLE:
				JCoTable t = r.getTable(i);
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>(t.getNumRows());
				for (int row = 0; row < t.getNumRows(); row++) {
					// setRow moves the table's cursor, so after the loop it stays on the last row;
					// two rows give a list of two maps.
					t.setRow(row);
					rows.add(toMap(t));
				}
				v = rows;
				break;
			default:
				v = r.getString(i);
			}
			// Null values are left out, so the key is missing instead of mapped to null.
			if (v != null)
				m.put(md.getName(i), v);
		}
		return m;
	}

	/** Puts the lists into msg as first, "changing" and "tables". */
	static RfcMessage putLists(RfcMessage msg, String first, JCoRecord r, JCoRecord changing, JCoRecord tables) {
		return msg.put(first, toMap(r)).put("changing", toMap(changing)).put("tables", toMap(tables));
	}

	/** Sets the lists from msg's first, "changing" and "tables" values. */
	static void getLists(RfcMessage msg, String first, JCoRecord r, JCoRecord changing, JCoRecord tables) {
		// Each record takes its values from the map under its own key: first, "changing" or
		// "tables".
		fromMap(msg.getMap(first), r);
		fromMap(msg.getMap("changing"), changing);
		fromMap(msg.getMap("tables"), tables);
	}

	/** Sets the record's fields from message values (fields missing in the map or flagged "not sent" (8) are left as they are). */
	@SuppressWarnings("unchecked")
	static void fromMap(Map<String, Object> m, JCoRecord r) {
		// A null map or record leaves everything as it is.
		if (m == null || r == null)
			return;
		JCoMetaData md = r.getMetaData();
		byte[] flags = r instanceof DefaultParameterList ? ((DefaultParameterList) r).flags : null;
		for (int i = 0; i < md.getFieldCount(); i++) {
			String name = md.getName(i);
			// Fields absent from the map keep their current values.
			if (!m.containsKey(name) || flags != null && (flags[i] & 8) != 0)
				continue;
			Object v = m.get(name);
			switch (md.getType(i)) {
			case JCoMetaData.TYPE_STRUCTURE:
				fromMap((Map<String, Object>) v, r.getStructure(i));
				break;
			case JCoMetaData.TYPE_TABLE:
				JCoTable t = r.getTable(i);
				// The table is emptied only when its key is present; a null value leaves it with
				// no rows.
				t.clear();
				if (v != null) {
					for (Object row : (List<Object>) v) {
						t.appendRow();
						fromMap((Map<String, Object>) row, t);
					}
				}
				break;
			default:
				// Byte arrays are set as they are, other values as their string, e.g. Integer 42
				// becomes "42".
				if (v instanceof byte[])
					r.setValue(i, (byte[]) v);
				else
					r.setValue(i, v == null ? null : v.toString());
			}
		}
	}

	/** Undoes JCoRuntime.createSecureString on the Base64-decoded password. */
	static String decodePassword(byte[] pw) throws Exception {
		if (pw == null)
			return null;
		// Works on a copy, so the caller's array stays unchanged.
		byte[] b = pw.clone();
		if (Environment.inJTS()) {
			byte[] key = (byte[]) GUID.getProcessID();
			// The key index starts at the middle of the key, goes down and wraps to the end after
			// index 0; with a 4-byte key the indexes are 2, 1, 0, 3, 2, 1, 0, 3.
			for (int i = 0, k = key.length >> 1; i < b.length; ++i, k--) {
				b[i] ^= key[k];
				if (k == 0)
					k = key.length;
			}
			return new String(b, StandardCharsets.UTF_8);
		}
		// Outside JTS one byte of the copy is inverted before AES decryption, keyed by the process
		// ID.
		b[6] ^= 0xFFFFFFFF;
		return Codecs.AES.decrypt(b, (SecretKey) GUID.getProcessID());
	}

	/** Client part of one connection; holds that connection's call context. */
	static final class RfcClient implements Client {
		/**
		 * One context per client object; getCallContext binds it to the connection it is given.
		 */
		private final RfcCallContext callContext = new RfcCallContext();
		/**
		 * Set once a stateful CALL has gone out; reset reads it to decide whether to send a ping.
		 */
		private boolean sessionOpen;

		public Client createCopy() {
			// The new client starts with an empty context and no open session.
			return new RfcClient();
		}

		public String[][] getPropertyInfo() {
			return PROPERTY_INFO;
		}

		public boolean isAlive(ClientConnection client) {
			return client.rfcHandle != null && !client.rfcHandle.close_pending;
		}

		public boolean isPartnerReachable(ClientConnection client) {
			return client.rfcHandle != null && client.rfcHandle.isPartnerReachable();
		}

		public void connect(ClientConnection client) throws JCoException {
			RfcOptions opts = new RfcOptions();
			RfcIoOpenCntl cntl = null;
			try {
				opts.setProperties(client.properties, "jco.client.");
				opts.checkParameters();
				String passwd;
				try {
					// Any failure while reading the password becomes configuration error 101.
					passwd = decodePassword(opts.getPassword());
				} catch (Exception e) {
					throw new JCoException(101, "JCO_ERROR_CONFIGURATION", "Cannot read the password: " + e, e);
				}
				cntl = new RfcIoOpenCntl(opts.isTrace() > 0);
				RfcTypeDirectCpic drv = new RfcTypeDirectCpic(cntl);
				if (drv.open(opts) != 0)
					throw new JCoException(102, "JCO_ERROR_COMMUNICATION", drv.getMessage());
				RfcMessage logon = new RfcMessage(RfcMessage.LOGON).put("client", opts.getClient()).put("user", opts.getUser())
						.put("passwd", passwd).put("lang", opts.getLanguage()).put("sysnr", opts.getSysnr())
						.put("codepage", "4103").put("progname", AbSysInfo.programName);
				RfcMessage answer = roundTrip(client, cntl, logon);
				// LOGON_FAILURE gives error 103 with the server's message; other kinds that are
				// not LOGON_OK go through failure.
				if (answer.kind == RfcMessage.LOGON_FAILURE)
					throw new JCoException(103, "JCO_ERROR_LOGON_FAILURE", answer.getString("message"));
				if (answer.kind != RfcMessage.LOGON_OK)
					throw failure(answer);
				cntl.sysid = answer.getString("sysid");
				if (opts.getUseSAPGui() > 0) {
					// The system number defaults to "0" when the answer carries none.
					String sysnr = answer.get("sysnr") != null ? answer.getString("sysnr") : "0";
					String[] gui = drv.launchSapGui(null, null, cntl.sysid, Integer.parseInt(sysnr));
					if (gui[0] == null)
						throw new JCoException(102, "JCO_ERROR_COMMUNICATION", gui[1]);
				}
				// The handle is stored only after logon and the GUI start succeed, so a failed
				// connect leaves client.rfcHandle as it was.
				client.attributes = new ConnectionAttributes(answer.fields);
				client.rfcHandle = cntl;
				sessionOpen = false;
			} catch (RfcException e) {
				// The driver is closed on failure so a half-open connection is not left behind.
				close(cntl);
				throw toJCo(e);
			} catch (JCoException e) {
				close(cntl);
				throw e;
			}
		}

		private static void close(RfcIoOpenCntl cntl) {
			// cntl is null when the failure came before it was created.
			if (cntl != null && cntl.getDriver() != null)
				cntl.getDriver().close();
		}

		public void disconnect(ClientConnection client) throws JCoException {
			RfcIoOpenCntl cntl = client.rfcHandle;
			if (cntl == null)
				return;
			// Clearing the handle first makes a second disconnect return at once.
			client.rfcHandle = null;
			try {
				// CLOSE is sent only if no close is pending; a send error is only traced, and the
				// driver is closed in any case.
				if (!cntl.close_pending)
					new RfcMessage(RfcMessage.CLOSE).write(cntl);
			} catch (RfcException e) {
				if (cntl.trace)
					Trc.ab_rfctrc("disconnect: " + e.getMessage());
			} finally {
				close(cntl);
			}
		}

		public void free(ClientConnection client) throws JCoException {
			disconnect(client);
		}

		public void abort(ClientConnection client, String reason) throws JCoException {
			RfcIoOpenCntl cntl = client.rfcHandle;
			if (cntl == null)
				return;
			// Unlike disconnect, no CLOSE is sent; the driver is dropped at once.
			client.rfcHandle = null;
			if (cntl.trace)
				Trc.ab_rfctrc("abort: " + reason);
			cntl.getDriver().abort();
		}

		public void cancel(ClientConnection client) throws JCoException {
			if (client.rfcHandle != null)
				client.rfcHandle.cancel();
		}

		public void reset(ClientConnection client) throws JCoException {
			// Sends RFC_PING with stateful false when a stateful call went out and the connection
			// is alive; the answer is not checked, and the flag is cleared either way.
			if (sessionOpen && isAlive(client))
				call(client, "RFC_PING", null, null, null, false);
			sessionOpen = false;
		}

		public void ping(ClientConnection client) throws JCoException {
			result(call(client, "RFC_PING", null, null, null));
		}

		public String createTID(ClientConnection client) throws JCoException {
			// The TID is the first 12 bytes of a new GUID as hex, giving 24 characters.
			byte[] guid = GUID.Factory.createGUID();
			byte[] tid = new byte[12];
			System.arraycopy(guid, 0, tid, 0, tid.length);
			return Codecs.Hex.encode(tid);
		}

		public void confirmTID(ClientConnection client, String tid) throws JCoException {
			confirm(client, new RfcMessage(RfcMessage.CONFIRM).put("tid", tid));
		}

		public void confirmUnitID(ClientConnection client, JCoUnitIdentifier unit) throws JCoException {
			confirm(client, new RfcMessage(RfcMessage.CONFIRM).put("unit", unit.getID()).put("unitType", typeOf(unit)));
		}

		private void confirm(ClientConnection client, RfcMessage msg) throws JCoException {
			// Anything other than a CONFIRM answer becomes an exception through failure.
			RfcMessage answer = roundTrip(client, handle(client), msg);
			if (answer.kind != RfcMessage.CONFIRM)
				throw failure(answer);
		}

		public void execute(ClientConnection client, String name, DefaultParameterList input, DefaultParameterList inputTables,
				DefaultParameterList changing, DefaultParameterList output, boolean asXML,
				AbapClassException.Mode classExceptionMode) throws JCoException {
			// The reply's "export", "changing" and "tables" maps are written into output, changing
			// and inputTables, so input tables are overwritten by what the partner returns.
			RfcMessage reply = result(call(client, name, input, changing, inputTables));
			getLists(reply, "export", output, changing, inputTables);
		}

		/** Sends one CALL in the connection's stateful mode. */
		private RfcMessage call(ClientConnection client, String name, JCoRecord input, JCoRecord changing, JCoRecord tables)
				throws JCoException {
			// The stateful flag comes from the connection handle.
			return call(client, name, input, changing, tables, handle(client).isStateful());
		}

		/** Sends one CALL (with the call context's tid/queue/unit) and returns the answer. */
		private RfcMessage call(ClientConnection client, String name, JCoRecord input, JCoRecord changing, JCoRecord tables,
				boolean stateful) throws JCoException {
			RfcIoOpenCntl cntl = handle(client);
			RfcMessage msg = putLists(new RfcMessage(RfcMessage.CALL).put("name", name), "import", input, changing, tables)
					.put("stateful", stateful);
			Map<String, Object> imports = msg.getMap("import");
			// Only top-level String import values are scrambled; nested structures, tables and
			// byte arrays stay as they are, and the "scramble" flag marks the message.
			if (cntl.isScrambleParameters()) {
				msg.put("scramble", Boolean.TRUE);
				for (Map.Entry<String, Object> e : imports.entrySet())
					if (e.getValue() instanceof String)
						e.setValue(RfcMessage.scramble(((String) e.getValue()).getBytes(StandardCharsets.UTF_8)));
			}
			// Added after the lists, so tid, queue and unit go with every CALL until the context
			// is reset.
			callContext.addTo(msg);
			// Once true it stays true until reset clears it.
			sessionOpen |= stateful;
			return roundTrip(client, cntl, msg);
		}

		private static RfcMessage result(RfcMessage answer) throws JCoException {
			if (answer.kind == RfcMessage.REPLY)
				return answer;
			if (answer.kind == RfcMessage.ABAP_EXCEPTION)
				throw new AbapException(answer.getString("key"), answer.getString("message"));
			throw failure(answer);
		}

		private static JCoException failure(RfcMessage answer) {
			if (answer.kind == RfcMessage.SYSTEM_FAILURE)
				return new JCoException(104, "JCO_ERROR_SYSTEM_FAILURE", answer.getString("message"));
			// Any other kind gives protocol error 107 naming that kind.
			return new JCoException(107, "JCO_ERROR_PROTOCOL", "Unexpected RFC message " + answer.kind);
		}

		private static RfcMessage roundTrip(ClientConnection client, RfcIoOpenCntl cntl, RfcMessage msg) throws JCoException {
			try {
				if (cntl.trace)
					Trc.ab_rfctrc("send " + msg);
				// num_sent_bytes holds the last message's size and job_sent_bytes adds it up;
				// received bytes are counted the same way.
				client.job_sent_bytes += client.num_sent_bytes = msg.write(cntl);
				RfcMessage answer = RfcMessage.read(cntl);
				client.job_received_bytes += client.num_received_bytes = answer.size;
				if (cntl.trace)
					Trc.ab_rfctrc("received " + answer);
				return answer;
			} catch (RfcException e) {
				throw toJCo(e);
			}
		}

		private static RfcIoOpenCntl handle(ClientConnection client) throws JCoException {
			RfcIoOpenCntl cntl = client.rfcHandle;
			// Every operation that needs the connection fails with error 102 once the handle is
			// gone.
			if (cntl == null)
				throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Connection is not open");
			return cntl;
		}

		public CallContext getCallContext(ClientConnection client) {
			// Rebound on each request, since commit sends its call through this client field.
			callContext.client = client;
			return callContext;
		}

		public Object getConnectionState(ClientConnection client) throws JCoException {
			RfcIoOpenCntl cntl = client.rfcHandle;
			// The order of this array, driver state, stateful, trace and sysid, must match the
			// indexes restoreConnection reads.
			return cntl == null ? null : new Object[] {cntl.getDriver().getRfcDriverState(), cntl.isStateful(), cntl.trace, cntl.sysid};
		}

		public void restoreConnection(ClientConnection client, Object mwConnectionState) throws JCoException {
			if (mwConnectionState == null)
				return;
			Object[] state = (Object[]) mwConnectionState;
			RfcIoOpenCntl cntl = new RfcIoOpenCntl((Boolean) state[2]);
			new RfcTypeDirectCpic(cntl).restoreState((RfcDriverState) state[0]);
			// The conversation ID is updated only after the driver state has been restored.
			cntl.updateConvID();
			cntl.setStateful((Boolean) state[1]);
			cntl.sysid = (String) state[3];
			client.rfcHandle = cntl;
			client.state |= 2; // connected again
		}

		final class RfcCallContext extends CallContext {
			ClientConnection client;
			private String tid;
			private String queue;
			private AbapFunctionUnit unit;

			@Override
			void startQRfc(String tid, String queue) throws JCoException {
				// Only stored here; addTo puts them on later CALLs.
				this.tid = tid;
				this.queue = queue;
			}

			@Override
			void startBgRfcUnit(AbapFunctionUnit unit) throws JCoException {
				this.unit = unit;
			}

			@Override
			void commit() throws JCoException {
				// Nothing is sent when only a tid and queue are set.
				if (unit != null)
					result(call(client, UNIT_COMMIT, null, null, null));
			}

			@Override
			void reset(ClientConnection client) {
				tid = null;
				queue = null;
				unit = null;
				// Also clears the repositoryProvider field the context inherits.
				repositoryProvider = null;
			}

			void addTo(RfcMessage msg) {
				if (tid != null)
					msg.put("tid", tid).put("queue", queue);
				if (unit != null) {
					msg.put("unit", unit.unitIdentifier.getID()).put("unitType", typeOf(unit.unitIdentifier));
					if (unit.queueNames != null)
						msg.put("queue", String.join(",", unit.queueNames));
				}
			}
		}
	}

	static String typeOf(JCoUnitIdentifier unit) {
		// QUEUED gives "Q" and every other type gives "T".
		return unit.getType() == JCoUnitIdentifier.Type.QUEUED ? "Q" : "T";
	}
}
