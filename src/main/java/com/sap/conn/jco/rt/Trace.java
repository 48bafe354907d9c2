/*
 * Provides static tracing for the runtime and formats diagnostic dumps for it. Trace writers and
 * listeners sit in growable arrays, each with its own count and its own lock. Every message passes
 * a cached bit mask, internalLogLevel, which is the union of the JCo level and the levels of all
 * writers. Writers receive the internal bit level and listeners the external level 0 to 10. Levels
 * come from cumulative bit sets, and the system property sets a floor on them. Helper methods
 * build hex and character dumps, metadata tables, record contents, function parameter dumps and
 * masked connection properties.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.util.JCoTraceWriter;
import com.sap.conn.rfc.engine.Trc;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * This is the root of the JCo runtime tracing.
 */
public abstract class Trace
{

	// Constants identifying categories for the tracelevel
	// The category NONE is useful to suppress any output.

	/** Category for no trace */
	public static final int NONE = 0;

	/** Category for error traces */
	public static final int ERROR = 1;

	/** Category for warning traces */
	public static final int WARNING = 2;

	/** Category for informational traces */
	public static final int INFO = 4;

	/** Category for path traces */
	public static final int PATH = 8;

	/** Category for path traces */
	public static final int PATH2 = 16;

	/** Category for informational traces */
	public static final int INFO2 = 32;

	/** Category for path traces */
	public static final int PATH3 = 64;

	/** Category for informational traces */
	public static final int INFO3 = 128;

	/**
	 * These bits lie above INFO3. toInternalTraceLevel adds them only for external levels 9 and
	 * 10, and toExternalTraceLevel maps them back to 9 and 10. levelToString does not name them.
	 */
	static final int DUMMY1 = 256;
	static final int DUMMY2 = 512;

	/** Trace level to enforce writing to the trace file. */
	public static final int ENFORCE = 0;

	/**
	 * Indexed by a nibble value from 0 to 15 to get its uppercase hex digit. Both dumpContent
	 * variants use it.
	 */
	private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * These placeholders replace empty, null and masked values in the property and record dumps.
	 */
	private static final String STR_EMPTY = "<empty>";
	private static final String STR_NULL = "<null>";
	private static final String STR_SECRET = "<secret>";

	// Static members

	protected static  JCoTraceWriter[] writerList = new JCoTraceWriter[0];

	/**
	 * Only the first listenerCount slots are valid. The array can be longer than the count because
	 * growth adds three slots at a time and removal only lowers the count.
	 */
	protected static  JCoTraceListener[] listenerList = new JCoTraceListener[0];

	// the lists are replaced when they grow: their locks stay
	private static final Object writerLock = new Object();
	/**
	 * Each lock guards both its array and its count. fireTrace takes the writer lock and the
	 * listener lock one after the other and never holds both at once.
	 */
	private static final Object listenerLock = new Object();

	/**
	 * Set once in the static block. setJCoTrace never sets a level below this value.
	 */
	protected static final int systemTraceLevel;

	/**
	 * Holds the report text from setJCoTrace until a level is active. writeInfo emits it as an
	 * ERROR entry and then clears it.
	 */
	static String firstTraceEntry = null;

	// Private member variables

	private static int writerCount = 0;
	/**
	 * These counts are the number of valid entries. The getters read them without a lock.
	 */
	private static int listenerCount = 0;

	// Protected member variables

	protected static int jcoLogLevel= 0;

	/**
	 * isOn tests against this mask. Only setLogLevel and isOn(level, true) recompute it, so adding
	 * or removing a writer does not change it until one of those runs.
	 */
	protected static int internalLogLevel = 0;

	// minimum trace level from the system property, 0 if missing or not a number
	static {
		int level;
		try {
			level = Integer.parseInt(System.getProperty("jco.trace_level", "0"));
		}
		catch (Exception e) {
			level = 0;
		}
		systemTraceLevel = level;
	}
	
	/**
	 * Ignores null and any writer already registered, compared by identity. When the array is full
	 * it grows by exactly one slot, so each add past capacity copies the whole array, for example
	 * from length 2 to 3.
	 */
	protected static void addTraceWriter(JCoTraceWriter writer) {
		if (writer == null)
			return;
		synchronized (writerLock) {
			// indexOf locks writerLock again. Java monitors are reentrant, so this nesting cannot
			// deadlock.
			if (indexOf(writer) > -1)
				return;
			if (writerCount == writerList.length) {
				JCoTraceWriter[] newList = new JCoTraceWriter[writerList.length+1];
				System.arraycopy(writerList,
						0, newList, 0, writerList.length);
				writerList = newList;
			}
			writerList[writerCount++] = writer;
		}
	}

	/**
	 * Appends new trace listener to the existing trace listeners.
	 * @param listener The trace listener
	 */
	public static void addTracelistener(JCoTraceListener listener)
	{
		if (listener == null)
			return;
		synchronized (listenerLock) {
			if (indexOf(listener) > -1)
				return;
			if (listenerCount == listenerList.length) {
				// The listener array grows three slots at a time, so its length goes 0, 3, 6 as
				// listeners are added.
				JCoTraceListener[] newList = new JCoTraceListener[listenerList.length+3];
				System.arraycopy(listenerList,
								0, newList, 0, listenerList.length);
				listenerList = newList;
			}
			listenerList[listenerCount++] = listener;
		}
	}

	/**
	 * Moves every later entry down one place, which keeps registration order and leaves no gap.
	 * For example, with count 3, removing index 0 copies indices 1 and 2 to 0 and 1, and the count
	 * becomes 2.
	 */
	protected static void removeTraceWriter(JCoTraceWriter writer) {
		if (writer == null)
			return;
		synchronized (writerLock) {
			int idx = indexOf(writer);
			if (idx == -1)
				return;
			// When the writer is the last valid entry, nothing needs to move and lowering the
			// count is enough.
			if (idx < writerCount-1)
				System.arraycopy(writerList, idx+1,
						writerList, idx, writerCount-idx-1);
			writerCount--;
		}
	}
	/**
	 * Removes a trace listener from the registered trace listener.
	 * @param listener The trace listener
	 */
	public static void removeTraceListener(JCoTraceListener listener)
	{
		// Removes a listener the same way as removeTraceWriter: a null or unknown listener is
		// ignored, later entries move down and the count drops by one.
		if (listener == null)
			return;
		synchronized (listenerLock) {
			int idx = indexOf(listener);
			if (idx == -1)
				return;
			if (idx < listenerCount-1)
				System.arraycopy(listenerList, idx+1,
								listenerList, idx, listenerCount-idx-1);
			listenerCount--;
		}
	}

	/**
	 * Linear search by reference, not equals(). Two distinct listeners that are equal therefore
	 * both register, and each is removed separately.
	 */
	private static int indexOf(JCoTraceListener listener)
	{
		synchronized (listenerLock) {
			for (int i = 0; i < listenerCount; i++) {
				if (listener == listenerList[i])
					return i;
			}
		}
		return -1;
	}

	private static int indexOf(JCoTraceWriter writer)
	{
		synchronized (writerLock) {
			for (int i = 0; i < writerCount; i++)
				if (writer == writerList[i])
					return i;
		}
		return -1;
	}

	/**
	 * Returns the active number of trace writer.
	 */
	public static int getTraceWriterCount()
	{
		// Returns the number of valid entries, not the array length, which can be larger.
		return writerCount;
	}

	/**
	 * Returns the active number of trace listener.
	 * @return The number of listeners
	 */
	public static int getTraceListenerCount()
	{
		// Read without taking listenerLock.
		return listenerCount;
	}

	/**
	 * Converts the extended internal trace level to
	 * the external trace level (1-10)
	 * @param internalLevel the internal trace level
	 */
	protected static int toExternalTraceLevel(int internalLevel) {
		// Tests the highest bit first, so the result is the highest category set and lower bits do
		// not matter. For example, ERROR|PATH (9) gives 4.
		if (internalLevel == 0)
			return 0;
		if ((internalLevel & DUMMY2) != 0)
			return 10;
		if ((internalLevel & DUMMY1) != 0)
			return 9;
		if ((internalLevel & INFO3) != 0)
			return 8;
		if ((internalLevel & PATH3) != 0)
			return 7;
		if ((internalLevel & INFO2) != 0)
			return 6;
		if ((internalLevel & PATH2) != 0)
			return 5;
		if ((internalLevel & PATH) != 0)
			return 4;
		if ((internalLevel & INFO) != 0)
			return 3;
		if ((internalLevel & WARNING) != 0)
			return 2;
		if ((internalLevel & ERROR) != 0)
			return 1;
		return 0;
	}

	/**
	 * Converts the external trace level (1-10) to
	 * the internal trace level
	 * @param externalLevel the external trace level
	 */
	protected static int toInternalTraceLevel(int externalLevel) {
		// Builds cumulative masks in which each external level includes every bit of the lower
		// levels. Values above 10 are clamped to 10, while 0 and negative values match no case and
		// give NONE. For example, 4 gives 1|2|4|8 = 15, and toExternalTraceLevel(15) returns 4
		// again.
		int logLevel = NONE;
		if (externalLevel > 10)
			externalLevel = 10;
		switch (externalLevel) {
			case 1:
				logLevel |= ERROR;
				break;
			case 2:
				logLevel |= (ERROR|WARNING);
				break;
			case 3:
				logLevel |= (ERROR|WARNING|INFO);
				break;
			case 4:
				logLevel |= (ERROR|WARNING|INFO|PATH);
				break;
			case 5:
				logLevel |= (ERROR|WARNING|INFO|PATH|PATH2);
				break;
			case 6:
				logLevel |= (ERROR|WARNING|INFO|PATH|INFO2|PATH2);
				break;
			case 7:
				logLevel |= (ERROR|WARNING|INFO|PATH|INFO2|PATH2|PATH3);
				break;
			case 8:
				logLevel |= (ERROR|WARNING|INFO|PATH|INFO2|PATH2|INFO3|PATH3);
				break;
			case 9:
				logLevel |= (ERROR|WARNING|INFO|PATH|INFO2|PATH2|INFO3|PATH3|DUMMY1);
				break;
			case 10:
				logLevel |= (ERROR|WARNING|INFO|PATH|INFO2|PATH2|INFO3|PATH3|DUMMY1|DUMMY2);
				break;
		}
		return logLevel;
	}

	/**
	 * Default constructor.
	 * Just to allow object instances in subclasses.
	 */
	protected Trace() {
	}

	/**
	 * Writes a trace message.
	 * @param traceLevel    Specifies the severity of the trace message.
	 * @param msg           The trace message.
	 */
	public abstract void trace(int traceLevel, String msg);

	/**
	 * Creates a formatted representation of the specified destination properties object.
	 * Secret values are masked or shortened.
	 * @param p The destination properties object
	 * @return Content formatted for printing
	 */
	static StringBuilder bufferForConnectionProperties(Properties p) {
		// Produces text such as "{ a=1, b=<secret> }" and "{ }" for empty properties. Password
		// keys show only whether a value is set. Certificate and ticket keys longer than 24
		// characters keep the first 16 and last 4 characters around an ellipsis, so a 30-character
		// value shows characters 0 to 15 and 26 to 29. extid_data longer than 14 keeps the first 6
		// and last 4 characters.
		if (p == null)
			return new StringBuilder(STR_NULL);
		StringBuilder buf = new StringBuilder(128);
		buf.append("{ ");
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			String value = p.get(key).toString();
			buf.append(key.toString()).append('=');
			// The literal is on the left of equals, so a key that is not a String simply matches
			// nothing and is printed in full.
			if ("jco.client.passwd".equals(key)
				|| "jco.destination.repository.passwd".equals(key)
				|| "passwd".equals(key)
				|| "PASSWD".equals(key)) {
				if (value.length() > 0)
					buf.append(STR_SECRET);
				else
					buf.append(STR_EMPTY);
			}
			else if ("jco.client.mysapsso2".equals(key)
				|| "jco.client.x509cert".equals(key)) {
				int len = value.length();
				if (len > 24)
					buf.append(value.substring(0, 16)).append('\u2026').append(value.substring(len - 4));		// HORIZONTAL ELLIPSIS
				else if (len > 0)
					buf.append(STR_SECRET);
				else
					buf.append(STR_EMPTY);
			}
			else if ("jco.client.extid_data".equals(key)) {
				int len = value.length();
				if (len > 14)
					buf.append(value.substring(0, 6)).append('\u2026').append(value.substring(len - 4));		// HORIZONTAL ELLIPSIS
				else if (len > 0)
					buf.append(STR_SECRET);
				else
					buf.append(STR_EMPTY);
			}
			else {
				if (value.length() > 0)
					buf.append(value);
				else
					buf.append(STR_EMPTY);
			}
			buf.append(", ");
		}
		// A length above 2 means at least one entry was written. The trailing ", " is then
		// replaced by a single space before the closing brace.
		if (buf.length() > 2)
		{
			buf.setLength(buf.length()-2);
			buf.append(' ');
		}
		buf.append('}');
		return buf;
	}

	/**
	 * Gives a trace formatted representation for a character array.
	 * The whole array is printed with a hex dump.
	 * @param ca The character array to dump
	 * @return A String representation for the given character array
	 * @see #dumpContent(char[], boolean, int)
	 * @see #dumpContent(byte[], int)
	 * @see #dumpContent(byte[])
	 */
	protected static String dumpContent(char[] ca) {
		// Dumps every character, including the hex columns.
		return dumpContent(ca, true, ca.length);
	}

	/**
	 * Gives a trace formatted representation for a character array.
	 * The array is interpreted as Java UNICODE character array, the definition of a readable character
	 * depends on the Java implementation. Non-readable characters are replaced by '\u002e' (.).
	 * A non-readable character is defined by the standard Java character interpretation {@link Character#isISOControl(char)},
	 * or is not defined ({@link Character#isDefined(char)}), or is a surrogate.
	 *
	 * @param ca            The character array to dump
	 * @param withHex       if <code>true</code> a hex dump is generated
	 * @param lengthToDump  Number of characters to print. If this parameter is less than 0 or greater than the
	 * length of the given array, that length is used.
	 * @return A String representation for the given character array
	 * @see #dumpContent(char[])
	 * @see #dumpContent(byte[], int)
	 * @see #dumpContent(byte[])
	 */
	protected static String dumpContent(char[] ca, boolean withHex, int lengthToDump) {
		// A null array is treated as empty, which yields an empty string.
		if (ca == null)
			ca = new char[0];
		if (lengthToDump < 0 || lengthToDump > ca.length)
			lengthToDump = ca.length;
		// The capacity assumes one row per 20 characters. 33 covers the borders, the 8 offset
		// digits, the 20 characters and the line end. 85 more covers 80 hex digits, 4 group spaces
		// and a border.
		StringBuilder buf = new StringBuilder(((lengthToDump+20-1)/20)
								* (33+(withHex ? 85 : 0)));
		int[] offsets = new int[8];
		char[] hexs = new char[5*16];
		char curChar, curHex;
		for (int i = 0; i < lengthToDump; i+=20) {
			// print offset
			buf.append('|');
			for (int k = 0; k < 8; k++) {
				// Splits the row's start offset into 8 decimal digits, least significant first,
				// and then prints them in reverse. For example, i = 40 prints "00000040". Offsets
				// of 100,000,000 or more lose their high digits.
				offsets[k] = (i/(int) Math.pow(10, k))%10;
			}
			for (int k = 8-1; k >= 0; k--)
				buf.append(offsets[k]);
			buf.append('|');
			if (withHex) {
				// Each character becomes four hex digits, high nibble first, so 'A' (0x0041)
				// prints "0041". The bound is the array length, not lengthToDump, so the last row
				// of a shortened dump still shows the rest of its 20-character block. Positions
				// past the array end are padded with spaces.
				for (int k = 0; k < 20; k++) {
					if (i+k < ca.length) {
						curHex = HEX[(ca[i+k] >> 12) & 0xF];
						hexs[k*4+0] = curHex;
						curHex = HEX[(ca[i+k] >> 8) & 0xF];
						hexs[k*4+1] = curHex;
						curHex = HEX[(ca[i+k] >> 4) & 0xF];
						hexs[k*4+2] = curHex;
						curHex = HEX[(ca[i+k]) & 0xF];
						hexs[k*4+3] = curHex;
					}
					else {
						hexs[k*4+3] = ' ';
						hexs[k*4+2] = ' ';
						hexs[k*4+1] = ' ';
						hexs[k*4+0] = ' ';
					}
				}
				for (int k = 0; k < hexs.length; k++)
				{
					// Inserts a space before hex digits 16, 32, 48 and 64, which groups the row
					// into blocks of four characters.
					if (k != 0 && 0 == k%16) {
						buf.append(' ');
					}
					buf.append(hexs[k]);
				}
				buf.append('|');
			}
			for (int k = 0; k < 20; k++) {
				if (i+k < ca.length)
					curChar = ca[i+k];
				else
					curChar = ' ';
				// check whether curChar can be displayed
				if (Character.isISOControl(curChar) || !Character.isDefined(curChar)) {
					curChar = '\u002e';		// FULL STOP (\x2e) replaces non-readable characters
				}
				else if (curChar >= '\uD800' && curChar < '\uE000') {
					curChar = '\u002e';		// FULL STOP (\x2e) replaces non-readable characters
				}
				buf.append(curChar);
			}
			buf.append('|').append(JCoRuntime.CRLF);
		}
		return buf.toString();
	}

	/**
	 * Gives a trace formatted representation for a byte array.
	 * The whole array is printed.
	 * @param ba The byte array to dump
	 * @return A String representation for the given byte array
	 * @see #dumpContent(char[])
	 * @see #dumpContent(char[], boolean, int)
	 * @see #dumpContent(byte[], int)
	 */
	protected static String dumpContent(byte[] ba) {
		return dumpContent(ba, ba.length);
	}

	/**
	 * Gives a trace formatted representation for a byte array.
	 * @param ba The byte array to dump
	 * @param lengthToDump Number of byte to print. If this parameter
	 * is less than 0 or greater than the length of the given array,
	 * that length is used.
	 * @return A String representation for the given byte array
	 * @see #dumpContent(char[])
	 * @see #dumpContent(char[], boolean, int)
	 * @see #dumpContent(byte[])
	 */
	protected static String dumpContent(byte[] ba, int lengthToDump) {
		// Bytes are shown only as hex, 40 per row, with no character column. A null array gives an
		// empty string.
		if (ba == null)
			ba = new byte[0];
		if (lengthToDump < 0 || lengthToDump > ba.length)
			lengthToDump = ba.length;
		// 97 per row covers 1 + 8 + 1 offset characters, 80 hex digits, 4 group spaces, a border
		// and the line end.
		StringBuilder buf = new StringBuilder(((lengthToDump+40-1)/40)
								* 97);
		int[] offsets = new int[8];
		char[] hexs = new char[2*40];		// two hex digits per byte
		char curHex;
		for (int i = 0; i < lengthToDump; i+=40) {
			// print offset
			buf.append('|');
			for (int k = 0; k < 8; k++) {
				offsets[k] = (i/(int) Math.pow(10, k))%10;
			}
			for (int k = 8-1; k >= 0; k--)
				buf.append(offsets[k]);
			buf.append('|');
			for (int k = 0; k < 40; k++) {
				if (i+k < ba.length) {
					// The mask removes the sign extension of negative bytes. For example, (byte)
					// 0xAB is -85, -85 >> 4 is -6, and -6 & 0xF is 0xA.
					curHex = HEX[(ba[i+k] >> 4) & 0xF];
					hexs[k*2+0] = curHex;
					curHex = HEX[(ba[i+k]) & 0xF];
					hexs[k*2+1] = curHex;
				}
				else {
					hexs[k*2+1] = ' ';
					hexs[k*2+0] = ' ';
				}
			}
			for (int k = 0; k < hexs.length; k++)
			{
				// A space every 16 hex digits groups the row into blocks of 8 bytes.
				if (k != 0 && 0 == k%16) {
					buf.append(' ');
				}
				buf.append(hexs[k]);
			}
			buf.append('|').append(JCoRuntime.CRLF);
		}
		return buf.toString();
	}

	/**
	 * Works through a queue. It removes the front item, prints a header line and one line per
	 * field, then appends the nested structure or table metadata that is not in dumpedMds or
	 * already queued. An AbstractMetaData item is printed from itself. An AbstractRecord item is
	 * printed from its metaData and also supplies the parameter state letters and fallback
	 * metadata. Any other item produces a warning line.
	 */
	private static StringBuilder dumpMetadata(List mdsToDump, List dumpedMds) {
		StringBuilder buf = new StringBuilder(1000);
		AbstractRecord r = null;
		AbstractMetaData md = null;
		String text = null;
		Object o = null;
		int itype = 0;
		while (!mdsToDump.isEmpty()) {
			o = mdsToDump.remove(0);
			if (o instanceof AbstractMetaData) {
				md = (AbstractMetaData) o;
				r = null;
			}
			else if (o instanceof AbstractRecord) {
				r = (AbstractRecord) o;
				md = r.metaData;
			}
			else {
				buf.append("warning unexpected class ")
					.append(o.getClass().getName())
					.append(JCoRuntime.CRLF);
				continue;
			}
			buf.append(text = md.getName());
			// The comment starts at column 112, or directly after a name that is already that
			// long.
			if (md.comment != null && md.comment.length() > 0) {
				for (int c = text.length(); c < 112; c++)
					buf.append(' ');
				buf.append(md.comment);
			}
			buf.append(JCoRuntime.CRLF);
			// Each field line has three left-aligned columns: name padded to 31, record type name
			// or "-" padded to 31, and type padded to 11. They are followed by right-aligned
			// numbers of width 5 and then 6 for the remaining offsets and lengths. The
			// record-metadata offsets print "-" for other metadata types.
			for (int index = 0; index < md.getFieldCount(); index++) {
				buf.append("  ");
				buf.append(text = md.name[index]);
				for (int c = text.length(); c < 31; c++)
					buf.append(' ');
				if ((o = md.getRecordTypeName(index)) != null)
					text = (String) o;
				else
					text = "-";
				buf.append(text);
				for (int c = text.length(); c < 31; c++)
					buf.append(' ');
				buf.append(text = md.getTypeAsString(index));
				for (int c = text.length(); c < 11; c++)
					buf.append(' ');
				for (int c = (text=String.valueOf(md.boffset[index])).length(); c < 5; c++)
					buf.append(' ');
				buf.append(text);
				for (int c = (text=String.valueOf(md.blength[index])).length(); c < 6; c++)
					buf.append(' ');
				buf.append(text);
				if (md instanceof JCoRecordMetaData)
					text = String.valueOf(((JCoRecordMetaData) md).getByteOffset(index));
				else
					text = "-";
				for (int c = text.length(); c < 6; c++)
					buf.append(' ');
				buf.append(text);
				for (int c = (text=String.valueOf(md.getByteLength(index))).length(); c < 6; c++)
					buf.append(' ');
				buf.append(text);
				if (md instanceof JCoRecordMetaData)
					text = String.valueOf(((JCoRecordMetaData) md).getUnicodeByteOffset(index));
				else
					text = "-";
				for (int c = text.length(); c < 6; c++)
					buf.append(' ');
				buf.append(text);
				for (int c = (text=String.valueOf(md.getUnicodeByteLength(index))).length(); c < 6; c++)
					buf.append(' ');
				buf.append(text);
				// Only parameter lists get the letters I, C, E and O from the metadata. Records
				// that are DefaultParameterList also add A when active, u when the UNSET flag is
				// set, and s when flag bit 8 is set.
				if (md instanceof JCoListMetaData) {
					buf.append("  ");
					if (((JCoListMetaData) md).isImport(index))
					{
						buf.append('I');
					}
					if (((JCoListMetaData) md).isChanging(index))
					{
						buf.append('C');
					}
					if (((JCoListMetaData) md).isExport(index))
					{
						buf.append('E');
					}
					if (((JCoListMetaData) md).isOptional(index))
					{
						buf.append('O');
					}
					if (r != null && r instanceof DefaultParameterList) {
						if (((DefaultParameterList) r).isActive(index)) {
							buf.append('A');
						}
						if ((((DefaultParameterList) r).flags[index]&DefaultParameterList.UNSET) != 0)
							buf.append('u');
						if ((((DefaultParameterList) r).flags[index]&8) != 0)
							buf.append('s');
					}
				}
				buf.append(JCoRuntime.CRLF);
				itype = md.type[index];
				// Queues nested metadata for structure and table fields. When the field has no
				// metadata of its own, it takes the metadata of the record value currently stored
				// in it.
				if (itype == JCoMetaData.TYPE_STRUCTURE || itype == JCoMetaData.TYPE_TABLE) {
					JCoMetaData jmd = md.getRecordMetaData(index);
					if (jmd != null) {
						if (!dumpedMds.contains(jmd) && !mdsToDump.contains(jmd))
							mdsToDump.add(jmd);
					}
					else if (r != null && r.getValue(index) != null)
					{
						jmd = ((JCoRecord) r.getValue(index)).getMetaData();
						if (jmd != null &&
							!dumpedMds.contains(jmd) && !mdsToDump.contains(jmd))
							mdsToDump.add(jmd);
					}
				}
			}
		}
		return buf;
	}

	/**
	 * A null structure yields an empty builder. Any Throwable raised while dumping becomes text
	 * such as "[java.lang.X within the trace]" in the output.
	 */
	protected static StringBuilder dumpMetadata(Object structure, List dumpedMds) {
		if (structure == null)
			return new StringBuilder();
		// failures while dumping are reported in the output instead of being thrown
		try {
			List mdsToDump = new ArrayList();
			if (dumpedMds == null)
				dumpedMds = new ArrayList();
			mdsToDump.add(structure);
			return dumpMetadata(mdsToDump, dumpedMds);
		}
		catch (Throwable e) {
			return new StringBuilder(64).append("[").append(e.toString()).append(" within the trace]");
		}
	}

	/**
	 * For a function, the import, export, changing and table lists are dumped in that order into
	 * one buffer, null lists are skipped, and all share one dumpedMds list. Any other object is
	 * dumped alone.
	 */
	protected static String dumpMetadata(Object data) {
		if (data instanceof JCoFunction) {
			JCoFunction f = (JCoFunction) data;
			List dumped = new ArrayList();
			StringBuilder buffer = new StringBuilder(4000);
			if (f.getImportParameterList() != null)
				buffer.append(dumpMetadata(f.getImportParameterList(), dumped));
			if (f.getExportParameterList() != null)
				buffer.append(dumpMetadata(f.getExportParameterList(), dumped));
			if (f.getChangingParameterList() != null)
				buffer.append(dumpMetadata(f.getChangingParameterList(), dumped));
			if (f.getTableParameterList() != null)
				buffer.append(dumpMetadata(f.getTableParameterList(), dumped));
			return buffer.toString();
		}
		else
			return dumpMetadata(data, null).toString();
	}

	/**
	 * Null gives "<null>", and a non-null object that is not an AbstractRecord gives an empty
	 * string. PATH3 adds hex columns to character dumps. Without INFO3, each dump is capped at
	 * 1000 characters or bytes and each flat table at 5 rows.
	 */
	protected static String dumpRecord(Object data) {
		if (data == null)
			return STR_NULL;
		StringBuilder buf = new StringBuilder(2000);
		AbstractRecord rec = null;
		AbstractRecord r = null;
		int itype = 0, rType = 0;
		int index = 0, rIdx = 0, row = 0;
		char[] ca = null;
		byte[] ba = null;
		Object o = null;
		boolean dumpHex = false, fullDumps = false, isFlat;
		int maxTable = 5;
		int rowsToDump = 0;
		if (data instanceof AbstractRecord) {
			rec = (AbstractRecord) data;
			dumpHex = isOn(PATH3);
			fullDumps = isOn(INFO3);
		}
		else
			rec = null;
		if (rec != null) {
			// The raw data array is printed first, but only when numOdata differs from numFields.
			if (rec.metaData.numOdata != rec.metaData.numFields)
				buf.append("content:").append(JCoRuntime.CRLF)
					.append(dumpContent(rec.data, dumpHex, fullDumps ? rec.data.length : Math.min(1000, rec.data.length)));
			for (index = 0; index < rec.metaData.numFields; index++) {
				itype = rec.metaData.type[index];
				// Only string, xstring, structure and table fields are printed one by one, taken
				// from odata through oindex. Other fields appear only in the raw content dump.
				if (itype == JCoMetaData.TYPE_STRING || itype == JCoMetaData.TYPE_XSTRING
					|| itype == JCoMetaData.TYPE_STRUCTURE || itype == JCoMetaData.TYPE_TABLE) {
					o = rec.odata[rec.metaData.oindex[index]];
					buf.append(rec.metaData.name[index])
						.append(':')
						.append(' ');
					if (o == null)
						buf.append(STR_NULL);
					else if (itype == JCoMetaData.TYPE_STRING) {
						ca = ((String) o).toCharArray();
						buf.append(JCoRuntime.CRLF)
							.append(dumpContent(ca, dumpHex, fullDumps ? ca.length : Math.min(1000, ca.length)));
					}
					else if (itype == JCoMetaData.TYPE_XSTRING) {
						ba = (byte[]) o;
						buf.append(JCoRuntime.CRLF)
							.append(dumpContent(ba, fullDumps ? ba.length : Math.min(1000, ba.length)));
					}
					else {
						r = (AbstractRecord) o;
						// A nested record counts as flat when none of its fields is one of those
						// four types. A flat structure is dumped from its data array. A flat table
						// is dumped row by row from tableDataRows. Anything else is dumped as the
						// characters of its XML text.
						isFlat = true;
						for (rIdx = 0; rIdx < r.getFieldCount(); rIdx++) {
							rType = r.metaData.getType(rIdx);
							if (rType == JCoMetaData.TYPE_STRING || rType == JCoMetaData.TYPE_XSTRING
								|| rType == JCoMetaData.TYPE_STRUCTURE	|| rType == JCoMetaData.TYPE_TABLE) {
								isFlat = false;
								break;
							}
						}
						if (isFlat) {
							if (itype == JCoMetaData.TYPE_STRUCTURE)
								buf.append(JCoRuntime.CRLF)
									.append(dumpContent(r.data, dumpHex, fullDumps ? r.data.length : Math.min(1000, r.data.length)));
							else {
								buf.append(r.numRows).append(" row(s)").append(JCoRuntime.CRLF);
								// For example, a 12-row table without INFO3 prints "12 row(s)"
								// followed by rows 0 to 4.
								rowsToDump = fullDumps ? r.numRows : Math.min(maxTable, r.numRows);
								for (row = 0; row < rowsToDump; row++) {
									buf.append("row ").append(row).append(JCoRuntime.CRLF);
									buf.append(dumpContent(r.tableDataRows[row], dumpHex,
											fullDumps ? r.tableDataRows[row].length :
											Math.min(1000, r.tableDataRows[row].length)));
								}
							}
						}
						else {
							ca = r.toXML().toCharArray();
							buf.append(JCoRuntime.CRLF)
								.append(dumpContent(ca, dumpHex, fullDumps ? ca.length : Math.min(1000, ca.length)));
						}
					}
					buf.append(JCoRuntime.CRLF);
				}
			}
		}
		return buf.toString();
	}

	/**
	 * Takes supportsASXML from the function template, or from an AbapFunction when there is no
	 * template, and otherwise leaves it false. The single table list is passed as both the input
	 * and the output tables.
	 */
	public static StringBuilder dumpFunction(StringBuilder buf, boolean withMetadata, boolean withInput, boolean withOutput, JCoFunction function) {
		String functionName = function.getName();
		JCoParameterList input = function.getImportParameterList();
		JCoParameterList changing = function.getChangingParameterList();
		JCoParameterList output = function.getExportParameterList();
		JCoParameterList tables = function.getTableParameterList();
		boolean supportsASXML = false;
		JCoFunctionTemplate template = function.getFunctionTemplate();
		if (template != null)
			supportsASXML = template.supportsASXML();
		else if (function instanceof AbapFunction)
			supportsASXML = ((AbapFunction) function).supportsASXML();
		return dumpFunction(buf, withMetadata, withInput, withOutput, functionName, input, changing, output, tables, tables, supportsASXML);
	}

	/**
	 * Writes a header line, then the metadata if requested, then Input and Output by their flags.
	 * Changing is always written, and Input Tables and Output Tables follow their flags. When
	 * outputTables is null, inputTables is printed in its place.
	 */
	public static StringBuilder dumpFunction(StringBuilder buf, boolean withMetadata, boolean withInput, boolean withOutput,
			                               String functionName, JCoParameterList input, JCoParameterList changing, JCoParameterList output, JCoParameterList inputTables, JCoParameterList outputTables, boolean supportsASXML) {
		String labelInput = "Input:";
		String labelOutput = "Output:";
		String labelChanging = "Changing:";
		String labelInputTables = "Input Tables:";
		String labelOutputTables = "Output Tables:";
		buf.append(JCoRuntime.CRLF).append("Function ").append(functionName).append(" (basXML ").append(supportsASXML ? "" : "not ").append("supported)").append(JCoRuntime.CRLF);
		if (withMetadata) {
			List dumped = new ArrayList();
			buf.append(dumpMetadata(input, dumped));
			buf.append(dumpMetadata(changing, dumped));
			buf.append(dumpMetadata(output, dumped));
			buf.append(dumpMetadata(inputTables, dumped));
			// The metadata of outputTables is skipped when it is the same list as inputTables, so
			// a function's single table list is not dumped twice.
			if (outputTables != inputTables)
				buf.append(dumpMetadata(outputTables, dumped));
			buf.append(JCoRuntime.CRLF);
		}
		if (withInput) {
			buf.append(labelInput);
			if (input != null)
				buf.append(JCoRuntime.CRLF).append(dumpRecord(input));
			else
				buf.append(' ').append(STR_NULL);
			buf.append(JCoRuntime.CRLF);
		}
		if (withOutput) {
			buf.append(labelOutput);
			if (output != null)
				buf.append(JCoRuntime.CRLF).append(dumpRecord(output));
			else
				buf.append(' ').append(STR_NULL);
			buf.append(JCoRuntime.CRLF);
		}
		buf.append(labelChanging);
		if (changing != null)
			buf.append(JCoRuntime.CRLF).append(dumpRecord(changing));
		else
			buf.append(' ').append(STR_NULL);
		buf.append(JCoRuntime.CRLF);
		if (withInput) {
			buf.append(labelInputTables);
			if (inputTables != null)
				buf.append(JCoRuntime.CRLF).append(dumpRecord(inputTables));
			else
				buf.append(' ').append(STR_NULL);
			buf.append(JCoRuntime.CRLF);
		}
		if (withOutput) {
			buf.append(labelOutputTables);
			if (outputTables != null)
				buf.append(JCoRuntime.CRLF).append(dumpRecord(outputTables));
			else if (inputTables != null)
				buf.append(JCoRuntime.CRLF).append(dumpRecord(inputTables));
			else
				buf.append(' ').append(STR_NULL);
			buf.append(JCoRuntime.CRLF);
		}
		return buf;
	}

	/**
	 * Clamps levels above 10 and raises levels below systemTraceLevel to that floor, with a
	 * warning in the report. It then appends the call stack from the first frame of class
	 * com.sap.conn.jco.JCo. If no such frame exists, it appends stack[0] and every frame from
	 * index 1.
	 */
	protected static int setJCoTrace(int traceLevel) {
		int traceLevelSet = traceLevel > 10 ? 10 : traceLevel;
		StringBuilder sb = new StringBuilder(256);
		if (traceLevelSet < systemTraceLevel) {
			sb.append("[JCoAPI] WARNING: Requested JCo trace level ")
				.append(traceLevelSet).append(" is rejected and set to minimum system trace level ")
				.append(systemTraceLevel);
			traceLevelSet = systemTraceLevel;
		}
		else
			sb.append("[JCoAPI] INFO: Set JCo trace level ").append(traceLevelSet);
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (stack != null && stack.length > 1) {
			int i = 1;
			while (!stack[i].getClassName().equals("com.sap.conn.jco.JCo")) {
				i++;
				if (i >= stack.length)
					break;
			}
			if (i == stack.length) {
				sb.append(JCoRuntime.CRLF).append('\t').append(stack[0]);
				i = 1;
			}
			do {
				sb.append(JCoRuntime.CRLF).append("\tinvoked at ").append(stack[i]);
				i++;
			}
			while (i < stack.length);
			sb.append(JCoRuntime.CRLF);
		}
		// jcoLogLevel still holds the previous level at this point. When tracing was already
		// active and nothing is pending, the report is traced at once as ERROR. Otherwise it is
		// stored, replacing any earlier pending report, for writeInfo to emit.
		if (jcoLogLevel != 0 && firstTraceEntry == null) {
			fireTrace(ERROR, sb.toString(), false);
		}
		else
			firstTraceEntry = sb.toString();
		setLogLevel(toInternalTraceLevel(traceLevelSet));
		// Returns the external level actually applied, which can differ from the one requested.
		return traceLevelSet;
	}

	/**
	 * Sets the JCo level and rebuilds the mask as the union of that level with every writer's
	 * current level.
	 */
	private static void setLogLevel(int level) {
		jcoLogLevel = level;
		synchronized (writerLock) {
			int writersLogLevel = 0;
			for (int i = 0; i < writerCount; i++)
				writersLogLevel |= writerList[i].getTraceLevel();
			internalLogLevel = (writersLogLevel | jcoLogLevel);
		}
	}

	/**
	 * Reads the cached mask without locking, so a writer whose level changed since the last
	 * recompute is not yet reflected.
	 */
	public static boolean isOn(int traceLevel) {
		return (traceLevel & internalLogLevel) != 0;
	}

	/**
	 * With checkExtWriter set, rebuilds the mask from the writers' current levels before testing
	 * it.
	 */
	public static boolean isOn(int traceLevel, boolean checkExtWriter) {
		if (checkExtWriter) {
			synchronized (writerLock) {
				int writersLogLevel = 0;
				for (int i = 0; i < writerCount; i++)
					writersLogLevel |= writerList[i].getTraceLevel();
				internalLogLevel = (writersLogLevel | jcoLogLevel);
			}
		}
		return (traceLevel & internalLogLevel) != 0;
	}

	public static void fireTrace(int traceLevel, String msg, Throwable tr) {
		// Checks the level first, so the stack trace is formatted only when the message will be
		// delivered. The text is the message, a line end and then the stack trace.
		if (isOn(traceLevel)) {
			if (tr != null)
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				pw.print(msg);
				pw.write(JCoRuntime.CRLF);
				tr.printStackTrace(pw);
				pw.close();
				msg = sw.toString();
			}
			fireTrace(traceLevel, msg);
		}
	}

	public static void fireTrace(int traceLevel, Throwable tr) {
		fireTrace(traceLevel, "[JCoAPI] exception occurred:", tr);
	}

	/**
	 * Refreshes the mask from the writers and, if ERROR is on, sends the message to every writer
	 * at ERROR and every listener at external level 1. Failures are swallowed per sink and
	 * overall. The message always goes to Trc.generalInfo afterwards, whatever the level.
	 */
	public static void fireTraceCritical(String msg) {
		try {
			if (isOn(ERROR, true)) {
				synchronized (writerLock) {
					for (int i = 0; i < writerCount; i++) {
						try {
							writerList[i].trace(ERROR, msg);
						}
						catch (Throwable t) {
							// do nothing
						}
					}
				}
				int standaloneTraceLevel = toExternalTraceLevel(ERROR);
				synchronized (listenerLock) {
					for (int i = 0; i < listenerCount; i++) {
						try {
							listenerList[i].trace(standaloneTraceLevel, msg);
						}
						catch (Throwable t) {
							// do nothing
						}
					}
				}
			}
		}
		catch (Throwable t) {
			// do nothing
		}
		Trc.generalInfo(null, msg);
	}

	public static void fireTraceCritical(String msg, boolean fill) {
		try {
			if (fill) {
				StackTraceElement[] stack = new Throwable().getStackTrace();
				// Frame 0 is this method, so the loop starts at index 1 and lists only the
				// callers.
				StringBuilder sb = new StringBuilder(stack.length * 100 + (msg != null ? msg.length() : 6));
				sb.append(msg);
				for (int i = 1; i < stack.length; i++) {
					sb.append(JCoRuntime.CRLF).append("\tinvoked at ").append(stack[i]);
				}
				msg = sb.append(JCoRuntime.CRLF).toString();
			}
		}
		catch (Throwable t) {
			// do nothing
		}
		fireTraceCritical(msg);
	}

	/**
	 * Joins the message, a space and the Throwable's stack trace into one string, then passes it
	 * on as a critical message.
	 */
	public static void fireTraceCritical(String msg, Throwable t) {
		try {
			if (t != null) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				pw.print(msg);
				pw.write(' ');
				t.printStackTrace(pw);
				pw.close();
				msg = sw.toString();
			}
		}
		catch (Throwable tt) {
			// do nothing
		}
		fireTraceCritical(msg);
	}

	/**
	 * Writes names with a leading space in a fixed order that puts the PATH names before the INFO
	 * names. For example, 13 (ERROR|INFO|PATH) gives " ERROR PATH INFO". Zero gives an empty
	 * string.
	 */
	protected static String levelToString(int traceLevel) {
		StringBuilder buf = new StringBuilder(traceLevel*6);
		if ((traceLevel & ERROR) != 0)
			buf.append(" ERROR");
		if ((traceLevel & WARNING) != 0)
			buf.append(" WARNING");
		if ((traceLevel & PATH) != 0)
			buf.append(" PATH");
		if ((traceLevel & PATH2) != 0)
			buf.append(" PATH2");
		if ((traceLevel & PATH3) != 0)
			buf.append(" PATH3");
		if ((traceLevel & INFO) != 0)
			buf.append(" INFO");
		if ((traceLevel & INFO2) != 0)
			buf.append(" INFO2");
		if ((traceLevel & INFO3) != 0)
			buf.append(" INFO3");
		return buf.toString();
	}

	/**
	 * Delivers without a caller stack and swallows any exception from delivery.
	 */
	public static void fireTrace(int traceLevel, String msg) {
		try {
			fireTrace(traceLevel, msg, false);
		}
		catch (Throwable exc) {
			// do nothing
		}
	}

	/**
	 * When fill is set, the callers from frame 1 onward are appended to the message.
	 */
	public static void fireTrace(int traceLevel, String msg, boolean fill) {
		try {
			if (fill) {
				StackTraceElement[] stack = new Throwable().getStackTrace();
				StringBuilder sb = new StringBuilder(stack.length * 100 + (msg != null ? msg.length() : 6));
				sb.append(msg);
				for (int i = 1; i < stack.length; i++) {
					sb.append(JCoRuntime.CRLF).append("\tinvoked at ").append(stack[i]);
				}
				msg = sb.append(JCoRuntime.CRLF).toString();
			}
		}
		catch (Throwable t) {
			// do nothing
		}
		// NONE (0), the same value as ENFORCE, always passes this test, so such a message reaches
		// every sink whatever the mask.
		if ((traceLevel & internalLogLevel) != 0 || traceLevel == NONE) {
			synchronized (writerLock) {
				for (int i = 0; i < writerCount; i++) {
					try {
						writerList[i].trace(traceLevel, msg);
					}
					catch (Throwable t) {
						// do nothing
					}
				}
			}
			// Listeners get the external level. For example, PATH (8) becomes 4, and NONE becomes
			// 0. An exception from one sink is swallowed so the remaining sinks still receive the
			// message.
			int standaloneTraceLevel = toExternalTraceLevel(traceLevel);
			synchronized (listenerLock) {
				for (int i = 0; i < listenerCount; i++) {
					try {
						listenerList[i].trace(standaloneTraceLevel, msg);
					}
					catch (Throwable t) {
						// do nothing
					}
				}
			}
		}
	}

	/**
	 * Locates the jar or class directory that holds clazz. A bundleresource URL is first resolved
	 * through the static resolve(URL) of FileLocator, or of Platform if that fails to load, called
	 * by reflection. Any failure, including a class with no class loader, yields null.
	 */
	protected static String getFilePathToClass(Class<?> clazz) {
		String filepath = null;
		try {
			String rsc = clazz.getName().replace('.', '/')+".class";
			URL url = clazz.getClassLoader().getResource(rsc);
			String ptc = url != null ? url.getProtocol() : null;
			if ("bundleresource".equals(ptc)) {
				Method methodResolve;
				Class<?> classURLResolver;
				try {
					classURLResolver = clazz.getClassLoader()
						.loadClass("org.eclipse.core.runtime.FileLocator");
				}
				catch (Throwable t) {
					classURLResolver = clazz.getClassLoader()
						.loadClass("org.eclipse.core.runtime.Platform");
				}
				methodResolve = classURLResolver.getDeclaredMethod("resolve", URL.class);
				url = (URL) methodResolve.invoke(classURLResolver, url);
				ptc = url.getProtocol();
			}
			if ("jar".equals(ptc) || "file".equals(ptc)) {
				filepath = URLDecoder.decode(url.getFile(), "UTF-8");
				// The decoded file part of a jar URL looks like "file:/lib/a.jar!/com/x/Y.class".
				// Removing the resource plus 2 for "!/" leaves "file:/lib/a.jar". A file URL loses
				// the resource plus 1 for the separating slash.
				filepath = filepath.substring(0, filepath.length()-rsc.length()-("jar".equals(ptc) ? 2 : 1));
				if (filepath.startsWith("jar:"))
					filepath = filepath.substring(4);
				if (filepath.startsWith("file:"))
					filepath = filepath.substring(5);
				filepath = new File(filepath).getCanonicalPath();
			}
		}
		catch (Throwable t) {
			// do nothing, just to get some informaiton about the library is not crucial
		}
		return filepath;
	}

	/**
	 * Writes a report straight to the given listener at INFO, whatever the current levels. The
	 * report covers the date banner, OS, Java VM and default charset, versions, library paths, and
	 * configuration. Any pending setJCoTrace report follows once as ERROR.
	 */
	protected static void writeInfo(JCoTraceListener tl) {
		if (tl == null)
			return;
		tl.trace(INFO, "************************  "+new Date()+"  ************************");
		tl.trace(INFO, "SAP Java Connector runtime information");
		tl.trace(INFO, "");
		String os_version = new StringBuilder()
								.append(System.getProperty("os.name")).append(' ')
								.append(System.getProperty("os.version")).append(" for ")
								.append(System.getProperty("os.arch"))
								.toString();
		String java_version = new StringBuilder()
								.append(System.getProperty("java.version")).append(' ')
								.append(System.getProperty("java.vendor")).toString();
		String default_charset = Charset.defaultCharset().name();
		tl.trace(INFO, "Java Runtime:");
		tl.trace(INFO, "\tOperating System    : "+os_version);
		tl.trace(INFO, "\tJava VM             : "+java_version);
		tl.trace(INFO, "\tDefault charset     : "+default_charset);
		tl.trace(INFO, "");
		// Versions and the native library path come from the runtime's middleware properties. A
		// missing library path is shown as "system defined".
		JCoRuntime rt = JCoRuntimeFactory.getRuntime();
		tl.trace(INFO, "Versions:");
		tl.trace(INFO, "\tJCo API             : "+JCoRuntime.getRuntimeVersion());
		tl.trace(INFO, "\tJCo middleware      : "+rt.getMiddlewarePropertyValue("jco.middleware.name")+" "+rt.getMiddlewarePropertyValue("jco.middleware.version"));
		tl.trace(INFO, "\tJCo library         : "+rt.getMiddlewarePropertyValue("jco.middleware.native_layer_version"));
		tl.trace(INFO, "");
		String jar_path = getFilePathToClass(rt.getClass());
		String lib_path = rt.getMiddlewarePropertyValue("jco.middleware.native_layer_path");
		tl.trace(INFO, "Library Paths:");
		tl.trace(INFO, "\tPath to JCo archive : "+(jar_path == null ? "not found" : jar_path));
		tl.trace(INFO, "\tPath to JCo library : "+(lib_path == null ? "system defined" : lib_path));
		tl.trace(INFO, "");
		StringBuilder sb = new StringBuilder(80);
		tl.trace(INFO, "Configuration:");
		// The system floor is listed as "jco.trace_level.system" only when it is positive.
		if (systemTraceLevel > 0) {
			sb.append('\t').append("jco.trace_level").append(".system")
				.append(" = ").append(systemTraceLevel);
			tl.trace(INFO, sb.toString());
			sb.setLength(0);
		}
		Properties rtProps = JCoRuntime.properties;
		// Lists every runtime property as "key = value", one entry per trace call, reusing one
		// builder that is cleared after each line.
		for (Object key : rtProps.keySet()) {
			sb.append('\t').append(key).append(" = ").append(rtProps.getProperty((String) key));
			tl.trace(INFO, sb.toString());
			sb.setLength(0);
		}
		tl.trace(INFO, "");
		tl.trace(INFO, "********************************************************************************");
		// Clearing the pending report after writing it means no later call to writeInfo repeats
		// it.
		if (firstTraceEntry != null) {
			tl.trace(ERROR, firstTraceEntry);
			firstTraceEntry = null;
		}
	}

}
