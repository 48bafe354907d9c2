package com.sap.conn.jco.monitor;

import java.util.List;

// all client and server connections of the runtime
public interface JCoConnectionMonitor
{
  List<? extends JCoConnectionData> getConnectionsData();
}
