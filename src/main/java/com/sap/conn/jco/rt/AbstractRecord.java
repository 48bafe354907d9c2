/*
 * Stores one record's field values and converts them between the stored form and Java types. The
 * metadata, locked in the constructor, gives each field's type, offset and length. getValue(int)
 * and setValue(int, Object) do every conversion: the typed getters build on getValue, and all
 * typed and by-name setters funnel into setValue. Fixed fields are encoded by hand, with text and
 * digits as chars and numbers and binary data as one byte per char, big-endian. Subclasses hook
 * touched() to learn that a value was set, and clone and copyFrom give nested records and byte
 * arrays copies of their own.
 */
package com.sap.conn.jco.rt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.util.Codecs;
import com.sap.i18n.decfloat.DecFloat;
import com.sap.i18n.decfloat.DecFloatType;

import static com.sap.conn.jco.JCoMetaData.*;

// a record's values: fixed fields in data at metaData.boffset (one char per character or byte), the others in odata
public abstract class AbstractRecord implements JCoRecord, Cloneable {

	/**
	 * Also matches the empty string; the length is checked separately where it matters.
	 */
	private static final Pattern DIGITS = Pattern.compile("[0-9]*");

	AbstractMetaData metaData;
	char[] data;
	Object[] odata;
	char[][] tableDataRows;
	int numRows;

	AbstractRecord(JCoMetaData metaData) {
		// Locked before the arrays are sized from it, so the layout cannot change under them.
		metaData.lock();
		this.metaData = (AbstractMetaData) metaData;
		data = new char[this.metaData.recLength];
		odata = new Object[this.metaData.numOdata];
		initData();
	}

	// sets every field of data/odata to its initial value
	void initData() {
		AbstractMetaData md = metaData;
		// A field with an odata index gets a new empty structure or table, or null. DECF fields
		// get the runtime's zero bytes, CHAR fields blanks, NUM, DATE and TIME fields '0'
		// characters, and every other fixed field zero chars. A DATE field therefore starts as
		// "00000000", which getValue reports as null.
		for (int i = 0; i < md.numFields; i++) {
			int t = md.type[i], o = md.boffset[i];
			if (md.oindex[i] >= 0)
				odata[md.oindex[i]] = newRecord(t, md.sub[i]);
			else if (t == TYPE_DECF16 || t == TYPE_DECF34)
				putBytes(i, t == TYPE_DECF16 ? JCoRuntime.DECF16_ZERO : JCoRuntime.DECF34_ZERO);
			else
				Arrays.fill(data, o, o + md.blength[i], t == TYPE_CHAR ? ' ' : t == TYPE_NUM || t == TYPE_DATE || t == TYPE_TIME ? '0' : '\0');
		}
	}

	// a new structure or table for a field of that type with that metadata, else null
	static AbstractRecord newRecord(int type, Object md) {
		// ABAPOBJECT fields and fields without metadata get null.
		return md == null ? null : type == TYPE_STRUCTURE ? new DefaultStructure((JCoRecordMetaData) md)
			: type == TYPE_TABLE ? new DefaultTable((JCoRecordMetaData) md) : null;
	}

	void checkIndex(int index) {
		metaData.checkIndex(index);
	}

	// called after a field got a value
	void touched(int index) {
	}

	ConversionException conversion(int index, Object value, Throwable cause) {
		// Byte arrays appear as hex in the message, and a null value as "null".
		String v = value instanceof byte[] ? Codecs.Hex.encode((byte[]) value) : String.valueOf(value);
		return new ConversionException("Cannot convert " + (value == null ? "null" : value.getClass().getSimpleName() + " value " + v)
			+ " for field " + metaData.name[index] + " of type " + metaData.getTypeAsString(index), cause);
	}

	private static SimpleDateFormat format(int type) {
		// A new formatter is made on each call, so none is shared between threads. Non-lenient
		// parsing rejects out-of-range parts, such as month 13, instead of rolling them over.
		SimpleDateFormat f = new SimpleDateFormat(type == TYPE_TIME ? "HHmmss" : "yyyyMMdd");
		f.setLenient(false);
		return f;
	}

	private byte[] bytes(int index) {
		int o = metaData.boffset[index];
		byte[] b = new byte[metaData.blength[index]];
		// Each char holds one byte in its low 8 bits.
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) data[o + i];
		return b;
	}

	private void putBytes(int index, byte[] b) {
		int o = metaData.boffset[index], l = metaData.blength[index];
		// Bytes are stored unsigned, 0 to 255 per char. A shorter input is zero-filled at the end
		// and a longer one is cut, so 3 bytes written into a 4-byte field give b0 b1 b2 00.
		for (int i = 0; i < l; i++)
			data[o + i] = (char) (i < b.length ? b[i] & 0xff : 0);
	}

	private long signed(int index) {
		long v = 0;
		// Bytes are read big-endian.
		for (byte b : bytes(index))
			v = (v << 8) | (b & 0xff);
		int bits = 64 - 8 * metaData.blength[index];
		// Shifting left and then arithmetically right by the unused bits extends the sign: INT2
		// bytes FF FE give 0xFFFE, which the 48-bit shift turns into -2. INT1 stays unsigned, and
		// 8-byte fields need no shift.
		return metaData.type[index] == TYPE_INT1 || bits == 0 ? v : (v << bits) >> bits;
	}

	private void putSigned(int index, long v) {
		byte[] b = new byte[metaData.blength[index]];
		// Writes the low bytes big-endian and drops the rest, so -2 written into a 4-byte field
		// gives FF FF FF FE.
		for (int i = b.length - 1; i >= 0; i--, v >>= 8)
			b[i] = (byte) v;
		putBytes(index, b);
	}

	private String raw(int index) {
		return new String(data, metaData.boffset[index], metaData.blength[index]);
	}

	private void putRaw(int index, String s, char pad, boolean left) {
		// The whole field is filled with pad first, then at most the field length is copied from
		// the start of s, right-aligned when left is true. NUM 5 with "42" gives "00042", and CHAR
		// 5 with "ab" gives "ab   ".
		int o = metaData.boffset[index], l = metaData.blength[index], n = Math.min(s.length(), l);
		Arrays.fill(data, o, o + l, pad);
		s.getChars(0, n, data, left ? o + l - n : o);
	}

	/**
	 * The text forms used by the setters and by getString: decimals without an exponent, dates as
	 * yyyyMMdd and byte arrays as hex.
	 */
	static String str(Object v) {
		if (v instanceof String)
			return (String) v;
		if (v instanceof BigDecimal)
			return ((BigDecimal) v).toPlainString();
		if (v instanceof Date)
			return format(TYPE_DATE).format((Date) v);
		if (v instanceof byte[])
			return Codecs.Hex.encode((byte[]) v);
		if (v instanceof char[])
			return new String((char[]) v);
		return String.valueOf(v);
	}

	static BigDecimal dec(Object v) {
		if (v instanceof BigDecimal)
			return (BigDecimal) v;
		if (v instanceof BigInteger)
			return new BigDecimal((BigInteger) v);
		// Goes through the double's shortest decimal string, so 0.1 stays 0.1; a Float is widened
		// first and keeps its binary error.
		if (v instanceof Double || v instanceof Float)
			return BigDecimal.valueOf(((Number) v).doubleValue());
		if (v instanceof Number)
			return BigDecimal.valueOf(((Number) v).longValue());
		if (v instanceof String || v instanceof Character || v instanceof char[]) {
			String s = str(v).trim();
			// Blank text counts as zero; any other text must parse as a BigDecimal.
			return s.length() == 0 ? BigDecimal.ZERO : new BigDecimal(s);
		}
		// Anything else, Date and Boolean included, fails here, and the callers wrap it in a
		// ConversionException.
		throw new NumberFormatException();
	}

	private static byte[] bin(Object v) {
		if (v instanceof byte[])
			return (byte[]) v;
		// Text is taken as hex.
		if (v instanceof String)
			return Codecs.Hex.decode((String) v);
		throw new IllegalArgumentException();
	}

	private static DecFloatType decfType(int type) {
		// Any type other than DECF16 gets the 34-digit big-endian format.
		return type == TYPE_DECF16 ? DecFloatType.DECFLOAT16_BE : DecFloatType.DECFLOAT34_BE;
	}

	// ---- values: one getter and one setter do every conversion

	public Object getValue(int index) {
		checkIndex(index);
		AbstractMetaData md = metaData;
		int t = md.type[index];
		// Fields with an odata index return the stored object itself, not a copy.
		if (md.oindex[index] >= 0)
			return odata[md.oindex[index]];
		switch (t) {
		case TYPE_CHAR: {
			int o = md.boffset[index], e = o + md.blength[index];
			// Only trailing blanks are removed, so "  ab  " reads as "  ab".
			while (e > o && data[e - 1] == ' ')
				e--;
			return new String(data, o, e - o);
		}
		case TYPE_NUM:
			// NUM keeps its leading zeros, as in "00042".
			return raw(index);
		case TYPE_DATE:
		case TYPE_TIME: {
			String s = raw(index);
			// An all-zero DATE means no date and gives null, while an all-zero TIME parses as
			// midnight. Stored data that does not parse ends in a ConversionException.
			if (t == TYPE_DATE && s.equals("00000000"))
				return null;
			try {
				return format(t).parse(s);
			}
			catch (ParseException ex) {
				throw conversion(index, s, ex);
			}
		}
		case TYPE_BCD: {
			String nibbles = Codecs.Hex.encode(bytes(index)); // digits, then the sign: D or B negative
			int n = nibbles.length() - 1;
			// The digit nibbles form the unscaled value and decimals gives the scale, so 3 bytes
			// 01 23 4D with 2 decimals give -12.34.
			BigDecimal d = new BigDecimal(new BigInteger(nibbles.substring(0, n)), md.decimals[index]);
			return nibbles.charAt(n) == 'D' || nibbles.charAt(n) == 'B' ? d.negate() : d;
		}
		case TYPE_FLOAT:
			// The 8 bytes are the IEEE bit pattern of the double.
			return Double.valueOf(Double.longBitsToDouble(signed(index)));
		case TYPE_INT8:
			return Long.valueOf(signed(index));
		case TYPE_DECF16:
		case TYPE_DECF34:
			return new BigDecimal(DecFloat.toString(decfType(t), bytes(index), 0, md.blength[index]));
		case TYPE_BYTE:
			return bytes(index);
		// INT, INT2, INT1 and any other unlisted fixed type read as an Integer.
		default:
			return Integer.valueOf((int) signed(index));
		}
	}

	public void setValue(int index, Object value) {
		checkIndex(index);
		AbstractMetaData md = metaData;
		int t = md.type[index], oi = md.oindex[index];
		try {
			switch (t) {
			case TYPE_CHAR:
				// Null gives blanks, and longer text is cut to the field length without an error.
				putRaw(index, value == null ? "" : str(value), ' ', false);
				break;
			case TYPE_NUM: {
				// Numbers must be whole, so 1.5 fails, and a minus sign fails the digit check, as
				// does text that is too long. For example, 42 in NUM 5 is stored as "00042", and
				// null or blank text as all zeros.
				String s = value instanceof Number ? dec(value).toBigIntegerExact().toString() : value == null ? "" : str(value).trim();
				if (s.length() > md.blength[index] || !DIGITS.matcher(s).matches())
					throw new IllegalArgumentException();
				putRaw(index, s, '0', true);
				break;
			}
			case TYPE_DATE:
			case TYPE_TIME: {
				// Dates drop '-' and times drop ':', so "12:30:00" becomes "123000".
				String s = value instanceof Date ? format(t).format((Date) value) : value == null ? "" : str(value).trim().replace(t == TYPE_DATE ? "-" : ":", "");
				// Empty text or eight zeros stores the initial value, which is six zeros for TIME.
				// Otherwise the digits must fill the field exactly and pass non-lenient parsing.
				if (s.length() == 0 || s.equals("00000000"))
					s = t == TYPE_DATE ? "00000000" : "000000";
				else if (s.length() != md.blength[index] || !DIGITS.matcher(s).matches())
					throw new IllegalArgumentException();
				else
					format(t).parse(s);
				putRaw(index, s, '0', false);
				break;
			}
			case TYPE_BCD: {
				// The value is rounded half up to the field's decimals. The field holds 2*length-1
				// digit nibbles, and the last nibble holds the sign C or D. With length 3 and 2
				// decimals, 12.345 becomes 1235 and is written as 01 23 5C, while six digits would
				// fail.
				BigDecimal d = value == null ? BigDecimal.ZERO : dec(value).setScale(md.decimals[index], RoundingMode.HALF_UP);
				String digits = d.unscaledValue().abs().toString();
				int n = 2 * md.blength[index] - 1;
				if (digits.length() > n)
					throw new ArithmeticException("too many digits");
				char[] c = new char[n + 1];
				Arrays.fill(c, '0');
				digits.getChars(0, digits.length(), c, n - digits.length());
				c[n] = d.signum() < 0 ? 'D' : 'C';
				putBytes(index, Codecs.Hex.decode(new String(c)));
				break;
			}
			case TYPE_FLOAT:
				// Text goes straight to Double.parseDouble, so "NaN" is accepted. Other values
				// pass through dec, where a Double NaN or infinity fails.
				putSigned(index, Double.doubleToLongBits(value == null ? 0 : value instanceof String ? Double.parseDouble((String) value) : dec(value).doubleValue()));
				break;
			case TYPE_INT:
			case TYPE_INT2:
			case TYPE_INT1:
			case TYPE_INT8: {
				// Fractions fail longValueExact, and INT1 accepts only 0 to 255, so -1 or 300 ends
				// in a ConversionException.
				long v = value == null ? 0 : dec(value).longValueExact();
				long min = t == TYPE_INT ? Integer.MIN_VALUE : t == TYPE_INT2 ? Short.MIN_VALUE : t == TYPE_INT1 ? 0 : Long.MIN_VALUE;
				long max = t == TYPE_INT ? Integer.MAX_VALUE : t == TYPE_INT2 ? Short.MAX_VALUE : t == TYPE_INT1 ? 255 : Long.MAX_VALUE;
				if (v < min || v > max)
					throw new ArithmeticException("out of range");
				putSigned(index, v);
				break;
			}
			case TYPE_DECF16:
			case TYPE_DECF34: {
				byte[] b = new byte[md.blength[index]];
				DecFloat.fromString(decfType(t), value == null ? "0" : dec(value).toString(), b, 0, b.length);
				putBytes(index, b);
				break;
			}
			case TYPE_BYTE:
				// Null zero-fills the field, and shorter input is zero-padded.
				putBytes(index, value == null ? new byte[0] : bin(value));
				break;
			case TYPE_STRING:
				odata[oi] = value == null ? null : str(value);
				break;
			case TYPE_XSTRING:
				// The array is cloned, so the caller's later changes do not reach the record.
				odata[oi] = value == null ? null : bin(value).clone();
				break;
			default:
				// Structures, tables and objects are type-checked, then stored as given, not
				// copied.
				if (value != null && !(t == TYPE_STRUCTURE ? value instanceof JCoStructure : t == TYPE_TABLE ? value instanceof JCoTable : value instanceof JCoAbapObject))
					throw new IllegalArgumentException();
				odata[oi] = value;
			}
		}
		catch (ConversionException ex) {
			// It already names the field, so it is passed on unchanged instead of being wrapped
			// again.
			throw ex;
		}
		catch (RuntimeException ex) {
			throw conversion(index, value, ex);
		}
		catch (ParseException ex) {
			throw conversion(index, value, ex);
		}
		// Reached only after a successful set.
		touched(index);
	}

	public String getString(int index) {
		Object v = getValue(index);
		switch (metaData.type[index]) {
		case TYPE_DATE:
		case TYPE_TIME:
			// DATE and TIME give their stored digits, so an empty date reads as "00000000" rather
			// than null.
			return raw(index);
		case TYPE_STRUCTURE:
		case TYPE_TABLE:
		case TYPE_ABAPOBJECT:
			// Nested records are rendered as XML.
			return v == null ? null : ((JCoRecord) v).toXML();
		default:
			return v == null ? null : str(v);
		}
	}

	private BigDecimal num(int index) {
		return num(index, getValue(index));
	}

	private BigDecimal num(int index, Object v) {
		try {
			return dec(v);
		}
		catch (NumberFormatException ex) {
			// Text that is not a number, or a Date, ends here as a ConversionException, for
			// example getInt on a CHAR field holding "abc".
			throw conversion(index, v, ex);
		}
	}

	private long lng(int index, long min, long max) {
		BigDecimal d = num(index);
		try {
			long v = d.longValueExact();
			// The range is checked against the target type, not the field, so an INT1 field
			// holding 200 fails getByte; fractions fail too.
			if (v >= min && v <= max)
				return v;
		}
		catch (ArithmeticException ex) {
			// reported below
		}
		throw conversion(index, d, null);
	}

	public char getChar(int index) {
		Object v = getValue(index);
		if (!(v instanceof String))
			throw conversion(index, v, null);
		// Only String values pass, which come from CHAR, NUM or a set STRING field; empty text
		// gives a blank.
		return ((String) v).length() == 0 ? ' ' : ((String) v).charAt(0);
	}

	public byte getByte(int index) { return (byte) lng(index, Byte.MIN_VALUE, Byte.MAX_VALUE); }

	public short getShort(int index) { return (short) lng(index, Short.MIN_VALUE, Short.MAX_VALUE); }

	public int getInt(int index) { return (int) lng(index, Integer.MIN_VALUE, Integer.MAX_VALUE); }

	public long getLong(int index) { return lng(index, Long.MIN_VALUE, Long.MAX_VALUE); }

	public BigInteger getBigInteger(int index) {
		BigDecimal d = num(index);
		try {
			return d.toBigIntegerExact();
		}
		catch (ArithmeticException ex) {
			throw conversion(index, d, ex);
		}
	}

	public double getDouble(int index) {
		Object v = getValue(index);
		// Double values are returned directly, which also keeps NaN and infinities that BigDecimal
		// cannot hold.
		return v instanceof Double ? ((Double) v).doubleValue() : num(index, v).doubleValue();
	}

	public float getFloat(int index) { return (float) getDouble(index); }

	public BigDecimal getBigDecimal(int index) { return num(index); }

	public Date getDate(int index) {
		Object v = getValue(index);
		// Null passes only for DATE fields. TIME values are Dates too, which lets getTime share
		// this method.
		if (v == null && metaData.type[index] == TYPE_DATE || v instanceof Date)
			return (Date) v;
		throw conversion(index, v, null);
	}

	public Date getTime(int index) { return getDate(index); }

	public byte[] getByteArray(int index) {
		Object v = getValue(index);
		// XSTRING fields return the stored array itself, and BYTE fields a fresh copy.
		if (v == null || v instanceof byte[])
			return (byte[]) v;
		throw conversion(index, v, null);
	}

	public char[] getCharArray(int index) {
		// Built from getString, so BYTE fields come back as hex characters.
		String s = getString(index);
		return s == null ? null : s.toCharArray();
	}

	public InputStream getBinaryStream(int index) {
		byte[] b = getByteArray(index);
		return b == null ? null : new ByteArrayInputStream(b);
	}

	public Reader getCharacterStream(int index) {
		String s = getString(index);
		return s == null ? null : new StringReader(s);
	}

	private Object complex(int index, int type) {
		Object v = getValue(index);
		if (metaData.type[index] != type)
			throw conversion(index, v, null);
		touched(index); // filled in place, so a parameter counts as set
		return v;
	}

	public JCoStructure getStructure(int index) { return (JCoStructure) complex(index, TYPE_STRUCTURE); }

	public JCoTable getTable(int index) { return (JCoTable) complex(index, TYPE_TABLE); }

	public JCoAbapObject getAbapObject(int index) { return (JCoAbapObject) complex(index, TYPE_ABAPOBJECT); }

	public boolean isInitialized(int index) {
		checkIndex(index);
		// Every valid index counts as initialized.
		return true;
	}

	public String toXML(int index) {
		checkIndex(index);
		return XMLWriter.appendField(new StringBuilder(64), this, index).toString();
	}

	public String toXML() {
		return XMLWriter.createXMLDocument(this, metaData.getName());
	}

	public Writer write(int index, Writer writer) throws IOException {
		String s = getString(index);
		// A null value writes nothing.
		if (s != null)
			writer.write(s);
		return writer;
	}

	// hex dump of a fixed field, four columns per byte
	String decodeHEX(int index) {
		StringBuilder b = new StringBuilder(4 * metaData.blength[index]);
		// Each byte gives two spaces and two hex digits, so 0x4A becomes "  4A".
		for (byte x : bytes(index))
			b.append("  ").append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
		return b.toString().toUpperCase();
	}

	// ---- record

	public JCoMetaData getMetaData() { return metaData; }

	public int getFieldCount() { return metaData.numFields; }

	public String getClassNameOfValue(String name) { return metaData.getClassNameOfField(name); }

	public void clear() {
		// Nested structures and tables are replaced by new ones, so any references to the old ones
		// keep their old content.
		initData();
	}

	public int copyFrom(JCoRecord source) {
		if (source == null)
			return 0;
		JCoMetaData smd = source.getMetaData();
		int copied = 0;
		// Fields are matched by name, so their order need not agree: a target with A, B, C copying
		// from a source with B, C, D copies B and C and returns 2. Nested records are cloned
		// first, and a conversion error stops the copy with the earlier fields already set.
		for (int i = 0; i < metaData.numFields; i++) {
			if (!smd.hasField(metaData.name[i]))
				continue;
			Object v = source.getValue(metaData.name[i]);
			setValue(i, v instanceof AbstractRecord ? ((AbstractRecord) v).clone() : v);
			copied++;
		}
		return copied;
	}

	static Object[] deepCopy(Object[] o) {
		// The array is cloned, and nested records and byte arrays are copied, while other objects
		// such as strings are shared.
		Object[] c = o.clone();
		for (int i = 0; i < c.length; i++)
			if (c[i] instanceof AbstractRecord)
				c[i] = ((AbstractRecord) c[i]).clone();
			else if (c[i] instanceof byte[])
				c[i] = ((byte[]) c[i]).clone();
		return c;
	}

	public Object clone() {
		try {
			AbstractRecord c = (AbstractRecord) super.clone();
			// super.clone copies references only, so copyValues must run before the clone is used.
			c.copyValues();
			return c;
		}
		catch (CloneNotSupportedException ex) {
			throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", ex.toString(), ex);
		}
	}

	// called on a fresh clone: gives it values of its own
	void copyValues() {
		// Until here both arrays were shared with the original.
		data = data.clone();
		odata = deepCopy(odata);
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		AbstractRecord r = (AbstractRecord) obj;
		// Records are equal only with the same class and metadata, equal data chars and deeply
		// equal odata.
		return metaData.equals(r.metaData) && Arrays.equals(data, r.data) && Arrays.deepEquals(odata, r.odata);
	}

	public int hashCode() {
		// Uses only the metadata, which equal records share, so all records of one layout collide.
		return metaData.hashCode();
	}

	public String toString() {
		return toXML();
	}

	public Iterator<JCoField> iterator() { return new DefaultFieldIterator(this); }

	public JCoFieldIterator getFieldIterator() { return new DefaultFieldIterator(this); }

	// ---- the typed and the by-name forms hand on to the two above

	public void setValue(int index, String value) { setValue(index, (Object) value); }
	/**
	 * A char becomes a one-character string and so takes the text path of setValue.
	 */
	public void setValue(int index, char value) { setValue(index, (Object) String.valueOf(value)); }
	public void setValue(int index, char[] value) { setValue(index, (Object) (value == null ? null : new String(value))); }
	public void setValue(int index, char[] value, int offset, int length) { setValue(index, (Object) new String(value, offset, length)); }
	public void setValue(int index, short value) { setValue(index, (Object) Short.valueOf(value)); }
	public void setValue(int index, int value) { setValue(index, (Object) Integer.valueOf(value)); }
	public void setValue(int index, long value) { setValue(index, (Object) Long.valueOf(value)); }
	public void setValue(int index, float value) { setValue(index, (Object) Float.valueOf(value)); }
	public void setValue(int index, double value) { setValue(index, (Object) Double.valueOf(value)); }
	public void setValue(int index, byte value) { setValue(index, (Object) Byte.valueOf(value)); }
	public void setValue(int index, byte[] value) { setValue(index, (Object) value); }
	public void setValue(int index, BigDecimal value) { setValue(index, (Object) value); }
	public void setValue(int index, JCoStructure value) { setValue(index, (Object) value); }
	public void setValue(int index, JCoTable value) { setValue(index, (Object) value); }
	public void setValue(int index, JCoAbapObject value) { setValue(index, (Object) value); }

	/**
	 * The by-name forms resolve the index through metaData.indexOf and then behave like the index
	 * forms.
	 */
	public void setValue(String name, Object value) { setValue(metaData.indexOf(name), value); }
	public void setValue(String name, String value) { setValue(metaData.indexOf(name), value); }
	public void setValue(String name, char value) { setValue(metaData.indexOf(name), value); }
	public void setValue(String name, char[] value) { setValue(metaData.indexOf(name), value); }
	public void setValue(String name, char[] value, int offset, int length) { setValue(metaData.indexOf(name), value, offset, length); }
	public void setValue(String name, short value) { setValue(metaData.indexOf(name), value); }
	public void setValue(String name, int value) { setValue(metaData.indexOf(name), value); }
	public void setValue(String name, long value) { setValue(metaData.indexOf(name), value); }
	public void setValue(String name, float value) { setValue(metaData.indexOf(name), value); }
	public void setValue(String name, double value) { setValue(metaData.indexOf(name), value); }
	public void setValue(String name, byte value) { setValue(metaData.indexOf(name), value); }
	public void setValue(String name, byte[] value) { setValue(metaData.indexOf(name), value); }
	public void setValue(String name, BigDecimal value) { setValue(metaData.indexOf(name), value); }
	public void setValue(String name, JCoStructure value) { setValue(metaData.indexOf(name), value); }
	public void setValue(String name, JCoTable value) { setValue(metaData.indexOf(name), value); }
	public void setValue(String name, JCoAbapObject value) { setValue(metaData.indexOf(name), value); }

	public Object getValue(String name) { return getValue(metaData.indexOf(name)); }
	public String getString(String name) { return getString(metaData.indexOf(name)); }
	public char getChar(String name) { return getChar(metaData.indexOf(name)); }
	public byte getByte(String name) { return getByte(metaData.indexOf(name)); }
	public short getShort(String name) { return getShort(metaData.indexOf(name)); }
	public int getInt(String name) { return getInt(metaData.indexOf(name)); }
	public long getLong(String name) { return getLong(metaData.indexOf(name)); }
	public float getFloat(String name) { return getFloat(metaData.indexOf(name)); }
	public double getDouble(String name) { return getDouble(metaData.indexOf(name)); }
	public BigInteger getBigInteger(String name) { return getBigInteger(metaData.indexOf(name)); }
	public BigDecimal getBigDecimal(String name) { return getBigDecimal(metaData.indexOf(name)); }
	public Date getDate(String name) { return getDate(metaData.indexOf(name)); }
	public Date getTime(String name) { return getTime(metaData.indexOf(name)); }
	public byte[] getByteArray(String name) { return getByteArray(metaData.indexOf(name)); }
	public char[] getCharArray(String name) { return getCharArray(metaData.indexOf(name)); }
	public InputStream getBinaryStream(String name) { return getBinaryStream(metaData.indexOf(name)); }
	public Reader getCharacterStream(String name) { return getCharacterStream(metaData.indexOf(name)); }
	public JCoStructure getStructure(String name) { return getStructure(metaData.indexOf(name)); }
	public JCoTable getTable(String name) { return getTable(metaData.indexOf(name)); }
	public JCoAbapObject getAbapObject(String name) { return getAbapObject(metaData.indexOf(name)); }
	public String toXML(String name) { return toXML(metaData.indexOf(name)); }
	public boolean isInitialized(String name) { return isInitialized(metaData.indexOf(name)); }
	public Writer write(String name, Writer writer) throws IOException { return write(metaData.indexOf(name), writer); }
}
