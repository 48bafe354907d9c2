/*
 * Lets handler code read the attributes of the connection a call arrived on.
 */
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoAttributes;

public interface JCoServerContextInfo
{
  JCoAttributes getConnectionAttributes();
}
