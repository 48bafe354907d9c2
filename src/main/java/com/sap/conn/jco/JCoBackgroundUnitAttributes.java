package com.sap.conn.jco;

/** Attributes of a background (bgRFC) unit. */
public interface JCoBackgroundUnitAttributes {
}
