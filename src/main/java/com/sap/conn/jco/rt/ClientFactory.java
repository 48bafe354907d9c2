/*
 * Tracks the client connections handed out for one destination, or for its repository when
 * repositoryFactory is set. getClient builds a connection from the current properties and
 * registers it in usedClients before connecting, unregistering it again if connecting fails.
 * releaseClient unregisters a connection and disconnects it. usedClients, the counters and
 * properties change under the factory's own lock, and forget and updateDestination call notifyAll
 * on it.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Opens a client for each request and closes it on release; PoolingFactory keeps them.
 */
public class ClientFactory {
    boolean repositoryFactory;
    String destinationId;
    String originDestinationId;
    protected Properties properties;
    /**
     * Connections handed out and not yet released; maxUsed records the largest size this list has
     * reached.
     */
    protected final List<ClientConnection> usedClients = new ArrayList<ClientConnection>();
    protected int maxUsed;
    protected int waiting;
    protected long lastActivity = System.currentTimeMillis();
    protected boolean closed;
    private RfcDestinationMonitor monitor;

    ClientFactory(RfcDestination destination, boolean isRepository) {
        repositoryFactory = isRepository;
        destinationId = destination.getDestinationID();
        originDestinationId = destination.getOriginDestinationID();
        // Repository factories log on with the destination's repository properties, the others
        // with all its properties.
        properties = isRepository ? destination.getRepositoryProperties() : destination.getAllProperties();
    }

    String getName() {
        return repositoryFactory ? destinationId + " (repository)" : destinationId;
    }

    ClientConnection getClient() throws JCoException {
        // Registering before connecting counts the client as used for the whole logon; connect
        // removes it again on failure.
        ClientConnection client = newClient();
        markUsed(client);
        return connect(client);
    }

    protected synchronized void markUsed(ClientConnection client) {
        usedClients.add(client);
        maxUsed = Math.max(maxUsed, usedClients.size());
        lastActivity = System.currentTimeMillis();
    }

    protected ClientConnection newClient() {
        ClientConnection client = new ClientConnection(properties);
        // Links the connection back to this factory.
        client.pool = this;
        return client;
    }

    // connects outside the lock and frees the slot again when the logon fails
    protected ClientConnection connect(ClientConnection client) throws JCoException {
        boolean ok = false;
        try {
            client.connect();
            ok = true;
            return client;
        } finally {
            if (!ok)
                forget(client);
        }
    }

    protected synchronized boolean forget(ClientConnection client) {
        boolean found = usedClients.remove(client);
        lastActivity = System.currentTimeMillis();
        notifyAll();
        return found;
    }

    void releaseClient(ClientConnection client) {
        // Disconnects only when the client was still registered, so releasing the same client
        // twice disconnects it once.
        if (forget(client))
            close(client);
    }

    protected static void close(ClientConnection client) {
        try {
            // Only a client with middleware that is still valid is disconnected; any failure is
            // only traced, so releasing never throws.
            if (client.middleware != null && client.isValid())
                client.disconnect(true);
        } catch (Exception ex) {
            Trace.fireTrace(Trace.WARNING, "[JCoAPI] closing a released client failed: " + ex);
        }
    }

    void updateDestination(RfcDestination destination) {
        synchronized (this) {
            // Only clients created after this call are built from the new properties, since
            // newClient reads the field each time.
            properties = repositoryFactory ? destination.getRepositoryProperties() : destination.getAllProperties();
            notifyAll();
        }
    }

    void close() {
        synchronized (this) {
            // Only sets the flag; clients already handed out stay connected.
            closed = true;
        }
    }

    synchronized RfcDestinationMonitor getDestinationMonitor() {
        if (monitor == null)
            monitor = new RfcDestinationMonitor(this);
        return monitor;
    }

    synchronized List<MonitoredConnectionData> getConnectionsData() {
        List<MonitoredConnectionData> list = new ArrayList<MonitoredConnectionData>();
        for (ClientConnection c : usedClients)
            list.add(c.getMonitoredData());
        return list;
    }

    int getPoolCapacity() {
        // This factory keeps no idle connections, so capacity, peak limit and pooled count all
        // report 0.
        return 0;
    }

    int getPeakLimit() {
        return 0;
    }

    synchronized int getPooledConnectionCount() {
        return 0;
    }
}
