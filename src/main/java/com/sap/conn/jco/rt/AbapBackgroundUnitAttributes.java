/*
 * An attributes object with no state of its own; only code in this package can create one.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoBackgroundUnitAttributes;

public class AbapBackgroundUnitAttributes implements JCoBackgroundUnitAttributes {
	AbapBackgroundUnitAttributes() {
	}
}
