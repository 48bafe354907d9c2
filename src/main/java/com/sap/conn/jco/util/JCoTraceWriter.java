package com.sap.conn.jco.util;

// a sink of the runtime's trace; getTraceLevel() adds the levels it wants to the runtime's level
public interface JCoTraceWriter
{
  /**
   * 0 adds no levels beyond the runtime's own.
   */
  int getTraceLevel();

  void trace(int traceLevel, String message);
}
