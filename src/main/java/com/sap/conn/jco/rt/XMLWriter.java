/*
 * Turns a JCoRecord into XML text by recursion: appendRecord writes an opening tag, then the
 * fields through appendField, then the closing tag. Structure, table and ABAP object fields
 * recurse back into appendRecord, and createXMLDocument puts the UTF-8 header in front. Text
 * values are escaped character by character.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoTable;

// records as XML: one element per field, table rows as <item>, '/' in names written as "_-"
final class XMLWriter {

	private XMLWriter() {
	}

	static final String HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

	static String createXMLDocument(JCoRecord record, String name) {
		return appendRecord(new StringBuilder(256).append(HEADER), record, name).toString();
	}

	static StringBuilder tag(StringBuilder b, String name, boolean close) {
		// A null name gives RECORD; for example, the name "/ABC/X" is written as "_-ABC_-X".
		return b.append(close ? "</" : "<").append(name == null ? "RECORD" : name.replace("/", "_-")).append('>');
	}

	static StringBuilder appendRecord(StringBuilder b, JCoRecord record, String name) {
		tag(b, name, false);
		if (record instanceof JCoTable) {
			JCoTable t = (JCoTable) record;
			// The row cursor is saved and restored after the loop so callers keep their current
			// row; an empty table gives only the open and close tags.
			int pos = t.getRow();
			for (int r = 0; r < t.getNumRows(); r++) {
				t.setRow(r);
				appendFields(tag(b, "item", false), record);
				tag(b, "item", true);
			}
			if (t.getNumRows() > 0)
				t.setRow(pos);
		}
		else
			appendFields(b, record);
		return tag(b, name, true);
	}

	private static void appendFields(StringBuilder b, JCoRecord record) {
		for (int i = 0; i < record.getFieldCount(); i++)
			appendField(b, record, i);
	}

	static StringBuilder appendField(StringBuilder b, JCoRecord record, int index) {
		JCoMetaData md = record.getMetaData();
		String name = md.getName(index);
		int t = md.getType(index);
		if (t == JCoMetaData.TYPE_STRUCTURE || t == JCoMetaData.TYPE_TABLE || t == JCoMetaData.TYPE_ABAPOBJECT) {
			JCoRecord r = (JCoRecord) record.getValue(index);
			// A null nested record is written as an empty element pair.
			return r == null ? tag(tag(b, name, false), name, true) : appendRecord(b, r, name);
		}
		String s = record.getString(index);
		tag(b, name, false);
		// A null string gives an empty element; the five XML special characters are escaped so
		// values cannot break the markup.
		for (int i = 0; s != null && i < s.length(); i++) {
			char c = s.charAt(i);
			b.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;" : c == '\'' ? "&apos;" : String.valueOf(c));
		}
		return tag(b, name, true);
	}
}
