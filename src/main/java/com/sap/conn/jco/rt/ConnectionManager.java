/*
 * Keeps one client factory per destination ID and purpose in an insertion-ordered map guarded by
 * its own lock; repository factories sit under the ID plus "|R". getClient takes clients from
 * these factories, except for password changes. releaseClient returns a client to its pool, or
 * disconnects it if it has none. The singleton comes from the runtime, and a shared daemon Timer
 * is created on first use.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Hands out clients of the destinations' factories (one for calls, one for repository look-ups per destination ID).
 */
public class ConnectionManager {
    private static ConnectionManager instance;
    private static Timer timer;
    private final Map<String, ClientFactory> factories = new LinkedHashMap<String, ClientFactory>();

    protected ConnectionManager() {
    }

    /**
     * Created lazily under the class lock, so every caller shares the first instance the runtime
     * created.
     */
    static ConnectionManager getConnectionManager() {
        synchronized (ConnectionManager.class) {
            if (instance == null)
                instance = JCoRuntimeFactory.getRuntime().createConnectionManager();
            return instance;
        }
    }

    /**
     * Created once, on the first call. It is a daemon so its thread does not keep the JVM alive.
     */
    static synchronized Timer timer() {
        if (timer == null)
            timer = new Timer("JCoPoolExpiration", true);
        return timer;
    }

    ClientConnection getClient(InternalDestination destination, boolean isRepository, boolean forChangePassword) throws JCoException {
        RfcDestination dest = (RfcDestination)destination;
        if (forChangePassword) {
            // a client of its own, closed on release
            ClientConnection client = new ClientConnection(dest.getAllProperties());
            // Connected here directly, bypassing the factories.
            client.connect();
            return client;
        }
        return getFactory(dest, isRepository, true).getClient();
    }

    /**
     * A pooled client goes back to its pool. A client without a pool is disconnected only while it
     * is still valid, so releasing an already invalid client does nothing.
     */
    void releaseClient(ClientConnection client) throws JCoException {
        if (client.pool != null)
            client.pool.releaseClient(client);
        else if (client.isValid())
            client.disconnect();
    }

    void releaseWithCancel(ClientConnection client) throws JCoException {
        // If cancel throws, the exception propagates and the client is not released.
        client.cancel();
        releaseClient(client);
    }

    private static String key(String destinationID, boolean isRepository) {
        // Destination "ABC" gives "ABC" for calls and "ABC|R" for repository look-ups.
        return isRepository ? destinationID + "|R" : destinationID;
    }

    ClientFactory getFactory(RfcDestination destination, boolean isRepository, boolean create) {
        String key = key(destination.getDestinationID(), isRepository);
        synchronized (factories) {
            ClientFactory factory = factories.get(key);
            // With create false, an unknown key returns null.
            if (factory == null && create) {
                // The defaults are capacity "1" and peak limit "0". Only capacity "0" together
                // with peak limit "0" gives a plain ClientFactory; capacity "0" with peak limit
                // "10" is still pooled. Values are compared as strings, so "00" counts as
                // non-zero.
                boolean pooled = !"0".equals(RfcDestination.getProperty(destination.getAllProperties(), "jco.destination.pool_capacity", "1"))
                    || !"0".equals(RfcDestination.getProperty(destination.getAllProperties(), "jco.destination.peak_limit", "0"));
                factory = pooled ? new PoolingFactory(destination, isRepository) : new ClientFactory(destination, isRepository);
                factories.put(key, factory);
            }
            return factory;
        }
    }

    ClientFactory getFactoryByDestinationID(String destinationID) {
        synchronized (factories) {
            ClientFactory factory = factories.get(key(destinationID, false));
            // Prefers the call factory and falls back to the repository factory.
            return factory != null ? factory : factories.get(key(destinationID, true));
        }
    }

    List<ClientFactory> getCopyOfAllFactories() {
        synchronized (factories) {
            // A snapshot, so callers iterate without holding the lock.
            return new ArrayList<ClientFactory>(factories.values());
        }
    }

    // also the factories of the destinations customized from it
    void removeFactories(RfcDestination destination) {
        String id = destination.getDestinationID();
        List<ClientFactory> removed = new ArrayList<ClientFactory>();
        synchronized (factories) {
            for (Iterator<ClientFactory> it = factories.values().iterator(); it.hasNext(); ) {
                ClientFactory factory = it.next();
                if (id.equals(factory.destinationId) || id.equals(factory.originDestinationId)) {
                    it.remove();
                    removed.add(factory);
                }
            }
        }
        // Factories are closed after the lock is released, so closing does not hold up other
        // look-ups.
        for (ClientFactory factory : removed)
            factory.close();
    }
}
