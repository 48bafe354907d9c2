/*
 * Stores a table as growable arrays of rows, each row a char buffer plus an object array. The
 * inherited data and odata point at the current row, so AbstractRecord's field accessors read and
 * write that row. setRow moves the cursor; appendRow, deleteRow and clear change the set of rows;
 * and field access fails on an empty table through checkIndex. copyFrom with another table copies
 * all of its rows, while copyValues gives this table its own copy of every row.
 */
package com.sap.conn.jco.rt;

import java.util.Arrays;

import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoTable;

// rows in tableDataRows/tableOdataRows; data and odata are the current row's
public class DefaultTable extends AbstractRecord implements JCoTable {

	Object[][] tableOdataRows;
	/**
	 * The cursor; meaningful only when numRows is above 0, and it is 0 after clear.
	 */
	int row;

	public DefaultTable(JCoRecordMetaData metaData) {
		super(metaData);
		clear();
	}

	void checkIndex(int index) {
		super.checkIndex(index);
		// Field access needs a current row, so an empty table rejects every index.
		checkNotEmpty();
	}

	private void checkNotEmpty() {
		if (numRows == 0)
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Table " + metaData.getName() + " has no rows");
	}

	public JCoRecordMetaData getRecordMetaData() {
		return (JCoRecordMetaData) metaData;
	}

	public int getNumRows() {
		return numRows;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		if (row < 0 || row >= numRows)
			throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Row " + row + " out of range, table "
				+ metaData.getName() + " has " + numRows + " rows");
		this.row = row;
		// Re-pointing data and odata is what makes the inherited getters and setters act on this
		// row.
		data = tableDataRows[row];
		odata = tableOdataRows[row];
	}

	public void firstRow() {
		// Does nothing on an empty table instead of throwing.
		if (numRows > 0)
			setRow(0);
	}

	public boolean nextRow() {
		// Returns false at the last row and leaves the cursor there.
		if (row + 1 >= numRows)
			return false;
		setRow(row + 1);
		return true;
	}

	public void appendRow() {
		if (numRows == tableDataRows.length) {
			// Capacity doubles when full, 4 to 8 to 16; clear starts it at 4, so doubling never
			// yields 0.
			tableDataRows = Arrays.copyOf(tableDataRows, 2 * numRows);
			tableOdataRows = Arrays.copyOf(tableOdataRows, 2 * numRows);
		}
		// A fresh row, set to its initial values by initData, which works on the data and odata
		// just assigned.
		tableDataRows[numRows] = data = new char[metaData.recLength];
		tableOdataRows[numRows] = odata = new Object[metaData.numOdata];
		initData();
		// The new row becomes the current one.
		row = numRows++;
	}

	// deletes the current row; the row after it becomes the current one
	public void deleteRow() {
		checkNotEmpty();
		// Shifts the rows after the cursor down one slot: deleting row 1 of 3 moves row 2 to slot
		// 1 and nulls slot 2, and the cursor stays at 1, now the former row 2.
		System.arraycopy(tableDataRows, row + 1, tableDataRows, row, numRows - row - 1);
		System.arraycopy(tableOdataRows, row + 1, tableOdataRows, row, numRows - row - 1);
		tableDataRows[--numRows] = null;
		tableOdataRows[numRows] = null;
		// Deleting the only row resets capacity and cursor through clear; deleting the last of
		// several moves the cursor back one.
		if (numRows == 0)
			clear();
		else
			setRow(Math.min(row, numRows - 1));
	}

	public void clear() {
		tableDataRows = new char[4][];
		tableOdataRows = new Object[4][];
		numRows = row = 0;
		data = null;
		odata = null;
	}

	public int copyFrom(JCoRecord source) {
		// A table copied onto itself skips this branch and is copied field by field into its
		// current row.
		if (source instanceof DefaultTable && source != this) {
			DefaultTable t = (DefaultTable) source;
			// The source's cursor moves while copying and is restored afterwards; n ends as the
			// result of the last row's copy, or 0 for an empty source.
			int pos = t.row, n = 0;
			clear();
			for (int r = 0; r < t.numRows; r++) {
				t.setRow(r);
				appendRow();
				n = super.copyFrom(t);
			}
			if (t.numRows > 0)
				t.setRow(pos);
			return n;
		}
		// Any other record goes into the current row, created first if the table is empty.
		if (numRows == 0)
			appendRow();
		return super.copyFrom(source);
	}

	// every row copied once; the current row is then the copy's
	void copyValues() {
		// Builds new outer arrays of the same capacity and a copy of each row, so no row array is
		// shared with the previous arrays afterwards.
		char[][] d = tableDataRows;
		Object[][] o = tableOdataRows;
		tableDataRows = new char[d.length][];
		tableOdataRows = new Object[o.length][];
		for (int r = 0; r < numRows; r++) {
			tableDataRows[r] = d[r].clone();
			tableOdataRows[r] = deepCopy(o[r]);
		}
		// Re-points data and odata at the copies of the current row.
		if (numRows > 0)
			setRow(row);
	}

	public boolean equals(Object obj) {
		// Compares metadata, row count and every row's chars and objects; the cursor position does
		// not count.
		if (!(obj instanceof DefaultTable) || !metaData.equals(((DefaultTable) obj).metaData) || ((DefaultTable) obj).numRows != numRows)
			return false;
		DefaultTable t = (DefaultTable) obj;
		for (int r = 0; r < numRows; r++)
			if (!Arrays.equals(tableDataRows[r], t.tableDataRows[r]) || !Arrays.deepEquals(tableOdataRows[r], t.tableOdataRows[r]))
				return false;
		return true;
	}

	public int hashCode() {
		// Uses only metadata and row count, both of which equals compares, so equal tables hash
		// alike.
		return 31 * metaData.hashCode() + numRows;
	}
}
