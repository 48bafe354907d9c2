/*
 * Exercises JCo data containers built from locally created metadata, with no connection to any
 * system. line() and all() build locked record layouts that the tests turn into structures and
 * tables, and function() places line() inside the import and table parameters of a template cached
 * in a custom repository. The tests set and read values and check the conversion rules and their
 * failures. They also cover table cursor movement and deletion, copying by field name between
 * differing layouts, and XML output. The last test checks how a request and a response share
 * values with the function they came from.
 */
package com.sap.conn.jco.rt;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

// Metadata, containers, conversions, functions, requests (no connection needed)
public class DataContainerTest {

	/**
	 * Offsets follow each other: NAME takes bytes 0–9 (0–19 in the unicode layout), COUNT starts
	 * at 10 (20), and DAY starts at 10+4=14 (20+4=24).
	 */
	static JCoRecordMetaData line() {
		JCoRecordMetaData md = JCo.createRecordMetaData("ZLINE");
		md.add("NAME", JCoMetaData.TYPE_CHAR, 10, 0, 20, 0);
		md.add("COUNT", JCoMetaData.TYPE_INT, 4, 10, 4, 20);
		md.add("DAY", JCoMetaData.TYPE_DATE, 8, 14, 16, 24);
		// Locking fixes the field list, so nothing more can be added once containers use it.
		md.lock();
		return md;
	}

	/**
	 * Builds one field of each elementary type plus a packed field P. STRING and XSTRING get
	 * length 0 because their length varies.
	 */
	static JCoRecordMetaData all() {
		JCoRecordMetaData md = JCo.createRecordMetaData("ZALL");
		// Each row is a {type, byte length} pair and matches the name at the same index of n.
		int[][] f = {{JCoMetaData.TYPE_CHAR, 5}, {JCoMetaData.TYPE_NUM, 5}, {JCoMetaData.TYPE_INT, 4}, {JCoMetaData.TYPE_INT1, 1},
			{JCoMetaData.TYPE_DATE, 8}, {JCoMetaData.TYPE_TIME, 6}, {JCoMetaData.TYPE_FLOAT, 8}, {JCoMetaData.TYPE_BYTE, 3},
			{JCoMetaData.TYPE_STRING, 0}, {JCoMetaData.TYPE_XSTRING, 0}, {JCoMetaData.TYPE_DECF16, 8}, {JCoMetaData.TYPE_INT8, 8}};
		String[] n = {"C", "N", "I", "I1", "D", "T", "F", "B", "S", "X", "DF", "I8"};
		for (int i = 0; i < n.length; i++)
			md.add(n[i], f[i][0], f[i][1], 0, f[i][1], 0);
		// Three packed bytes hold six nibbles, one of them the sign, which leaves 5 digits. With 2
		// decimals the largest value is 999.99.
		md.add("P", JCoMetaData.TYPE_BCD, 3, 0, 3, 0, 2, "packed", null, null);
		md.lock();
		return md;
	}

	/**
	 * The template has import TEXT, optional AMOUNT and structure HEAD, export RESULT, changing
	 * COUNTER and table LINES.
	 */
	static JCoFunction function() {
		JCoListMetaData imp = JCo.createListMetaData("IMPORT");
		imp.add("TEXT", JCoMetaData.TYPE_CHAR, 8, 16, JCoListMetaData.IMPORT_PARAMETER);
		imp.add("AMOUNT", JCoMetaData.TYPE_BCD, 5, 5, 2, null, "amount", JCoListMetaData.IMPORT_PARAMETER | JCoListMetaData.OPTIONAL_PARAMETER, null, null);
		imp.add("HEAD", JCoMetaData.TYPE_STRUCTURE, line(), JCoListMetaData.IMPORT_PARAMETER);
		imp.lock();
		JCoListMetaData exp = JCo.createListMetaData("EXPORT");
		exp.add("RESULT", JCoMetaData.TYPE_STRING, 0, 0, JCoListMetaData.EXPORT_PARAMETER);
		exp.lock();
		JCoListMetaData chg = JCo.createListMetaData("CHANGING");
		chg.add("COUNTER", JCoMetaData.TYPE_INT, 4, 4, JCoListMetaData.CHANGING_PARAMETER);
		chg.lock();
		JCoListMetaData tab = JCo.createListMetaData("TABLES");
		tab.add("LINES", JCoMetaData.TYPE_TABLE, line(), 0);
		tab.lock();
		JCoCustomRepository repo = JCo.createCustomRepository("TEST");
		repo.addFunctionTemplateToCache(JCo.createFunctionTemplate("Z_TEST", imp, exp, chg, tab, null));
		try {
			// The lowercase name still has to find the template cached as Z_TEST.
			return repo.getFunction("z_test");
		}
		catch (Exception ex) {
			// The checked exception becomes an AssertionError, so callers need no throws clause.
			throw new AssertionError(ex);
		}
	}

	@Test
	public void functionThroughJCo() throws Exception {
		JCoFunction f = function();
		JCoParameterList in = f.getImportParameterList();
		// A fresh parameter list reports a field as uninitialized until a value is set.
		assertFalse(in.isInitialized("TEXT"));
		in.setValue("TEXT", "hello");
		in.setValue("AMOUNT", new BigDecimal("12.5"));
		JCoStructure head = in.getStructure("HEAD");
		head.setValue("NAME", "head");
		// COUNT is an INT, but the string "7" is converted on the way in.
		head.setValue("COUNT", "7");
		JCoTable lines = f.getTableParameterList().getTable("LINES");
		for (int i = 0; i < 3; i++) {
			// appendRow moves the cursor to the new row, so the setValue calls after it fill that
			// row.
			lines.appendRow();
			lines.setValue("NAME", "line" + i);
			lines.setValue("COUNT", i);
		}
		assertTrue(in.isInitialized("TEXT"));
		assertEquals("hello", in.getString("TEXT"));
		// AMOUNT has 2 decimals, so 12.5 reads back as "12.50".
		assertEquals("12.50", in.getString("AMOUNT"));
		assertEquals(7, in.getStructure("HEAD").getInt("COUNT"));
		lines.setRow(1);
		assertEquals("line1", lines.getString("NAME"));
		assertEquals(3, lines.getNumRows());
		StringBuilder names = new StringBuilder();
		for (JCoField fld : head)
			names.append(fld.getName()).append(' ');
		// Iteration follows metadata order and includes DAY, which was never set.
		assertEquals("NAME COUNT DAY ", names.toString());
		// The clone is deep: setting the copy's HEAD.COUNT to 8 leaves the original at 7.
		JCoParameterList copy = (JCoParameterList) in.clone();
		assertEquals(in, copy);
		copy.getStructure("HEAD").setValue("COUNT", 8);
		assertEquals(7, head.getInt("COUNT"));
		StringWriter w = new StringWriter();
		in.write("TEXT", w);
		assertEquals("hello", w.toString());
		// The request's XML carries the import value that was set on the function.
		assertTrue(f.getRequest().toXML().contains("<TEXT>hello</TEXT>"));
	}

	@Test
	public void conversions() throws Exception {
		JCoStructure s = JCo.createStructure(all());
		// A CHAR of length 5 keeps only the first five characters.
		s.setValue("C", "abcdefgh");
		assertEquals("abcde", s.getString("C"));
		// NUM of length 5 left-pads with zeros: 123 becomes "00123".
		s.setValue("N", 123);
		assertEquals("00123", s.getString("N"));
		assertEquals(123, s.getInt("N"));
		s.setValue("I", "42");
		assertEquals(42L, s.getLong("I"));
		// 200 is accepted here, while 256 in the list below must fail.
		s.setValue("I1", 200);
		assertEquals(200, s.getInt("I1"));
		s.setValue("I8", Long.MIN_VALUE);
		assertEquals(Long.MIN_VALUE, s.getLong("I8"));
		// Each pair must be refused: a letter in NUM, six digits in NUM(5), non-numbers or 1.5 in
		// INT, 256 in INT1, month 13, hour 25, 99999 in P (it needs 7 digits with 2 decimals),
		// non-hex bytes, and null. A null value means reading the unset S as an int rather than
		// writing.
		for (Object[] bad : new Object[][] {{"N", "12a"}, {"N", "123456"}, {"I", "x1"}, {"I", 1.5}, {"I1", 256}, {"D", "20241301"},
				{"T", "256000"}, {"P", "99999"}, {"B", "XY"}, {"S", null}}) {
			try {
				if (bad[1] == null)
					s.getInt((String) bad[0]);
				else
					s.setValue((String) bad[0], bad[1]);
				// fail throws AssertionError, which this catch block does not take, so a missing
				// exception stops the test.
				fail("no ConversionException for " + bad[0] + "=" + bad[1]);
			}
			catch (ConversionException ex) {
				// expected
			}
		}
		// A leap day, parsed at midnight in the default time zone, so it reads back as an equal
		// Date.
		Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-29");
		s.setValue("D", day);
		assertEquals("20240229", s.getString("D"));
		assertEquals(day, s.getDate("D"));
		// The dashed ISO form is accepted as well as yyyyMMdd.
		s.setValue("D", "2023-12-31");
		assertEquals("20231231", s.getString("D"));
		// Only the time of day is parsed, so the Date falls on 1970-01-01, and getTime must return
		// that same instant.
		Date time = new SimpleDateFormat("HH:mm:ss").parse("13:45:07");
		s.setValue("T", time);
		assertEquals("134507", s.getString("T"));
		assertEquals(time, s.getTime("T"));
		// Three decimals go into a field with 2, and the test expects -1.24.
		s.setValue("P", "-1.235");
		assertEquals(new BigDecimal("-1.24"), s.getBigDecimal("P"));
		// 999.99 is the largest value P can hold (see all()).
		s.setValue("P", 999.99);
		assertEquals("999.99", s.getString("P"));
		s.setValue("F", 1.5);
		assertEquals(1.5, s.getDouble("F"), 0);
		// BYTE has length 3, so two given bytes are padded with a zero byte: "01AB00".
		s.setValue("B", new byte[] {1, (byte) 0xAB});
		assertEquals("01AB00", s.getString("B"));
		// XSTRING takes a hex string and keeps exactly the bytes it encodes, here 2.
		s.setValue("X", "CAFE");
		assertArrayEquals(new byte[] {(byte) 0xCA, (byte) 0xFE}, s.getByteArray("X"));
		s.setValue("DF", new BigDecimal("-123.456"));
		// compareTo ignores scale, so the test passes whatever scale DECF16 returns.
		assertEquals(0, new BigDecimal("-123.456").compareTo(s.getBigDecimal("DF")));
		// After clear, CHAR reads as "", DATE and STRING as null, and DECF16 as zero.
		s.clear();
		assertEquals("", s.getString("C"));
		assertNull(s.getDate("D"));
		assertNull(s.getString("S"));
		assertEquals(0, s.getBigDecimal("DF").signum());
	}

	@Test
	public void tableEdges() {
		JCoTable t = JCo.createTable(line());
		assertEquals(0, t.getNumRows());
		// A table with no rows has no next row.
		assertFalse(t.nextRow());
		t.firstRow();
		try {
			// Even after firstRow, an empty table has no current row to read.
			t.getString("NAME");
			fail();
		}
		catch (JCoRuntimeException ex) {
			assertEquals("JCO_ERROR_ILLEGAL_ARGUMENT", ex.getKey());
		}
		try {
			t.setRow(0);
			fail();
		}
		catch (JCoRuntimeException ex) {
			// expected
		}
		for (int i = 0; i < 3; i++) {
			t.appendRow();
			// Index 0 is NAME, the first field of line().
			t.setValue(0, "r" + i);
		}
		// After three appends the cursor sits on the last row, index 2.
		assertEquals(2, t.getRow());
		assertFalse(t.nextRow());
		t.firstRow();
		assertEquals("r0", t.getString(0));
		assertTrue(t.nextRow());
		// Deleting row 1 ("r1") keeps the cursor at index 1, which now holds "r2".
		t.deleteRow();
		assertEquals("r2", t.getString(0));
		assertEquals(2, t.getNumRows());
		// Deleting the last row moves the cursor back to index 0, "r0".
		t.deleteRow();
		assertEquals("r0", t.getString(0));
		JCoStructure s = JCo.createStructure(t, 0);
		assertEquals("r0", s.getString("NAME"));
		t.deleteRow();
		assertEquals(0, t.getNumRows());
		t.appendRow();
		// clear drops the row just appended.
		t.clear();
		assertEquals(0, t.getNumRows());
	}

	@Test
	public void copyFromOtherMetadata() {
		// COUNT is a CHAR here and NAME a STRING. EXTRA has no match in line(), and line()'s DAY
		// has no source.
		JCoRecordMetaData other = JCo.createRecordMetaData("ZOTHER");
		other.add("COUNT", JCoMetaData.TYPE_CHAR, 6, 0, 12, 0);
		other.add("NAME", JCoMetaData.TYPE_STRING, 0, 6, 0, 12);
		other.add("EXTRA", JCoMetaData.TYPE_INT, 4, 6, 4, 12);
		JCoStructure src = JCo.createStructure(other);
		src.setValue("COUNT", " 12");
		src.setValue("NAME", "a name too long");
		JCoStructure dst = JCo.createStructure(line());
		// copyFrom copies by name only: NAME and COUNT match, so it returns 2.
		assertEquals(2, dst.copyFrom(src));
		// " 12" converts to the int 12 despite the leading blank.
		assertEquals(12, dst.getInt("COUNT"));
		// The NAME CHAR(10) target cuts the 15-character string to "a name too".
		assertEquals("a name too", dst.getString("NAME"));
		// "x" cannot become an INT, so the next copyFrom throws.
		src.setValue("COUNT", "x");
		try {
			dst.copyFrom(src);
			fail();
		}
		catch (ConversionException ex) {
			// expected
		}
	}

	@Test
	public void tableToXML() {
		JCoTable t = JCo.createTable(line());
		t.appendRow();
		t.setValue("NAME", "a<b");
		t.setValue("COUNT", 1);
		t.appendRow();
		t.setValue("NAME", "c");
		t.setValue("DAY", "20240101");
		// The root element is named after the metadata and each row becomes an item. "<" is
		// escaped, and unset fields are written as 0 and 00000000.
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><ZLINE><item><NAME>a&lt;b</NAME><COUNT>1</COUNT><DAY>00000000</DAY></item>"
			+ "<item><NAME>c</NAME><COUNT>0</COUNT><DAY>20240101</DAY></item></ZLINE>", t.toXML());
		// toXML leaves the cursor on row 1, where the last append put it.
		assertEquals(1, t.getRow());
	}

	@Test
	public void requestAndResponse() {
		JCoFunction f = function();
		JCoRequest req = f.getRequest();
		// The request holds imports, changing and tables (TEXT, AMOUNT, HEAD, COUNTER, LINES) but
		// not the export RESULT.
		assertEquals(5, req.getFieldCount());
		assertTrue(req.getListMetaData().isImport("TEXT"));
		// Values set on the request land in the function's parameter lists, as the next three
		// asserts check.
		req.setValue("TEXT", "req");
		req.setValue("COUNTER", 3);
		req.getTable("LINES").appendRow();
		assertEquals("req", f.getImportParameterList().getString("TEXT"));
		assertEquals(3, f.getChangingParameterList().getInt("COUNTER"));
		assertEquals(1, f.getTableParameterList().getTable("LINES").getNumRows());
		f.getExportParameterList().setValue("RESULT", "done");
		// The response shows exports, changing and tables (RESULT, COUNTER, LINES) from the same
		// function.
		JCoResponse resp = ((DefaultRequest) req).getResponse();
		assertEquals("done", resp.getString("RESULT"));
		assertEquals(3, resp.getInt("COUNTER"));
		assertEquals(1, resp.getTable("LINES").getNumRows());
		// another function's response takes the fields it has by name
		JCoResponse other = ((DefaultRequest) function().getRequest()).getResponse();
		// Only COUNTER and LINES exist in both the request and the other response, so 2 fields are
		// copied.
		assertEquals(2, other.copyFrom(req));
		assertEquals(3, other.getInt("COUNTER"));
		assertFalse(resp.getMetaData().hasField("TEXT"));
		// copies have values of their own; an executed copy sends its own
		JCoRequest copy = (JCoRequest) req.clone();
		copy.setValue("TEXT", "copy");
		((JCoResponse) resp.clone()).setValue("RESULT", "other");
		assertEquals("req", req.getString("TEXT"));
		assertEquals("done", resp.getString("RESULT"));
		assertEquals("copy", ((DefaultRequest) copy).function.getImportParameterList().getString("TEXT"));
	}
}
