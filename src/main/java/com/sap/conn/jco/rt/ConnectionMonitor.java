/*
 * Gathers monitoring data from every client factory the connection manager knows, then has the
 * default server manager append its servers' connections to the same list.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoConnectionMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the client connections of all pools and the connections of all servers.
 */
public class ConnectionMonitor implements JCoConnectionMonitor {
    public List<? extends JCoConnectionData> getConnectionsData() {
        List<MonitoredConnectionData> list = new ArrayList<MonitoredConnectionData>();
        // Iterates a copy, so factories added or removed meanwhile do not affect the loop.
        for (ClientFactory factory : ConnectionManager.getConnectionManager().getCopyOfAllFactories())
            list.addAll(factory.getConnectionsData());
        ((DefaultServerManager)JCoRuntime.getJCoServerManager()).getMonitoredData(list);
        return list;
    }
}
