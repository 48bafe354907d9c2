package com.sap.conn.jco;

/** Extra per-field metadata a caller may attach; the runtime only stores it. */
public interface JCoExtendedFieldMetaData {
}
