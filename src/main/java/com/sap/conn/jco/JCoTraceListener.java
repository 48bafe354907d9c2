/*
 * Callback added through JCo.addTraceListener, receiving trace messages together with their level.
 */
package com.sap.conn.jco;

public interface JCoTraceListener
{
  void trace(int traceLevel, String message);
}
