/*
 * Builds, encodes and decodes one protocol message: a kind byte and an insertion-ordered map of
 * values. The map is written after a 4-byte big-endian length of everything that follows, then the
 * kind. Values use the tags N, S, B, I, Z, M and L, and any other object is sent as its toString
 * text, so it comes back as a String. write puts whatever the control block has buffered in front
 * and sends it all in one driver call. read gathers driver pieces until the header's length is
 * covered, then parses. Driver and parse failures become RfcException.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.rfc.driver.RfcDriver;
import com.sap.conn.rfc.exceptions.RfcException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One RFC message: a kind and a map of tagged values, framed as 4-byte length + kind + map. */
public final class RfcMessage {
	public static final byte LOGON = 1, LOGON_OK = 2, CALL = 3, REPLY = 4, ABAP_EXCEPTION = 5, SYSTEM_FAILURE = 6,
			CONFIRM = 7, CLOSE = 8, LOGON_FAILURE = 9;

	public byte kind;
	/**
	 * Insertion order is kept, so fields are encoded in the order they were put and decoding
	 * rebuilds the same order.
	 */
	public final Map<String, Object> fields = new LinkedHashMap<String, Object>();
	/** bytes on the wire when read */
	public int size;

	public RfcMessage(byte kind) {
		this.kind = kind;
	}

	/**
	 * Returns this so puts can be chained. A repeated key replaces its value but keeps its first
	 * position in the order.
	 */
	public RfcMessage put(String k, Object v) {
		fields.put(k, v);
		return this;
	}

	public Object get(String k) {
		return fields.get(k);
	}

	public String getString(String k) {
		Object v = fields.get(k);
		return v == null ? null : v.toString();
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getMap(String k) {
		// A missing key gives null. A key holding a value that is not a map throws
		// ClassCastException.
		return (Map<String, Object>) fields.get(k);
	}

	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// Placeholder for the length, patched once the body size is known.
			out.writeInt(0);
			out.writeByte(kind);
			writeValue(out, fields);
			byte[] b = bos.toByteArray();
			// The length excludes its own 4 bytes. Kind plus an empty map is 1 + 1 tag + 4 count =
			// 6, so the header holds 6 and the array has 10 bytes.
			int len = b.length - 4;
			// Big-endian, the same order DataOutputStream.writeInt uses and read() decodes.
			b[0] = (byte) (len >>> 24);
			b[1] = (byte) (len >>> 16);
			b[2] = (byte) (len >>> 8);
			b[3] = (byte) len;
			return b;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static RfcMessage fromBytes(byte[] b, int off, int len) {
		try {
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(b, off, len));
			in.readInt();
			RfcMessage m = new RfcMessage(in.readByte());
			// size is the byte count handed in, header included; the header's own length value is
			// skipped unchecked.
			m.size = len;
			m.fields.putAll((Map<String, Object>) readValue(in));
			return m;
		} catch (IOException e) {
			// Truncated input ends in EOFException, which is an IOException, so it also surfaces
			// as IllegalArgumentException with this prefix.
			throw new IllegalArgumentException("Malformed RFC message: " + e);
		}
	}

	private static void writeValue(DataOutputStream out, Object v) throws IOException {
		if (v == null) {
			out.writeByte('N');
		} else if (v instanceof byte[]) {
			byte[] b = (byte[]) v;
			out.writeByte('B');
			out.writeInt(b.length);
			out.write(b);
		} else if (v instanceof Integer) {
			out.writeByte('I');
			out.writeInt((Integer) v);
		} else if (v instanceof Boolean) {
			out.writeByte('Z');
			out.writeBoolean((Boolean) v);
		} else if (v instanceof Map) {
			Map<?, ?> m = (Map<?, ?>) v;
			out.writeByte('M');
			out.writeInt(m.size());
			for (Map.Entry<?, ?> e : m.entrySet()) {
				// Keys are written as text, so a key of any type comes back as a String.
				writeString(out, e.getKey().toString());
				writeValue(out, e.getValue());
			}
		} else if (v instanceof List) {
			List<?> l = (List<?>) v;
			out.writeByte('L');
			out.writeInt(l.size());
			for (Object o : l)
				writeValue(out, o);
		} else {
			out.writeByte('S');
			writeString(out, v.toString());
		}
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	/** A length or count read from the message; no more than the bytes left. */
	private static int readLength(DataInputStream in) throws IOException {
		int n = in.readInt();
		// On the in-memory stream, available() is the number of bytes left, so a negative length
		// or one beyond the rest fails before any array is allocated. For maps and lists this also
		// bounds the count, since each entry takes at least one byte.
		if (n < 0 || n > in.available())
			throw new IOException("length " + n + " out of range");
		return n;
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[readLength(in)];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static Object readValue(DataInputStream in) throws IOException {
		byte tag = in.readByte();
		switch (tag) {
		case 'N':
			return null;
		case 'S':
			return readString(in);
		case 'B':
			byte[] b = new byte[readLength(in)];
			in.readFully(b);
			return b;
		case 'I':
			return in.readInt();
		case 'Z':
			return in.readBoolean();
		case 'M':
			int n = readLength(in);
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (int i = 0; i < n; i++) {
				String k = readString(in);
				// A key repeated in the data keeps its last value.
				m.put(k, readValue(in));
			}
			return m;
		case 'L':
			int c = readLength(in);
			List<Object> l = new ArrayList<Object>(c);
			for (int i = 0; i < c; i++)
				l.add(readValue(in));
			return l;
		default:
			// An unknown tag ends parsing; fromBytes turns the failure into
			// IllegalArgumentException.
			throw new IOException("unknown tag " + tag);
		}
	}

	/** Sends the message through the control block's driver, the pending com head first; returns the bytes sent. */
	public int write(RfcIoOpenCntl cntl) throws RfcException {
		RfcDriver drv = cntl.getDriver();
		byte[] body = toBytes();
		// After its bytes are copied, the control block's buffer counts as empty again: the free
		// space goes back to the full length and the pointer to 0.
		if (cntl.m_buffer_ptr > 0) {
			byte[] all = new byte[cntl.m_buffer_ptr + body.length];
			System.arraycopy(cntl.m_buffer, 0, all, 0, cntl.m_buffer_ptr);
			System.arraycopy(body, 0, all, cntl.m_buffer_ptr, body.length);
			body = all;
			cntl.m_bytes_free = cntl.m_buffer.length;
			cntl.m_buffer_ptr = 0;
		}
		// The whole concatenation goes out in one driver write. A non-zero return code throws
		// before the byte count is returned.
		int rc = drv.write(body, body.length, true);
		if (rc != 0)
			throw error(rc, drv, cntl);
		return body.length;
	}

	private static RfcException error(int rc, RfcDriver drv, RfcIoOpenCntl cntl) {
		// Return code 34 gets 109 as the third constructor argument and every other code gets 102.
		// The driver's message becomes the text.
		return new RfcException(rc, drv.getMessage(), rc == 34 ? 109 : 102, cntl.hrfc, false);
	}

	/** Scrambles parameter bytes (XOR); applied twice it gives the bytes back. */
	public static byte[] scramble(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) (b[i] ^ (0x5A + 7 * i));
		return r;
	}

	/** Reads pieces from the driver until one whole message is there. */
	public static RfcMessage read(RfcIoOpenCntl cntl) throws RfcException {
		RfcDriver drv = cntl.getDriver();
		// The buffer holds one driver packet, so a longer message takes several reads.
		byte[] buf = new byte[drv.getPacketSize()];
		int[] n = new int[1];
		ByteArrayOutputStream acc = new ByteArrayOutputStream();
		int need = -1;
		// need stays -1 until 4 header bytes have arrived; then it becomes 4 plus the encoded
		// length, and the loop ends once that many bytes are gathered.
		while (need < 0 || acc.size() < need) {
			int rc = drv.read(buf, buf.length, n);
			if (rc != 0)
				throw error(rc, drv, cntl);
			acc.write(buf, 0, n[0]);
			if (need < 0 && acc.size() >= 4) {
				byte[] h = acc.toByteArray();
				need = 4 + (((h[0] & 0xff) << 24) | ((h[1] & 0xff) << 16) | ((h[2] & 0xff) << 8) | (h[3] & 0xff));
			}
		}
		// Bytes read past need are handed on too, and fromBytes parses only as far as the map
		// ends.
		byte[] b = acc.toByteArray();
		try {
			return fromBytes(b, 0, b.length);
		} catch (IllegalArgumentException e) {
			// Parse failures are wrapped with return code 1 and 107, keeping the original
			// exception as the cause.
			throw new RfcException(1, e.getMessage(), 107, cntl.hrfc, false, e);
		}
	}

	/** The message with the password masked (for traces). */
	@Override
	public String toString() {
		Map<String, Object> shown = new LinkedHashMap<String, Object>(fields);
		// Masks only the top-level passwd key, on a copy, so fields itself is unchanged.
		if (shown.get("passwd") != null)
			shown.put("passwd", "********");
		return "RfcMessage[" + kind + "]" + shown;
	}
}
