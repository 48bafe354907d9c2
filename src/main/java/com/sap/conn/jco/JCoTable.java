/*
 * A record with a row cursor, moved by setRow, firstRow and nextRow; appendRow and deleteRow
 * change the set of rows.
 */
package com.sap.conn.jco;

public interface JCoTable extends JCoRecord {
	JCoRecordMetaData getRecordMetaData();
	int getNumRows();
	int getRow();
	void setRow(int row);
	void firstRow();
	boolean nextRow();
	void appendRow();
	void deleteRow();
}
