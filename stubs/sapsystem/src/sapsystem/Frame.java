// Stand-in for the SAP system: one frame of the CPIC stand-in's wire protocol (stubs/cpic/cpic.c): type byte, 4-byte length, payload.
package sapsystem;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class Frame {
	static final int COM_HEAD_LENGTH = 75;

	final byte type;
	final byte[] payload;

	Frame(byte type, byte[] payload) {
		this.type = type;
		this.payload = payload;
	}

	static void write(OutputStream out, byte type, byte[] payload) throws IOException {
		byte[] b = new byte[5 + payload.length];
		b[0] = type;
		b[1] = (byte) (payload.length >>> 24);
		b[2] = (byte) (payload.length >>> 16);
		b[3] = (byte) (payload.length >>> 8);
		b[4] = (byte) payload.length;
		System.arraycopy(payload, 0, b, 5, payload.length);
		out.write(b);
		out.flush();
	}

	/** Reads one frame; null at end of stream. */
	static Frame read(InputStream in) throws IOException {
		int t = in.read();
		if (t < 0)
			return null;
		DataInputStream din = new DataInputStream(in);
		byte[] p = new byte[din.readInt()];
		din.readFully(p);
		return new Frame((byte) t, p);
	}

	/** True if b starts with the 75-byte com head (EBCDIC "CONNCPIC"). */
	static boolean hasComHead(byte[] b) {
		return b.length >= COM_HEAD_LENGTH && b[0] == (byte) 0xC3 && b[1] == (byte) 0xD6 && b[2] == (byte) 0xD5
				&& b[3] == (byte) 0xD5 && b[4] == (byte) 0xC3 && b[5] == (byte) 0xD7;
	}
}
