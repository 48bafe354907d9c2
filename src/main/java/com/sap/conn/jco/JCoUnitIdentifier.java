package com.sap.conn.jco;

/** Identifies a background unit: 16 bytes as 32 hex characters, and whether it is queued. */
public interface JCoUnitIdentifier {
	enum Type {
		TRANSACTIONAL, QUEUED
	}

	String getID();

	Type getType();
}
