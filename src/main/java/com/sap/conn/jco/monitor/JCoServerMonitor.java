/*
 * Declares read-only figures for one named server: its connection counts, its server thread
 * counts, the data of its connections and its current state.
 */
package com.sap.conn.jco.monitor;

import java.util.List;

import com.sap.conn.jco.server.JCoServerState;

public interface JCoServerMonitor
{
  String getServerName();

  int getStatelessConnectionCount();

  int getCurrentConnectionCount();

  int getUsedServerThreadCount();

  int getServerThreadCount();

  int getCurrentServerThreadCount();

  int getMaximumUsedServerThreadCount();

  List<? extends JCoConnectionData> getConnectionsData();

  JCoServerState getState();
}
