package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.ConversionException;
import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoExtendedFieldMetaData;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Presents the oneway, changing and tables parameter lists as one flat record. Flat index i
 * addresses field mapIndex[i] of list mapList[i]. Every accessor validates or looks up the flat
 * index, then delegates to that list.
 */
public class AbstractRequestResponse implements JCoRecord, Cloneable {

	static final long serialVersionUID = 3000120080918L;

	String name;

	private int type;
	private JCoParameterList oneway;
	private JCoParameterList changing;
	private JCoParameterList tables;
	private AbapException[] exceptions;

	/**
	 * Created on the first call to getListMetaData.
	 */
	private JCoListMetaData fullList = null;
	/**
	 * Maps field name to flat index. It is built lazily by rebuildIndicies.
	 */
	private HashMap<String, Integer> hashOfIndices = null;
	int size = 0;
	/**
	 * These are parallel arrays of length size. For each flat index they hold the owning list and
	 * the position inside it.
	 */
	protected JCoParameterList[] mapList;
	protected int[] mapIndex;

	/* constructor */
	protected AbstractRequestResponse(String name, 
										int type,
										JCoParameterList oneway,
										JCoParameterList changing,
										JCoParameterList tables,
										AbapException[] exceptions)
	{
		int changingOffset = 0;
		int  tablesOffset = 0;
		this.name = name;
		this.type = type;
		this.oneway = oneway;
		this.changing = changing;
		this.tables = tables;
		this.exceptions = exceptions;
		// Flat indices run through oneway, then changing, then tables, and each offset is where
		// the next list starts. With 3 oneway, 2 changing and 4 tables fields, changingOffset is
		// 3, tablesOffset is 5 and size is 9, so flat index 6 maps to tables position 1.
		changingOffset = (oneway == null ? 0 : oneway.getListMetaData().getFieldCount());
		tablesOffset = changingOffset + (changing == null ? 0 : changing.getListMetaData().getFieldCount());
		size = tablesOffset + (tables == null ? 0 : tables.getListMetaData().getFieldCount());
		mapList =  new JCoParameterList[size];
		mapIndex = new int[size];
		// A null list adds no fields, so mapList never holds null and never points at a missing
		// list.
		for (int i = 0; i < size; ++i) {
			if (i < changingOffset) {
				mapList[i] = oneway;
				mapIndex[i] = i;
			}
			else if (i < tablesOffset) { 
				mapList[i] = changing;
				mapIndex[i] = i - changingOffset;
			}
			else {
				mapList[i] = tables;
				mapIndex[i] = i - tablesOffset;
			}
		}
	}
	
	/**
	 * There is no bounds check here. An index outside 0 to size - 1 fails with
	 * ArrayIndexOutOfBoundsException.
	 */
	int getMappedIndex(int index) {
		return mapIndex[index];
	}
	
	JCoParameterList getMappedList(int index) {
		return mapList[index];
	}

	/**
	 * Guards every index-based accessor; the valid range is 0 to size - 1. Without it, a bad index
	 * would surface as an ArrayIndexOutOfBoundsException from mapList instead of this message.
	 */
	protected final void checkIndex(int index) {
		if ((index >= size) || (index < 0)) {
			throw new IndexOutOfBoundsException(new StringBuilder(150).
				append("Index [").append(index).
				append("] out of bounds.").
				append(name).append(" has").
				append(size).append(" fields.").toString());
		}
	}

	protected final void rebuildIndicies() {
		// The map is built lazily and rebuilt whenever it holds fewer entries than there are
		// fields.
		if ((hashOfIndices == null) || (hashOfIndices.size() < size)) {
			// The initial capacity grows with the field count, for example 29 for 10 fields.
			// HashMap rounds it up to a power of two, so 29 becomes 32.
			int hashMapSize = ((size<4) ? 5 : ((size<8) ? 11 : ((size<21) ? 29 : ((size<35) ? 47 : 89))));
			HashMap<String, Integer> indices = new HashMap<String, Integer>(hashMapSize);
			// Walking from the highest index down lets a lower index overwrite a higher one with
			// the same name. When two lists share a field name, indexOf therefore returns the
			// first occurrence in oneway, changing, tables order.
			for(int i = size; --i >= 0;) {
				indices.put(mapList[i].getMetaData().getName(mapIndex[i]), new Integer(i));
			}
			hashOfIndices = indices;
		}
	}

	public Object clone() {
		AbstractRequestResponse clone = null;
		try {
			// Object.clone first copies all fields shallowly. The steps below replace the parts
			// that must not be shared.
			clone = (AbstractRequestResponse)super.clone();
			clone.name = name;
			clone.type = type;
			clone.size = size;
			// Absent lists stay null in the clone, because super.clone already copied the null
			// reference.
			if (oneway != null)
				clone.oneway = (JCoParameterList)oneway.clone();
			if (changing != null)
				clone.changing = (JCoParameterList)changing.clone();
			if (tables != null)
				clone.tables = (JCoParameterList)tables.clone();
			// The exceptions array is shared with the clone, not copied.
			if (exceptions != null)
				clone.exceptions = exceptions;
			if (hashOfIndices != null)
				clone.hashOfIndices = (HashMap)hashOfIndices.clone();
			// The clone gets its own index arrays. Its mapList entries are then repointed, by
			// identity, from this record's lists to the clone's copies, so writes through the
			// clone never reach this record's lists.
			clone.mapIndex = mapIndex.clone();
			clone.mapList = mapList.clone();
			for (int i = 0; i < size; ++i)
				clone.mapList[i] = mapList[i] == oneway ? clone.oneway : mapList[i] == changing ? clone.changing : clone.tables;
			return(clone);
		}
		catch (CloneNotSupportedException ex) {
			// Unreachable in practice, since the class implements Cloneable.
			return(null);
		}
	}

	public boolean equals(Object obj) {
		if (obj instanceof AbstractRequestResponse) {
			AbstractRequestResponse r = (AbstractRequestResponse)obj;
			// Equality covers the name and the three parameter lists. Type and the exception list
			// are not compared.
			boolean equals = name.equals(r.name) && (oneway != null ? oneway.equals(r.oneway) : r.oneway == null);
			if (equals)
				equals = (changing != null ? changing.equals(r.changing) : r.changing == null);
			if (equals)
				equals = (tables != null ? tables.equals(r.tables) : r.tables == null);
			return(equals);
		}
		return(false);
	}

	public int hashCode() {
		// Uses the same fields as equals, so equal records hash alike. name must be non-null.
		int hashCode = name.hashCode();
		if (oneway != null)
			hashCode = 31 * hashCode + oneway.hashCode();
		if (changing != null)
			hashCode = 31 * hashCode + changing.hashCode();
		if (tables != null)
			hashCode = 31 * hashCode + tables.hashCode(); 
		return(hashCode);
	}

	/**
	 *  Gets the name of this request or response.
	 *	@return  Name of this request or response
	 */
	public String getName() {
		return name;
	}

	/**
	 *  Gets the index of the <br>field<br> with that name.
	 *
	 *	@param  fieldName                Name of the field
	 *	@exception  IllegalArgumentException  Is thrown, when there is no <br>field<br> that
	 *	matches the name
	 *	@return  Index of a field that matches the given name.
	 */
	public final int indexOf(String fieldName) {
		// The index map is built on the first lookup.
		rebuildIndicies();
		Integer idx = hashOfIndices.get(fieldName);
		if (idx != null)
			return idx.intValue();
		// A null or unknown name finds no entry and ends here. The message says Request only for
		// JCoRequest instances and Response otherwise.
		throw new IllegalArgumentException(new StringBuilder(150).
			append("Field ").append(fieldName).
			append(" not a member of ").
			append(this instanceof JCoRequest ? "Request" : "Response").toString());
	}

	/**
	 * The view is created once and reads through this record's mapping, so it always reflects the
	 * lists this record holds.
	 */
	public JCoListMetaData getListMetaData() {
		if (fullList == null)
			fullList = new ResponseRequestMetadata();
		return(fullList);
	}

	public JCoMetaData getMetaData() {
		return(getListMetaData());
	}

	public boolean isActive(int index) {
		checkIndex(index);
		return(mapList[index].isActive(mapIndex[index]));
	}

	public boolean isActive(String fieldName) {
		// indexOf only returns valid indices, so the name-based accessors skip checkIndex.
		int index = indexOf(fieldName);
		return(mapList[index].isActive(mapIndex[index]));
	}

	public void setActive(int index, boolean active) {
		checkIndex(index);
		mapList[index].setActive(mapIndex[index], active);
	}

	public void setActive(String fieldName, boolean active) {
		int index = indexOf(fieldName);
		mapList[index].setActive(mapIndex[index], active);
	}

	/**
	 * Clears each present list. The mapping and the index map are unaffected.
	 */
	public void clear() {
		if (oneway != null)
			oneway.clear();
		if (changing != null)
			changing.clear();
		if (tables != null)
			tables.clear();
	}

	/**
	 *  Copies all values from another record to this instance.
	 *  If copying fails, the previous data of the parameter lists is restored.
	 *
	 * @param   source                   Record to be copied into this <br>record<br>
	 * @return number of copied fields, 0 if the source is <code>null</code>
	 */
	public int copyFrom(JCoRecord source) {
		// A null source copies nothing and leaves this record unchanged.
		if (source == null)
			return(0);
		int copied = 0;
		
		JCoMetaData smd = source.getMetaData();
		JCoMetaData dmd = getMetaData();
		// The fast path copies list by list, and only when the source is also a request or
		// response with equal metadata. Anything else is copied field by field by name.
		if (source instanceof AbstractRequestResponse && smd.equals(dmd)) {  // metadata equals fast copy
			AbstractRequestResponse sourceRR = (AbstractRequestResponse)source;
			if (oneway != null)
				oneway.copyFrom(sourceRR.oneway);
			if (changing != null)
				changing.copyFrom(sourceRR.changing);
			if (tables != null)
				tables.copyFrom(sourceRR.tables);
			// The fast path reports every field as copied.
			copied = smd.getFieldCount();
		}
		else {  // not a AbstractRequestResponse or metadata not equal: copied by name
 			// Only references are saved here. Restoring them undoes a failed copy only as far as
 			// the setters replaced these arrays instead of writing into them. The casts require
 			// every present list to be a DefaultParameterList, and they run before the try, so a
 			// ClassCastException here is not caught.
 			char[] onewayDataSave = null;
 			char[][] onewayTableDataRowsSave = null;
 			Object[] onewayOdataSave = null;
 			byte[] onewayOpcodeSave = null;
 			byte[] onewayFlagsSave = null;
			// An absent list has nothing to save and is likewise skipped on restore.
			if (oneway != null) {
 				onewayDataSave = ((DefaultParameterList)oneway).data ;
 				onewayTableDataRowsSave = ((DefaultParameterList)oneway).tableDataRows;
 				onewayOdataSave = ((DefaultParameterList)oneway).odata;
 				onewayOpcodeSave = ((DefaultParameterList)oneway).opcode;
 				onewayFlagsSave = ((DefaultParameterList)oneway).flags;
			}
 			char[] changingDataSave = null;
 			char[][] changingTableDataRowsSave = null;
 			Object[] changingOdataSave = null;
 			byte[] changingOpcodeSave = null;
 			byte[] changingFlagsSave = null;
			if (changing != null) {
 				changingDataSave = ((DefaultParameterList)changing).data ;
 				changingTableDataRowsSave = ((DefaultParameterList)changing).tableDataRows;
 				changingOdataSave = ((DefaultParameterList)changing).odata;
 				changingOpcodeSave = ((DefaultParameterList)changing).opcode;
 				changingFlagsSave = ((DefaultParameterList)changing).flags;
			}
 			char[] tablesDataSave = null;
 			char[][] tablesTableDataRowsSave = null;
 			Object[] tablesOdataSave = null;
 			byte[] tablesOpcodeSave = null;
 			byte[] tablesFlagsSave = null;
			if (tables != null) {
 				tablesDataSave = ((DefaultParameterList)tables).data ;
 				tablesTableDataRowsSave = ((DefaultParameterList)tables).tableDataRows;
 				tablesOdataSave = ((DefaultParameterList)tables).odata;
 				tablesOpcodeSave = ((DefaultParameterList)tables).opcode;
 				tablesFlagsSave = ((DefaultParameterList)tables).flags;
			}
 			try {
	 			int didx = 0;
	 			int sidx = 0;
	 			copied = 0;
	 			for(sidx = 0; sidx < smd.getFieldCount(); sidx++) {
	 				String fieldName = smd.getName(sidx);
	 				// Source fields that the destination lacks are skipped and not counted.
	 				if (!dmd.hasField(fieldName))
	 					continue;
	 				didx = indexOf(fieldName);
	 				// A field is copied only when both types match and, if the destination names a
	 				// record type, the source names the same one. A null destination record type
	 				// accepts any source. Mismatching fields are skipped silently and not counted.
	 				if ((dmd.getType(didx) == smd.getType(sidx)) && ((dmd.getRecordTypeName(didx) == null) || (dmd.getRecordTypeName(didx).equals(smd.getRecordTypeName(sidx))))) {
						// The count rises before the value is set. A failing set rethrows below,
						// so a partial count is never returned.
						++copied;
	 					switch(dmd.getType(didx)) {
	 					case JCoMetaData.TYPE_CHAR : 
	 					case JCoMetaData.TYPE_BCD :
	 					case JCoMetaData.TYPE_NUM : 
	 					case JCoMetaData.TYPE_STRING :
							// TYPE_CHAR, TYPE_BCD, TYPE_NUM and TYPE_STRING values travel as
							// strings, so the destination converts from text.
							setValue(didx, source.getString(sidx));
	 						break;
	 					case JCoMetaData.TYPE_BYTE :
	 					case JCoMetaData.TYPE_XSTRING : 
							setValue(didx, source.getByteArray(sidx));
							break;
	 					case JCoMetaData.TYPE_STRUCTURE : {
	 						JCoStructure s = source.getStructure(sidx);
	 						// Structures and tables are cloned so the destination does not share
	 						// them with the source, and a null value is passed on as null. The
	 						// casts require DefaultStructure and DefaultTable instances.
	 						setValue(didx, (s == null ? s : (JCoStructure)((DefaultStructure)s).clone()));
							break;
	 					}
	 					case JCoMetaData.TYPE_TABLE : {
	 						JCoTable t = source.getTable(sidx);
	 						setValue(didx, (t == null ? t : (JCoTable)((DefaultTable)t).clone()));
	 						break;
	 					}
	 					default: {
	 						// Every other type goes through the generic Object setter.
	 						setValue(didx, source.getValue(sidx));
							break;
	 					}
	 					}
	 				}
	 			}
 			}
 			catch(Throwable t) {
 				// All three lists are restored before rethrowing, not only the one whose field
 				// failed.
 				if (oneway != null) {
					((DefaultParameterList)oneway).data = onewayDataSave; 
					((DefaultParameterList)oneway).tableDataRows = onewayTableDataRowsSave;
					((DefaultParameterList)oneway).odata = onewayOdataSave;
					((DefaultParameterList)oneway).opcode = onewayOpcodeSave;
					((DefaultParameterList)oneway).flags = onewayFlagsSave;
 				}
 				if (changing != null) {
					((DefaultParameterList)changing).data = changingDataSave; 
					((DefaultParameterList)changing).tableDataRows = changingTableDataRowsSave;
					((DefaultParameterList)changing).odata = changingOdataSave;
					((DefaultParameterList)changing).opcode = changingOpcodeSave;
					((DefaultParameterList)changing).flags = changingFlagsSave;
 				}
 				if (tables != null) {
					((DefaultParameterList)tables).data = tablesDataSave; 
					((DefaultParameterList)tables).tableDataRows = tablesTableDataRowsSave;
					((DefaultParameterList)tables).odata = tablesOdataSave;
					((DefaultParameterList)tables).opcode = tablesOpcodeSave;
					((DefaultParameterList)tables).flags = tablesFlagsSave;
 				}
 				// Errors and runtime exceptions propagate unchanged. Only checked throwables are
 				// wrapped in a JCoRuntimeException that keeps the original as its cause.
 				if (t instanceof Error)
 					throw (Error)t;
 				else if (t instanceof RuntimeException)
 					throw (RuntimeException)t;
 				throw new JCoRuntimeException(108, "JCO_ERROR_INTERNAL", "Throwable in Request/Response copyFrom: " + t.toString(), t);
 			}
		}
		return(copied);
	}


	/**
	 *  Returns the field count of the this record meta data
	 *
	 *	@return  field count of the <br>record<br> meta data.
	 */
	public int getFieldCount() {
		return size;
	}


	/**
	 *  Returns the value of a field of the <br>record<br> identified by the given
	 *  index.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field
	 */
	public Object getValue(int index) {
		checkIndex(index);
		return mapList[index].getValue(mapIndex[index]);
	}


	/**
	 *  Returns the value of a field of the record identified by the given
	 *  index as <br>String<br>.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as <br>String
	 */
	public String getString(int index) {
		checkIndex(index);
		return mapList[index].getString(mapIndex[index]);
	}


	/**
	 *  Returns the value of a field of the record identified by the given
	 *  index as <br>char<br>.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as <br>char</br>
	 */
	public char getChar(int index) {
		checkIndex(index);
		return mapList[index].getChar(mapIndex[index]);
	}


	/**
	 *  Returns the value of a field of the record identified by the given
	 *  index as <br>byte<br>.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as <br>byte</br>
	 */
	public byte getByte(int index) {
		checkIndex(index);
		return mapList[index].getByte(mapIndex[index]);
	}


	/**
	 *  Returns the value of a field of the record identified
	 *  the field name as <br>byte</br>.
	 *
	 *@param  fieldName    Name of the field, must not be <code>null</code>.
	 *	@return  The field value as <br>byte</br>
	 */
	public byte getByte(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getByte(mapIndex[index]);
	}


	/**
	 *  Returns the value of a field of the record identified
	 *  the field index as a <br>float</br>.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as a <br>float</br>
	 */
	public float getFloat(int index) {
		checkIndex(index);
		return mapList[index].getFloat(mapIndex[index]);
	}


	/**
	 *  Returns the value of a field of the record identified
	 *  the field named as a <br>float</br>.
	 *
	 *@param  fieldName    Name of the field, must not be <code>null</code>.
	 *	@return  Value of the field as <br>float</br>
	 */
	public float getFloat(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getFloat(mapIndex[index]);
	}


	/**
	 *  Returns the value of a field of the record identified
	 *  the field index as a <br>short</br>.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as a <br>short</br>
	 */
	public short getShort(int index) {
		checkIndex(index);
		return mapList[index].getShort(mapIndex[index]);
	}




	/**
	 *  Returns the value of a field of the record identified
	 *  the field index as a <br>int</br>.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as a <br>int</br>
	 */
	public int getInt(int index) {
		checkIndex(index);
		return mapList[index].getInt(mapIndex[index]);
	}


	/**
	 *  Returns the value of a field of the record identified
	 *  the field index as a <br>long</br>.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as a <br>long</br>
	 */
	public long getLong(int index) {
		checkIndex(index);
		return mapList[index].getLong(mapIndex[index]);
	}

	/**
	 *  Returns the value of a field of the record identified
	 *  the field index as a {@link java.math.BigInteger}.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as a <br>BigInteger</br>
	 */
	public BigInteger getBigInteger(int index) {
		checkIndex(index);
		return mapList[index].getBigInteger(mapIndex[index]);
	}

	/**
	 *  Returns the value of a field of the record identified
	 *  the field index as a <br>double</br>.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as a <br>double</br>
	 */
	public double getDouble(int index) {
		checkIndex(index);
		return mapList[index].getDouble(mapIndex[index]);
	}


	/**
	 *  Returns the value of a field of the record identified
	 *  the field index as a {@link java.math.BigDecimal}.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as a <br>BigDecimal</br>
	 */
	public BigDecimal getBigDecimal(int index) {
		checkIndex(index);
		return mapList[index].getBigDecimal(mapIndex[index]);
	}

	/**
	 *  Returns the value of a field of the record identified
	 *  the field index as a date {@link java.util.Date}.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as a <br>Date</br>.
	 */
	public Date getDate(int index) {
		checkIndex(index);
		return mapList[index].getDate(mapIndex[index]);
	}

	/**
	 *  Returns the value of a field of the record identified
	 *  by index as a time {@link java.util.Date}.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as <code>java.util.Date</code>.
	 */
	public Date getTime(int index) {
		checkIndex(index);
		return mapList[index].getTime(mapIndex[index]);
	}

	/**
	 *  Returns the value of a field of the record identified
	 *  by index as a <br>byte</br> array.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as <code>byte[]</code>.
	 */
	public byte[] getByteArray(int index) {
		checkIndex(index);
		return mapList[index].getByteArray(mapIndex[index]);
	}

	/**
	 *  Returns the value of a field of the record identified
	 *  by index as a <br>char</br> array.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as <code>char[]</code>.
	 */
	public char[] getCharArray(int index) {
		checkIndex(index);
		return mapList[index].getCharArray(mapIndex[index]);
	}

	/**
	 * Returns the value of a field of the record identified by index as <code>InputStream</code>.
	 *  
	 *@param  index      Index of the field.
	 *	@return  Value of the field as <code>java.io.InputStream</code>
	 */
	public InputStream getBinaryStream(int index) {
		checkIndex(index);
		return mapList[index].getBinaryStream(mapIndex[index]);
	}

	/**
	 * Returns the value of a field of the record identified by index as <code>Reader</code>.
	 *  
	 *@param  index      Index of the field.
	 *	@return  Value of the field as <code>java.io.Reader</code>
	 */
	public Reader getCharacterStream(int index) {
		checkIndex(index);
		return mapList[index].getCharacterStream(mapIndex[index]);
	}

	/**
	 * Returns the value of a field of the record identified 
	 * by the given index as <code>JCoTable</code>.
	 *  
	 *@param  index      Index of the field.
	 *	@return  Value of the field as <code>JCoTable</code>
	 */
	public JCoTable getTable(int index) {
		checkIndex(index);
		return mapList[index].getTable(mapIndex[index]);
	}


	/**
	 *  Returns the value of a field of the record identified
	 *  by the given index as <code>JCoStructure</code>.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as <code>JCoStructure</code>.
	 */
	public JCoStructure getStructure(int index) {
		checkIndex(index);
		return mapList[index].getStructure(mapIndex[index]);
	}


	/**
	 *  Returns the value of a field of the record identified
	 *  by the given index as <br>XML encoded String</br>.
	 *
	 *@param  index      Index of the field.
	 *	@return  Value of the field as <code>String</code>.
	 */
	public String toXML(int index) {
		checkIndex(index);
		return mapList[index].toXML(mapIndex[index]);
	}


	/**
	 *  Returns the value of a field of the record identified
	 *  by the given name as <br>XML encoded String</br>.
	 *
	 *@param  fieldName      Name of the field, must not be <code>null</code>.
	 *	@return  Value of the field as <code>String</code>.
	 */
	public String toXML(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].toXML(mapIndex[index]);
	}

	/**
	 *  Returns the <br>JCoRecord</br> as a XML <br>String<br>.
	 *
	 *	@return The XML representation of this record.
	 */
	public String toXML() {
		return XMLWriter.createXMLDocument(this, name);
	}


	/**
	 *  Sets the <code>String</code> value of the field identified by 
	 *  the given index.<br>
	 *
	 *@param  index      index of the field.
	 *@param  value      <code>String</code> value to be set.
	 */
	public void setValue(int index, String value) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 *  Returns the name of the Java class of the field identified by the given name.
	 *
	 *@param  fieldName      name of the field, must not be <code>null</code>.
	 *@return The class name of the value Object.
	 */
	public String getClassNameOfValue(String fieldName) {
		int index = indexOf(fieldName);
		// The owning list is asked by field name, not by mapped position.
		return mapList[index].getClassNameOfValue(fieldName);
	}

  
	/**
	 *  Returns the value of the field identified by the given name.
	 *
	 *  @param  fieldName      name of the field, must not be <code>null</code>.
	 *  @return  Value of the field.
	 */
	public Object getValue(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getValue(mapIndex[index]);
	}


	/**
	 *  Returns the String value of the field identified by the given name.
	 *
	 *@param  fieldName      name of the field, must not be <code>null</code>.
	 *@return  Value of the field as <code>String</code>
	 */
	public String getString(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getString(mapIndex[index]);
	}


	/**
	 * Returns the value of a field of the record identified by the given
	 * name as char.
	 *
	 * @param  fieldName      Name of the field.
	 * @return  Value of the field as char.
	 */
	public char getChar(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getChar(mapIndex[index]);
	}


	/**
	 * Returns the value of a field of the record identified by the given
	 * name as short.
	 * 
	 * @param  fieldName      Name of the field.
	 * @return  Value of the field as short.
	 */
	public short getShort(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getShort(mapIndex[index]);
	}




	/**
	 * Returns the value of a field of the record identified by the given
	 * name as int.
	 * 
	 * @param  fieldName      Name of the field.
	 * @return  Value of the field as int.
	 */
	public int getInt(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getInt(mapIndex[index]);
	}


	/**
	 * Returns the value of a field of the record identified by the given
	 * name as long.
	 *
	 * @param  fieldName      Name of the field.
	 * @return  Value of the field as long.
	 */
	public long getLong(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getLong(mapIndex[index]);
	}


	/**
	 *  Returns the value of a field of the record identified
	 *  the field named as a  {@link java.math.BigInteger}.
	 *
	 *@param  fieldName    Name of the field, must not be <code>null</code>.
	 *	@return  Value of the field as a <br>BigInteger</br>
	 */
	public BigInteger getBigInteger(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getBigInteger(mapIndex[index]);
	}

	/**
	 * Returns the value of a field of the record identified by the given
	 * name as double.
	 * 
	 * @param  fieldName      Name of the field.
	 * @return  Value of the field as double.
	 */
	public double getDouble(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getDouble(mapIndex[index]);
	}

	
	/**
	 * Returns the value of a field of the record identified by the given
	 * name as BigDecimal.
	 *
	 * @param  fieldName      Name of the field.
	 * @return  Value of the field as BigDecimal.
	 */
	public BigDecimal getBigDecimal(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getBigDecimal(mapIndex[index]);
	}

	/**
	 *  Returns the value of a field of the record identified
	 *  by an identifier as date <br>java.util.Date</br>.
	 *
	 *@param  fieldName      name of the field, must not be <code>null</code>.
	 *	@return  Value of the field as <code>java.util.Date</code>.
	 */
	public Date getDate(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getDate(mapIndex[index]);
	}

	/**
	 *  Returns the value of a field of the record identified
	 *  by an identifier as time <br>java.util.Date</br>.
	 *
	 *@param  fieldName      name of the field, must not be <code>null</code>.
	 *	@return  Value of the field as <code>java.util.Date</code>.
	 */
	public Date getTime(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getTime(mapIndex[index]);
	}

	/**
	 *  Returns the value of a field of the record identified
	 *  by an identifier as <br>byte</br> array.
	 *
	 *@param  fieldName      name of the field, must not be <code>null</code>.
	 *	@return  Value of the field as <code>byte[]</code>.
	 */
	public byte[] getByteArray(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getByteArray(mapIndex[index]);
	}

	/**
	 *  Returns the value of a field of the record identified
	 *  by an identifier as <br>char</br> array.
	 *
	 *@param  fieldName      name of the field, must not be <code>null</code>.
	 *	@return  Value of the field as <code>char[]</code>.
	 */
	public char[] getCharArray(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getCharArray(mapIndex[index]);
	}
	
	/**
	 *  Returns the value of a field of the record identified by an identifier as <code>InputStream</code>.
	 *
	 *@param  fieldName      name of the field, must not be <code>null</code>.
	 *@return  Value of the field as <code>java.io.InputStream<code>
	 */
	public InputStream getBinaryStream(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getBinaryStream(mapIndex[index]);
	}

	/**
	 *  Returns the value of a field of the record identified by an identifier as <code>Reader</code>.
	 *
	 *@param  fieldName      name of the field, must not be <code>null</code>.
	 *	@return  Value of the field as <code>java.io.Reader<code>
	 */
	public Reader getCharacterStream(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getCharacterStream(mapIndex[index]);
	}

	/**
	 *  Returns the value of a field of the record identified 
	 *  by the given name as <code>JCoTable</code>.
	 *
	 *@param  fieldName      name of the field, must not be <code>null</code>.
	 *@return  Value of the field as <code>JCoTable</code>
	 */
	public JCoTable getTable(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getTable(mapIndex[index]);
	}


	/**
	 *  Returns the value of a field of the record identified
	 *  by the given name as <code>JCoStructure</code>.
	 *
	 *@param  fieldName      name of the field, must not be <code>null</code>.
	 *@return  Value of the field as <code>JCoStructure</code>
	 */
	public JCoStructure getStructure(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getStructure(mapIndex[index]);
	}


	/**
	 * Sets the <code>char</code> value of a field. The field is identified by
	 * the given index. 
	 *
	 * @param  index      index of the field.
	 * @param  value      <code>char</code> value to be set.
	 */
	public void setValue(int index, char value) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	/**
	 * Sets the <code>char[]</code> value of a field. The field is identified by
	 * the given index. 
	 *
	 *@param  index      index of the field.
	 *@param  value      <code>char[]</code> value to be set.
	 */
	public void setValue(int index, char[] value) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	/**
	 * Sets a part of the value of a char field. The field is identified by
	 * the given index. 
	 *
	 *@param  index      index of the field.
	 *@param  value      <code>char[]</code> value to be set.
	 *@param from start position of the source array
	 *@param length number of chars to set
	 */
	public void setValue(int index, char[] value, int from, int length) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value, from, length);
	}

	/**
	 * Sets the <code>short</code> value of a field. The field is identified by
	 * the given index.
	 *
	 * @param  index      index of the field.
	 * @param  value      <code>short</code> value to be set.
	 */
	public void setValue(int index, short value) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

    
	/**
	 * Sets the <code>int</code> value of a field. The field is identified by
	 * the given index.
	 *
	 * @param  index      index of the field.
     * @param  value      <code>int</code> value to be set.
	 */
	public void setValue(int index, int value) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	/**
	 * Sets the <code>long</code> value of a field. The field is identified by
  	 * the given index.
	 *
	 * @param  index      index of the field.
	 * @param  value      <code>long</code> value to be set.
	 */
	public void setValue(int index, long value) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	/**
	 * Sets the <code>double</code> value of a field. The field is identified by
  	 * the given index.
	 *
	 *@param  index      index of the field.
	 *@param  value      Value to be set as <code>double</code>.
	 */
	public void setValue(int index, double value) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 *  Sets the <code>byte[]</code> value of the field identified by the given index.
	 *
	 *@param  index      index of the field.
	 *@param  value      bytes to be set.
	 */
	public void setValue(int index, byte[] value) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 *  Sets the structure of the field identified by the given index.
	 *
	 *@param  index      index of the field.
	 *@param  value      Structure to be set.
	 */
	public void setValue(int index, JCoStructure value) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 *  Sets the table of the field identified by the given index.
	 *
	 *@param  index      index of the field.
	 *@param  value      Table to be set.
	 */
	public void setValue(int index, JCoTable value) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 *  Sets the data of the field identified by the given index.
	 *
	 *@param  index      index of the field.
	 *@param  value      Object to be set.
	 */
	public void setValue(int index, Object value) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 *  Sets the <code>String</code> value of a field identified by a given name.
	 *
	 *@param  name      name of the field, must not be <code>null</code>.
	 *@param  value      <code>String</code> value to be set.
	 */
	public void setValue(String name, String value) {
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 * Sets the <code>char[]</code> value of a field. The field is identified by
	 * the given name.
	 *
	 * @param  name      name of the field, must not be <code>null</code>.
	 * @param  value      <code>char[]</code> value to be set.
	 */
	public void setValue(String name, char[] value) {
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	/**
	 * Sets a part of the value of a char field. The field is identified by
	 * the given name.
	 *
	 * @param  name      name of the field, must not be <code>null</code>.
	 * @param  value      <code>char[]</code> value to be set.
	 * @param from start position of the source array
	 * @param length number of chars to set
	 */
	public void setValue(String name, char[] value, int from, int length) {
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value, from, length);
	}

	/**
	 * Sets the <code>char</code> value of a field. The field is identified by
	 * the given name.
	 *
	 * @param  name      name of the field, must not be <code>null</code>.
	 * @param  value      <code>char</code> value to be set.
	 */
	public void setValue(String name, char value) {
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 * Sets the <code>short</code> value of a field. The field is identified by
	 * the given name.
	 *
	 * @param  name      name of the field, must not be <code>null</code>.
	 * @param  value      <code>short</code> value to be set.
	 */
	public void setValue(String name, short value) {
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 *  Sets the <code>int</code> value of a field. The field is identified by
	 *  the given name.
	 *
	 *  @param  name      name of the field, must not be <code>null</code>.
	 *  @param  value      <code>int</code> value to be set.
	 */
	public void setValue(String name, int value) {
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	/**
	 * Sets the <code>long</code> value of a field. The field is identified by
	 * the given name.
	 *
	 * @param  name      name of the field, must not be <code>null</code>.
	 * @param  value      <code>long</code> value to be set.
	 */
	public void setValue(String name, long value) {
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

	/**
	 * Sets the <code>double</code> value of a field. The field is identified by
	 * the given name.
	 *
	 * @param  name      name of the field, must not be <code>null</code>.
	 * @param  value      <code>double</code> value to be set.
	 */
	public void setValue(String name, double value) {
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 * Sets the float Value of a field. The field is identified by
	 * the given index.
	 * 
	 * @param  index      index of the field.
	 * @param  value      <code>float</code> value to set.
	 */
	public void setValue(int index, float value) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 * Sets the float Value of a field. The field is identified by
	 * the given name.
	 * 
	 * @param  name      name of the field, must not be <code>null</code>.
	 * @param  value      <code>float</code> value to set.
	 */
	public void setValue(String name, float value) {
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 *  Sets the <code>BigDecimal</code> value of the field identified by the given index.
	 *
	 *@param  index      index of the field.
	 *@param  value      Value to be set.
	 */
	public void setValue(int index, BigDecimal value) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 *  Sets the <code>BigDecimal</code> value of the field identified by the given name.
	 *
	 *  @param  name      name of the field, must not be <code>null</code>.
	 *@param  value      Value to be set.
	 */
	public void setValue(String name, BigDecimal value) {
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 * Sets a <code>byte</code> value of a field. The field is identified by
	 * the given index.
	 * 
	 * @param  index      index of the field.
	 */
	public void setValue(int index, byte value) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], value);
	}

	
	/**
	 * Sets a <code>byte</code> value of a field. The field is identified by
	 * the given name.
	 * 
	 * @param  name      name of the field, must not be <code>null</code>.
	 */
	public void setValue(String name, byte value) {
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}

    
	/**
	 *  Sets the data of the field identified by the given name.
	 *
	 *  @param  name      name of the field, must not be <code>null</code>.
	 *@param  value     bytes to be set.
	 */
	public void setValue(String name, byte[] value) {
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 *  Sets the structure of the field identified by the given name.
	 *
	 *  @param  name      name of the field, must not be <code>null</code>.
	 *@param  value      Structure to be set.
	 */
	public void setValue(String name, JCoStructure value) {
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 *  Sets the table of the field identified by the given name.
	 *
	 *  @param  name      name of the field, must not be <code>null</code>.
	 *@param  value      Table to be set.
	 */
	public void setValue(String name, JCoTable value) {
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 *  Sets the data of the field identified by the given name.
	 *
	 *  @param  name      name of the field, must not be <code>null</code>.
	 *@param  value      Object to be set.
	 */
	public void setValue(String name, Object value) {
		int index = indexOf(name);
		mapList[index].setValue(mapIndex[index], value);
	}


	/**
	 * Returns the value of a field of the record identified by the given
	 * name as JCoAbapObject.
	 *
	 * @param  fieldName      Name of the field.
	 * @return  Value of the field as JCoAbapObject.
	 */
	public JCoAbapObject getAbapObject(String fieldName) {
		int index = indexOf(fieldName);
		return mapList[index].getAbapObject(mapIndex[index]);
	}

	/**
	 * Returns the value of a field of the record identified
	 * by the given index as <code>JCoAbapObject</code>.
	 * 
	 * @param index
	 *            Index of the field.
	 * @return Value of the field as JCoAbapObject.
	 */
	public JCoAbapObject getAbapObject(int index) {
		checkIndex(index);
		return mapList[index].getAbapObject(mapIndex[index]);
	}


	/**
	 * Sets the ABAP object to the specified field.
	 * 
	 * @param fieldName
	 * @param abapObject
	 */
	public void setValue(String fieldName, JCoAbapObject abapObject) {
		int index = indexOf(fieldName);
		mapList[index].setValue(mapIndex[index], abapObject);
	}

	/**
	 * Sets the ABAP object to the specified field.
	 * 
	 * @param index
	 * @param abapObject
	 */
	public void setValue(int index, JCoAbapObject abapObject) {
		checkIndex(index);
		mapList[index].setValue(mapIndex[index], abapObject);
	}

	/**
	 * Returns the initialization state of a field (or JCoTable, JCoStructure, or JCoAbapObject).
	 *
	 * @param fieldName for this named field.
	 * @return the initialization state of the field.
	 */
	public boolean isInitialized(String fieldName)
	{
		int index = indexOf(fieldName);
		return mapList[index].isInitialized(mapIndex[index]);
	}

	/**
	 * Returns the initialization state of a field (or JCoTable, JCoStructure, or JCoAbapObject).
	 *
	 * @param index for this index-numbered field.
	 * @return the initialization state of the field.
	 */
	public boolean isInitialized(int index)
	{
		checkIndex(index);
		return mapList[index].isInitialized(mapIndex[index]);
	}

	/**
	 * Returns an iterator over the fields of this record.
	 * 
	 * @return the Iterator over the JCoField objects
	 */
	public Iterator<JCoField> iterator() {
		// Each call creates a fresh iterator over this record.
		return new DefaultFieldIterator(this);
	}

	/**
	 * Returns an iterator over the fields of this record.
	 *
	 * @return the Iterator over the JCoField objects.
	 */
	public JCoFieldIterator getFieldIterator() {
		return new DefaultFieldIterator(this);
	}



	/**
	 *  Gets the list of all possible ABAP exceptions of this request or response.
	 *
	 *@return  Array of abap exceptions, may be <code>null</code>
	 */
	public AbapException[] getExceptionList() {
		// Returns the stored array itself, which may be null.
		return exceptions;
	}


	/**
	 *  Gets a copy of the ABAP exception with the given key.
	 *
	 *	@param  key       Key of an ABAP exception, compared ignoring case
	 *@return  Abap exception that matches the key or null if no matching exception is found
	 */
	public AbapException getException(String key) {
		// Without a declared exception list, every key yields null.
		if (exceptions == null)
			return(null);
		for (int i = 0; i < exceptions.length; i++) {
			// The first match wins. Keys compare ignoring case, and a null key matches nothing.
			// Entries and their keys must be non-null.
			if (exceptions[i].getKey().equalsIgnoreCase(key)) {
				AbapException ex = exceptions[i];
				// Returns a new exception so callers cannot alter the stored one. A null message
				// is replaced by the key.
				return(new AbapException(ex.getKey(), (ex.getMessage() == null ? ex.getKey(): ex.getMessage())));
			}
		}
		return(null);
	}


	/**
	 *  Returns a <br>String<br> object with the definition of a structured object
	 *
	 *@return    <br>String<br> object with the definition of a structured object
	 */
	public String toString() {

		// Renders an ASCII table: a separator line, the upper-cased name, then field names, byte
		// offset digits and values, each row closed by the separator.
		JCoListMetaData metaData = getListMetaData();
		StringBuilder buf = new StringBuilder(200);
		String iname;
		String temp;
		int ilength = 0;


		buf.append('|');
		for (int index = 0; index < size; index++) {
			switch (metaData.getType(index)) {
				// fields shown as hex digits take four columns per byte
				case JCoMetaData.TYPE_BCD : 
				case JCoMetaData.TYPE_BYTE : 
				case JCoMetaData.TYPE_FLOAT :
				case JCoMetaData.TYPE_INT : 
				case JCoMetaData.TYPE_INT2 : 
				case JCoMetaData.TYPE_INT1 : 
				case JCoMetaData.TYPE_INT8 : {
					// These casts require each list to be an AbstractRecord.
					ilength = ((AbstractRecord)mapList[index]).metaData.blength[mapIndex[index]];
					for (int i = 0; i < ilength; i++) {
						buf.append("----");
					}
				break;
				}
				case JCoMetaData.TYPE_STRUCTURE : 
				case JCoMetaData.TYPE_STRING : 
				case JCoMetaData.TYPE_XSTRING : 
				case JCoMetaData.TYPE_TABLE : {
					int length = metaData.getName(index).length();
					for (int i = 0; i < length; i++) {
						buf.append('-');
					}
					break;
				}
				default : {
					ilength = ((AbstractRecord)mapList[index]).metaData.blength[mapIndex[index]];
					for (int i = 0; i < ilength; i++) {
						buf.append('-');
					}
					break;
				}
			}
			buf.append('|');
		}
		// Saved before the line break so the same separator can close each later row.
		String lineString = buf.toString();

		buf.append(JCoRuntime.CRLF);
		buf.append("|");
		// Upper-casing with the English locale keeps the output independent of the default locale.
		buf.append(name.toUpperCase(Locale.ENGLISH));
		buf.append(JCoRuntime.CRLF);
		buf.append(lineString);
		buf.append(JCoRuntime.CRLF);

		for (int index = 0; index < size; index++) {
			iname = metaData.getName(index);
			switch (metaData.getType(index)) {
				case JCoMetaData.TYPE_BCD : 
				case JCoMetaData.TYPE_BYTE : 
				case JCoMetaData.TYPE_FLOAT :
				case JCoMetaData.TYPE_INT : 
				case JCoMetaData.TYPE_INT2 : 
				case JCoMetaData.TYPE_INT1 : 
				case JCoMetaData.TYPE_INT8 : {
					// A 4-byte INT field gets 16 columns, matching the 16 dashes in its separator.
					ilength = 4 * ((AbstractRecord)mapList[index]).metaData.blength[mapIndex[index]];
					break;
				}
				case JCoMetaData.TYPE_STRUCTURE : 
				case JCoMetaData.TYPE_STRING : 
				case JCoMetaData.TYPE_XSTRING : 
				case JCoMetaData.TYPE_TABLE : {
					 // Variable-length and nested fields are sized by their name alone.
					 ilength = iname.length();
					break;
				}
				default : {
					ilength = ((AbstractRecord)mapList[index]).metaData.blength[mapIndex[index]];
					break;
				}
			}
			// Names longer than the column are cut to fit, then padded with spaces to the column
			// width.
			if (iname.length() > ilength) {
				iname = iname.substring(0, ilength);
			}
			buf.append("|");
			buf.append(iname);
			for (int i = iname.length(), length = ilength; i < length; i++) {
				buf.append(' ');
			}
		}
		buf.append('|');
		buf.append(JCoRuntime.CRLF);
		buf.append(lineString);
		buf.append(JCoRuntime.CRLF);

		buf.append('|');
		for (int index = 0; index < size; index++) {
			AbstractRecord r;
			int rIdx;
			switch (metaData.getType(index)) {
				case JCoMetaData.TYPE_BCD : 
				case JCoMetaData.TYPE_BYTE : 
				case JCoMetaData.TYPE_FLOAT : 
				case JCoMetaData.TYPE_INT : 
				case JCoMetaData.TYPE_INT2 :
				case JCoMetaData.TYPE_INT1 : 
				case JCoMetaData.TYPE_INT8 : {
					r = (AbstractRecord)mapList[index];
					rIdx = mapIndex[index];
					// Each byte gets the last digit of its offset, right-aligned in a four-column
					// cell. A field at offset 8 with length 4 prints "   8   9   0   1".
					for (int i = r.metaData.boffset[rIdx], length = r.metaData.boffset[rIdx] + r.metaData.blength[rIdx]; i < length; i++) {
						buf.append("   ");
						buf.append(i % 10);
					}
					break;
				}

				case JCoMetaData.TYPE_STRUCTURE : 
				case JCoMetaData.TYPE_STRING : 
				case JCoMetaData.TYPE_XSTRING : 
				case JCoMetaData.TYPE_TABLE : {
					int length = metaData.getName(index).length();
					for (int i = 0; i < length; i++) {
						buf.append(' ');
					}
					break;
				}

				default : {
					r = (AbstractRecord)mapList[index];
					rIdx = mapIndex[index];
					for (int i = r.metaData.boffset[rIdx], length = r.metaData.boffset[rIdx] + r.metaData.blength[rIdx]; i < length; i++) {
						// Here each byte gets one column, so a field at offset 8 with length 3
						// prints "890".
						buf.append(i % 10);
					}
					break;
				}
			}
			buf.append('|');
		}

		buf.append(JCoRuntime.CRLF);
		buf.append(lineString);
		buf.append(JCoRuntime.CRLF);

		buf.append('|');
		for (int index = 0; index < size; index++) {
			switch (metaData.getType(index)) {
				case JCoMetaData.TYPE_BCD : 
				case JCoMetaData.TYPE_BYTE : 
				case JCoMetaData.TYPE_FLOAT :
				case JCoMetaData.TYPE_INT : 
				case JCoMetaData.TYPE_INT2 : 
				case JCoMetaData.TYPE_INT1 : 
				case JCoMetaData.TYPE_INT8 : {
					AbstractRecord r = (AbstractRecord)mapList[index];
					int rIdx = mapIndex[index];
					buf.append(r.decodeHEX(rIdx));
					break;
				}

				case JCoMetaData.TYPE_STRUCTURE : 
				case JCoMetaData.TYPE_TABLE : {
					buf.append(metaData.getName(index));
					break;
				}

				case JCoMetaData.TYPE_STRING : 
				case JCoMetaData.TYPE_XSTRING : {
					try {
						temp = getString(index);
						ilength = metaData.getName(index).length();
						// A null string is shown as "null". The text is then cut or padded to the
						// length of the field name.
						if (temp == null) {
							temp = "null";
						}
						if (temp.length() > ilength) {
							temp = temp.substring(0, ilength);
						}
						buf.append(temp);
						for (int i = temp.length(); i < ilength; i++) {
							buf.append(' ');
						}
					}
					catch (ConversionException ex) {
						// leave the cell empty
					}
					break;
				}

				default : {
					// These values are appended as returned, without padding or truncation, so
					// alignment holds only when the string fits the column.
					buf.append(mapList[index].getString(mapIndex[index]));
					break;
				}
			}
			buf.append('|');
		}

		buf.append(JCoRuntime.CRLF);
		buf.append(lineString);
		buf.append(JCoRuntime.CRLF);

		return buf.toString();
	}


	/**
	 * Writes the value of the field with the given index into a given <code>Writer</code> stream.
	 *
	 * @param  index      index of the field that is written.
	 * @param	   writer       The Writer object into which the field value is written
	 * @return     The <code>Writer</code> object returned by the parameter list.
	 * @throws IOException   propagates any I/O exception that occurs.
	 */
	public Writer write(int index, Writer writer) throws IOException {
		checkIndex(index);
		// Returns whatever writer the owning list returns.
		return mapList[index].write(mapIndex[index], writer);
	}
  
	/**
	 * Writes the value of the field with the given name into a given <code>Writer</code> stream.
	 *
	 * @param  fieldName      Name of the field, must not be <code>null</code>.
	 * @param	   writer       The Writer object into which the field value is written
	 * @return     The <code>Writer</code> object returned by the parameter list.
	 * @throws IOException   propagates any I/O exception that occurs.
	 */
	public Writer write(String fieldName, Writer writer) throws IOException {
		int index = indexOf(fieldName);
		return mapList[index].write(mapIndex[index], writer);
	}

	/**
	 * Read-only metadata view over the enclosing record. Every query maps the flat index through
	 * mapList and mapIndex to the owning list's metadata. Adding fields, renaming and cloning
	 * throw UnsupportedOperationException.
	 */
	class ResponseRequestMetadata implements JCoListMetaData {

		private static final long serialVersionUID = 20050909001L;

		public void add(String pname, int ptype, int nucByteLength, int ucByteLength, int flags) {
			throw new UnsupportedOperationException("MetaData for a JCoRequest or a JCoResponse cannot be modified at all.");
		}

		public void add(String pname, int ptype, JCoRecordMetaData recordMetaData, int flags) {
			throw new UnsupportedOperationException("MetaData for a JCoRequest or a JCoResponse cannot be modified at all.");
		}

		public void add(String pname, int ptype, int nucByteLength, int ucByteLength, int decimals, String defaults, String description, int flags, Object tabMetaData, JCoExtendedFieldMetaData extended) {
			throw new UnsupportedOperationException("MetaData for a JCoRequest or a JCoResponse cannot be modified at all.");
		}

		public void add(String pname, int ptype, int nucByteLength, int ucByteLength, int decimals, String defaults, String description, int flags, Object tabMetaData, String tableFieldName, JCoExtendedFieldMetaData extended) {
			throw new UnsupportedOperationException("MetaData for a JCoRequest or a JCoResponse cannot be modified at all.");
		}

		public Object clone() {
			throw new UnsupportedOperationException();
		}

		public String getDefault(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().getDefault(mapIndex[index]);
		}

		public String getDefault(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getDefault(mapIndex[index]);
		}

		public boolean isChanging(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().isChanging(mapIndex[index]);
		}

		public boolean isChanging(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isChanging(mapIndex[index]);
		}

		public boolean isException(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().isException(mapIndex[index]);
		}

		public boolean isException(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isException(mapIndex[index]);
		}

		public boolean isExport(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().isExport(mapIndex[index]);
		}

		public boolean isExport(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isExport(mapIndex[index]);
		}

		public boolean isImport(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().isImport(mapIndex[index]);
		}

		public boolean isImport(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isImport(mapIndex[index]);
		}

		public boolean isOptional(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().isOptional(mapIndex[index]);
		}

		public boolean isOptional(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isOptional(mapIndex[index]);
		}

		public int getByteLength(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().getByteLength(mapIndex[index]);
		}

		public int getByteLength(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getByteLength(mapIndex[index]);
		}

		/**
		 * Strings, xstrings, structures, tables and ABAP objects report length 0. Every other type
		 * reports its byte length.
		 */
		public int getLength(int index) {
			checkIndex(index);
			switch(getType(index)) {
				case JCoMetaData.TYPE_ABAPOBJECT : return(0);
				case JCoMetaData.TYPE_STRUCTURE : return(0);
				case JCoMetaData.TYPE_STRING : return(0);
				case JCoMetaData.TYPE_XSTRING : return(0);
				case JCoMetaData.TYPE_TABLE : return(0);
			}
			return(getByteLength(index));
		}

		public int getLength(String fieldName) {
			return(getLength(indexOf(fieldName)));
		}

		public String getClassNameOfField(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().getClassNameOfField(mapIndex[index]);
		}

		public String getClassNameOfField(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getClassNameOfField(mapIndex[index]);
		}

		public int getDecimals(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().getDecimals(mapIndex[index]);
		}

		public int getDecimals(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getDecimals(mapIndex[index]);
		}

		public String getDescription(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().getDescription(mapIndex[index]);
		}

		public String getDescription(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getDescription(mapIndex[index]);
		}

		public JCoExtendedFieldMetaData getExtendedFieldMetaData(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().getExtendedFieldMetaData(mapIndex[index]);
		}

		public JCoExtendedFieldMetaData getExtendedFieldMetaData(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getExtendedFieldMetaData(mapIndex[index]);
		}

		public int getFieldCount() {
			return(size);
		}

		public String getName() {
			return name;
		}

		public String getName(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().getName(mapIndex[index]);
		}

		public JCoRecordMetaData getRecordMetaData(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().getRecordMetaData(mapIndex[index]);
		}

		public JCoRecordMetaData getRecordMetaData(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getRecordMetaData(mapIndex[index]);
		}

		public String getRecordTypeName(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().getRecordTypeName(mapIndex[index]);
		}

		public String getRecordFieldName(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getRecordFieldName(mapIndex[index]);
		}

		public String getRecordFieldName(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().getRecordFieldName(mapIndex[index]);
		}

		public String getRecordTypeName(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getRecordTypeName(mapIndex[index]);
		}

		public int getType(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().getType(mapIndex[index]);
		}

		public int getType(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getType(mapIndex[index]);
		}

		public String getTypeAsString(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().getTypeAsString(mapIndex[index]);
		}

		public String getTypeAsString(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getTypeAsString(mapIndex[index]);
		}

		public int getUnicodeByteLength(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().getUnicodeByteLength(mapIndex[index]);
		}

		public int getUnicodeByteLength(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().getUnicodeByteLength(mapIndex[index]);
		}

		/**
		 * Absence is detected through the IllegalArgumentException from indexOf, so a null name
		 * also yields false.
		 */
		public boolean hasField(String fieldName) {
			try {
				indexOf(fieldName);
				return(true);
			} catch (IllegalArgumentException ex) {
				return false;
			}
		}

		public int indexOf(String fieldName) {
			return(AbstractRequestResponse.this.indexOf(fieldName));
		}

		/**
		 * The view is always locked. lock below does nothing because the view can never change.
		 */
		public boolean isLocked() {
			return true;
		}

		public boolean isNestedType1Structure(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().isNestedType1Structure(mapIndex[index]);
		}

		public boolean isNestedType1Structure(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isNestedType1Structure(mapIndex[index]);
		}

		public boolean isStructure(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().isStructure(mapIndex[index]);
		}

		public boolean isStructure(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isStructure(mapIndex[index]);
		}

		public boolean isTable(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().isTable(mapIndex[index]);
		}

		public boolean isTable(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isTable(mapIndex[index]);
		}

		public boolean isAbapObject(String fieldName) {
			int index = indexOf(fieldName);
			return mapList[index].getListMetaData().isAbapObject(mapIndex[index]);
		}

		public boolean isAbapObject(int index) {
			checkIndex(index);
			return mapList[index].getListMetaData().isAbapObject(mapIndex[index]);
		}

		public void lock() {
		}

		/**
		 * Hashing only the name keeps equal views hashing alike, since equals requires equal
		 * names.
		 */
		public int hashCode() {
			return name.hashCode();
		}

		/**
		 * Compares only with another request/response view. Field types, both byte lengths, names
		 * and decimals must match position by position. Which list a field belongs to and its
		 * direction flags are not compared.
		 */
		public boolean equals(Object obj) {
			if ((obj == null) || !(obj instanceof ResponseRequestMetadata))
				return(false);
			ResponseRequestMetadata m = (ResponseRequestMetadata)obj;
			int fieldCount;
			// fieldCount is assigned only when the names match, which is the only path that reads
			// it.
			if (!name.equals(m.getName()) || (fieldCount = getFieldCount()) != m.getFieldCount())
				return(false);
			for (int i = 0; i < fieldCount; ++i) {
				if (getType(i) != m.getType(i))
					return false;
				if (getUnicodeByteLength(i) != m.getUnicodeByteLength(i))
					return false;
				if (getByteLength(i) != m.getByteLength(i))
					return false;
				if (!getName(i).equals(m.getName(i)))
					return false;
				if (getDecimals(i) != m.getDecimals(i))
					return false;
				// Record type names of structure and table fields must both be null or be equal.
				if (isStructure(i) || isTable(i)) {
					Object o1 = getRecordTypeName(i);
					Object o2 = m.getRecordTypeName(i);
					if ((o1 != null) && (o2 != null)) {
						if (!o1.equals(o2))
							return false;
					}
					else if (o1 != o2)
						return false;
				}
			}
			return(true);
		}

		public void setName(String name) {
			throw new UnsupportedOperationException("MetaData for a JCoRequest or a JCoResponse cannot be modified at all.");
		}

	}

}
