package com.sap.conn.rfc.engine;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class RfcMessageTest {

	@Test
	public void roundTripsAllValueKinds() {
		RfcMessage m = new RfcMessage(RfcMessage.CALL).put("name", "STFC_CONNECTION").put("n", null).put("b", new byte[] {1, 2})
				.put("i", 7).put("z", true).put("import", Collections.singletonMap("REQUTEXT", "h\u00e9"))
				.put("tables", Collections.singletonMap("T", Arrays.asList(Collections.singletonMap("F", "1"))));
		byte[] bytes = m.toBytes();
		RfcMessage r = RfcMessage.fromBytes(bytes, 0, bytes.length);
		assertEquals(RfcMessage.CALL, r.kind);
		assertEquals(bytes.length, r.size);
		assertEquals("STFC_CONNECTION", r.getString("name"));
		assertTrue(r.fields.containsKey("n"));
		assertArrayEquals(new byte[] {1, 2}, (byte[]) r.get("b"));
		assertEquals(7, r.get("i"));
		assertEquals(Boolean.TRUE, r.get("z"));
		assertEquals("h\u00e9", r.getMap("import").get("REQUTEXT"));
		assertEquals("1", ((Map<?, ?>) ((java.util.List<?>) r.getMap("tables").get("T")).get(0)).get("F"));
	}

	@Test
	public void streamsSkipComHeadAndEndAtX() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = new byte[RfcMessage.COM_HEAD_LENGTH];
		System.arraycopy(new byte[] {(byte) 0xC3, (byte) 0xD6, (byte) 0xD5, (byte) 0xD5, (byte) 0xC3, (byte) 0xD7}, 0, head, 0, 6);
		byte[] body = new RfcMessage(RfcMessage.LOGON).put("user", "U").toBytes();
		byte[] payload = new byte[head.length + body.length];
		System.arraycopy(head, 0, payload, 0, head.length);
		System.arraycopy(body, 0, payload, head.length, body.length);
		RfcMessage.writeFrame(out, (byte) 'K', new byte[0]);
		RfcMessage.writeFrame(out, (byte) 'D', payload);
		new RfcMessage(RfcMessage.CLOSE).write(out);
		RfcMessage.writeFrame(out, (byte) 'X', new byte[0]);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals("U", RfcMessage.read(in).getString("user"));
		assertEquals(RfcMessage.CLOSE, RfcMessage.read(in).kind);
		assertNull(RfcMessage.read(in));
		assertNull(RfcMessage.readFrame(in));
	}

	@Test
	public void scrambleIsItsOwnInverse() {
		byte[] pw = "secret".getBytes();
		assertFalse(Arrays.equals(pw, RfcMessage.scramble(pw)));
		assertArrayEquals(pw, RfcMessage.scramble(RfcMessage.scramble(pw)));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesMalformedBytes() {
		RfcMessage.fromBytes(new byte[] {0, 0, 0, 2, 3, 'Q'}, 0, 6);
	}
}
