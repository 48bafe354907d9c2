package com.sap.conn.jco;

// call counts, bytes and times of the calls over a destination or a server
public interface JCoThroughput
{
  long getNumberOfCalls();

  long getSentBytes();

  long getReceivedBytes();

  long getTotalTime();

  long getMinTime();

  long getMaxTime();
}
