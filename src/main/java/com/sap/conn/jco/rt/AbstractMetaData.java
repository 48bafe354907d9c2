/*
 * Describes the fields of a record or parameter list and works out where each field's value is
 * kept in a record. addField checks a field and grows the parallel per-field arrays when they are
 * full. It then gives the field either a char range in the fixed part (boffset, blength, adding to
 * recLength) or a slot in the object part (oindex, numOdata), and indices maps each name to its
 * position. Getters by name resolve through indexOf and getters by position through checkIndex.
 * After lock, addField and setName throw; clone and the copy constructor give an unlocked copy
 * with arrays of its own.
 */
package com.sap.conn.jco.rt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;

// field layout shared by list, record and class metadata: fixed fields in char[] data, the others in Object[] odata
public abstract class AbstractMetaData implements JCoMetaData {

	/**
	 * TYPES, TYPE_NAMES and CLASS_NAMES are parallel arrays: typeIndex finds a type constant's
	 * position in TYPES, and the same position gives its name and Java class, e.g. TYPE_INT at
	 * position 8 gives "INT" and "java.lang.Integer".
	 */
	static final int[] TYPES = {TYPE_CHAR, TYPE_DATE, TYPE_BCD, TYPE_TIME, TYPE_BYTE, TYPE_ABAPOBJECT, TYPE_NUM, TYPE_FLOAT, TYPE_INT,
		TYPE_INT2, TYPE_INT1, TYPE_STRUCTURE, TYPE_DECF16, TYPE_DECF34, TYPE_STRING, TYPE_XSTRING, TYPE_INT8, TYPE_TABLE};
	static final String[] TYPE_NAMES = {"CHAR", "DATE", "BCD", "TIME", "BYTE", "ABAPOBJECT", "NUM", "FLOAT", "INT", "INT2",
		"INT1", "STRUCTURE", "DECF16", "DECF34", "STRING", "XSTRING", "INT8", "TABLE"};
	static final String[] CLASS_NAMES = {"java.lang.String", "java.util.Date", "java.math.BigDecimal", "java.util.Date", "byte[]",
		"com.sap.conn.jco.JCoAbapObject", "java.lang.String", "java.lang.Double", "java.lang.Integer", "java.lang.Integer",
		"java.lang.Integer", "com.sap.conn.jco.JCoStructure", "java.math.BigDecimal", "java.math.BigDecimal", "java.lang.String",
		"byte[]", "java.lang.Long", "com.sap.conn.jco.JCoTable"};

	String mdName;
	String comment;
	/**
	 * Each of these per-field arrays is indexed by field position, holds numFields used entries
	 * and has room for name.length entries.
	 */
	String[] name;
	int[] type;
	int[] boffset; // position in the record's char[] data
	int[] blength; // chars in data (one char per byte for binary types)
	int[] oindex;  // position in odata, -1 for fixed fields
	/**
	 * length and ulength are stored as the caller gives them; offset and uoffset are not used to
	 * place values in this class.
	 */
	int[] length, ulength, offset, uoffset, decimals, flags;
	String[] defaults, description, recordFieldName;
	Object[] sub;  // metadata of structure, table and object fields
	JCoExtendedFieldMetaData[] extended;
	/**
	 * recLength is the total chars of all fixed fields, and numOdata the count of variable fields.
	 */
	int numFields, numOdata, recLength;
	boolean locked;
	/**
	 * Maps each field name to its position; addField uses it to reject duplicate names.
	 */
	HashMap<String, Integer> indices = new HashMap<String, Integer>();

	AbstractMetaData(String name, int capacity) {
		mdName = name;
		// A capacity of at least 1 is needed because addField grows by doubling, and doubling zero
		// would leave no room.
		resize(Math.max(capacity, 1));
	}

	AbstractMetaData(JCoMetaData source) {
		// The source must be an AbstractMetaData, otherwise the cast throws ClassCastException.
		copy((AbstractMetaData) source);
	}

	private void copy(AbstractMetaData s) {
		mdName = s.mdName;
		comment = s.comment;
		numFields = s.numFields;
		numOdata = s.numOdata;
		recLength = s.recLength;
		name = s.name; // resize below gives this copy arrays of its own
		type = s.type;
		boffset = s.boffset;
		blength = s.blength;
		oindex = s.oindex;
		length = s.length;
		ulength = s.ulength;
		offset = s.offset;
		uoffset = s.uoffset;
		decimals = s.decimals;
		flags = s.flags;
		defaults = s.defaults;
		description = s.description;
		recordFieldName = s.recordFieldName;
		sub = s.sub;
		extended = s.extended;
		resize(name.length);
		// Copying the name map keeps later addField calls on either object from showing up in the
		// other.
		indices = new HashMap<String, Integer>(s.indices);
		// A copy is always unlocked, even when the source is locked, so it can be extended.
		locked = false;
	}

	// (re)allocates every per-field array with the given capacity
	private void resize(int n) {
		// Arrays.copyOf makes a new array that keeps the existing entries and pads with 0 or null;
		// copy also relies on this to stop sharing the source's arrays.
		name = name == null ? new String[n] : Arrays.copyOf(name, n);
		type = type == null ? new int[n] : Arrays.copyOf(type, n);
		boffset = boffset == null ? new int[n] : Arrays.copyOf(boffset, n);
		blength = blength == null ? new int[n] : Arrays.copyOf(blength, n);
		oindex = oindex == null ? new int[n] : Arrays.copyOf(oindex, n);
		length = length == null ? new int[n] : Arrays.copyOf(length, n);
		ulength = ulength == null ? new int[n] : Arrays.copyOf(ulength, n);
		offset = offset == null ? new int[n] : Arrays.copyOf(offset, n);
		uoffset = uoffset == null ? new int[n] : Arrays.copyOf(uoffset, n);
		decimals = decimals == null ? new int[n] : Arrays.copyOf(decimals, n);
		flags = flags == null ? new int[n] : Arrays.copyOf(flags, n);
		defaults = defaults == null ? new String[n] : Arrays.copyOf(defaults, n);
		description = description == null ? new String[n] : Arrays.copyOf(description, n);
		recordFieldName = recordFieldName == null ? new String[n] : Arrays.copyOf(recordFieldName, n);
		sub = sub == null ? new Object[n] : Arrays.copyOf(sub, n);
		extended = extended == null ? new JCoExtendedFieldMetaData[n] : Arrays.copyOf(extended, n);
	}

	/**
	 * Variable types have no fixed width, so their values go in the object part rather than the
	 * char data.
	 */
	static boolean isVariable(int t) {
		return t == TYPE_STRUCTURE || t == TYPE_TABLE || t == TYPE_STRING || t == TYPE_XSTRING || t == TYPE_ABAPOBJECT;
	}

	static int typeIndex(int t) {
		for (int i = 0; i < TYPES.length; i++)
			if (TYPES[i] == t)
				return i;
		// addField calls this first, so an unknown type is rejected before any field state
		// changes.
		throw new IllegalArgumentException("Unknown type " + t);
	}

	void addField(String n, int t, int len, int off, int ulen, int uoff, int dec, String def, String desc, int fl,
			Object md, String rfName, JCoExtendedFieldMetaData ext) {
		checkUnlocked();
		// A null or repeated name is rejected before anything is stored, so the metadata stays
		// unchanged on this error.
		if (n == null || indices.containsKey(n))
			throw new IllegalArgumentException("Field name " + n + " is null or already used in " + mdName);
		typeIndex(t);
		// Doubling when full, e.g. capacity 4 becomes 8 when a fifth field is added.
		if (numFields == name.length)
			resize(2 * numFields);
		int i = numFields++;
		name[i] = n;
		type[i] = t;
		length[i] = len;
		offset[i] = off;
		ulength[i] = ulen;
		uoffset[i] = uoff;
		decimals[i] = dec;
		defaults[i] = def;
		description[i] = desc;
		flags[i] = fl;
		sub[i] = md;
		recordFieldName[i] = rfName;
		extended[i] = ext;
		// Every field records the current end of the fixed part; a variable field adds no width,
		// so the next fixed field starts at the same position.
		boffset[i] = recLength;
		if (isVariable(t)) {
			oindex[i] = numOdata++;
			blength[i] = 0;
		}
		else {
			oindex[i] = -1;
			switch (t) {
			// Fixed types with a known width get it here regardless of len, e.g. INT takes 4
			// chars.
			case TYPE_DATE: blength[i] = 8; break;
			case TYPE_TIME: blength[i] = 6; break;
			case TYPE_INT: blength[i] = 4; break;
			case TYPE_INT2: blength[i] = 2; break;
			case TYPE_INT1: blength[i] = 1; break;
			case TYPE_FLOAT: case TYPE_INT8: case TYPE_DECF16: blength[i] = 8; break;
			case TYPE_DECF34: blength[i] = 16; break;
			// Other fixed types use len if positive, otherwise ulen, halved for CHAR and NUM: a
			// CHAR with len 0 and ulen 20 gets 10 chars.
			default: blength[i] = len > 0 ? len : (t == TYPE_CHAR || t == TYPE_NUM ? ulen / 2 : ulen);
			}
			// Example: a CHAR of 10 then an INT give boffsets 0 and 10 and a recLength of 14.
			recLength += blength[i];
		}
		indices.put(n, i);
	}

	final void checkUnlocked() {
		if (locked)
			throw new UnsupportedOperationException("Metadata " + mdName + " is locked");
	}

	final void checkIndex(int index) {
		if (index < 0 || index >= numFields)
			throw new IndexOutOfBoundsException("Index " + index + " out of bounds, " + mdName + " has " + numFields + " fields");
	}

	public String getName() { return mdName; }

	public void setName(String name) {
		checkUnlocked();
		mdName = name;
	}

	public int getFieldCount() { return numFields; }

	public boolean hasField(String name) { return indices.containsKey(name); }

	public int indexOf(String name) {
		Integer i = indices.get(name);
		if (i == null)
			throw new IllegalArgumentException("Field " + name + " not a member of " + mdName);
		return i.intValue();
	}

	public String getName(int index) { checkIndex(index); return name[index]; }

	public int getType(int index) { checkIndex(index); return type[index]; }

	public int getType(String name) { return type[indexOf(name)]; }

	public String getTypeAsString(int index) { return TYPE_NAMES[typeIndex(getType(index))]; }

	public String getTypeAsString(String name) { return getTypeAsString(indexOf(name)); }

	/**
	 * Variable types report 0 here, while getByteLength returns whatever length was stored for
	 * them.
	 */
	public int getLength(int index) { return isVariable(getType(index)) ? 0 : length[index]; }

	public int getLength(String name) { return getLength(indexOf(name)); }

	public int getByteLength(int index) { checkIndex(index); return length[index]; }

	public int getByteLength(String name) { return length[indexOf(name)]; }

	public int getUnicodeByteLength(int index) { checkIndex(index); return ulength[index]; }

	public int getUnicodeByteLength(String name) { return ulength[indexOf(name)]; }

	public int getDecimals(int index) { checkIndex(index); return decimals[index]; }

	public int getDecimals(String name) { return decimals[indexOf(name)]; }

	public String getDescription(int index) { checkIndex(index); return description[index]; }

	public String getDescription(String name) { return description[indexOf(name)]; }

	public String getClassNameOfField(int index) { return CLASS_NAMES[typeIndex(getType(index))]; }

	public String getClassNameOfField(String name) { return getClassNameOfField(indexOf(name)); }

	public JCoRecordMetaData getRecordMetaData(int index) {
		checkIndex(index);
		// Returns null when the field has no sub-metadata or its sub-metadata is not record
		// metadata.
		return sub[index] instanceof JCoRecordMetaData ? (JCoRecordMetaData) sub[index] : null;
	}

	public JCoRecordMetaData getRecordMetaData(String name) { return getRecordMetaData(indexOf(name)); }

	public String getRecordTypeName(int index) {
		checkIndex(index);
		return sub[index] instanceof JCoMetaData ? ((JCoMetaData) sub[index]).getName() : null;
	}

	public String getRecordTypeName(String name) { return getRecordTypeName(indexOf(name)); }

	public JCoExtendedFieldMetaData getExtendedFieldMetaData(int index) { checkIndex(index); return extended[index]; }

	public JCoExtendedFieldMetaData getExtendedFieldMetaData(String name) { return extended[indexOf(name)]; }

	public boolean isStructure(int index) { return getType(index) == TYPE_STRUCTURE; }

	public boolean isStructure(String name) { return isStructure(indexOf(name)); }

	public boolean isTable(int index) { return getType(index) == TYPE_TABLE; }

	public boolean isTable(String name) { return isTable(indexOf(name)); }

	public boolean isAbapObject(int index) { return getType(index) == TYPE_ABAPOBJECT; }

	public boolean isAbapObject(String name) { return isAbapObject(indexOf(name)); }

	// a structure field whose structure holds fixed fields only
	public boolean isNestedType1Structure(int index) {
		return isStructure(index) && sub[index] instanceof AbstractMetaData && ((AbstractMetaData) sub[index]).numOdata == 0;
	}

	public boolean isNestedType1Structure(String name) { return isNestedType1Structure(indexOf(name)); }

	/**
	 * Nothing here unlocks; clone gives an unlocked copy instead.
	 */
	public void lock() { locked = true; }

	public boolean isLocked() { return locked; }

	public Object clone() {
		try {
			// super.clone copies fields shallowly; copy then gives the clone its own arrays and
			// name map.
			AbstractMetaData c = (AbstractMetaData) super.clone();
			c.copy(this);
			return c;
		}
		catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		AbstractMetaData m = (AbstractMetaData) obj;
		// Offsets, defaults, descriptions and extended metadata are not compared, so they do not
		// make two metadata unequal.
		if (numFields != m.numFields || !Objects.equals(mdName, m.mdName))
			return false;
		for (int i = 0; i < numFields; i++)
			if (!name[i].equals(m.name[i]) || type[i] != m.type[i] || length[i] != m.length[i] || ulength[i] != m.ulength[i]
				|| decimals[i] != m.decimals[i] || flags[i] != m.flags[i] || !Objects.equals(getRecordTypeName(i), m.getRecordTypeName(i)))
				return false;
		return true;
	}

	public int hashCode() {
		// Uses only the name and field count, which equals also requires to match, so equal
		// objects always have equal hash codes.
		return 31 * Objects.hashCode(mdName) + numFields;
	}

	public String toString() {
		// Example output: "ADDR {CITY:CHAR(40), ZIP:NUM(5)}"; with no fields only the name is
		// printed.
		StringBuilder b = new StringBuilder(64).append(mdName);
		for (int i = 0; i < numFields; i++)
			b.append(i == 0 ? " {" : ", ").append(name[i]).append(':').append(getTypeAsString(i)).append('(').append(length[i]).append(')');
		return b.append(numFields > 0 ? "}" : "").toString();
	}
}
