/*
 * Declares read-only figures for one destination: last activity time, pool capacity, peak limit,
 * counts of used, pooled and waiting, and the highest used count.
 */
package com.sap.conn.jco.monitor;

import java.util.List;

// the pool and connections of one destination
public interface JCoDestinationMonitor
{
  String getDestinationID();

  long getLastActivityTimestamp();

  int getPoolCapacity();

  int getPeakLimit();

  int getUsedConnectionCount();

  int getPooledConnectionCount();

  int getMaxUsedCount();

  int getWaitingThreadCount();

  List<? extends JCoConnectionData> getConnectionsData();
}
