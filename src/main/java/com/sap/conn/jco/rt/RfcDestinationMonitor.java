/*
 * Shows one ClientFactory's pool to a monitor without changing it. Each getter reads one figure:
 * the activity time, the used, maximum and waiting counts are read under the factory's own lock,
 * and the rest come from factory methods. toString calls every getter separately, so its figures
 * can come from different moments.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.List;

/**
 * The pool of one destination as a monitor sees it.
 */
public class RfcDestinationMonitor implements JCoDestinationMonitor {
    private final ClientFactory factory;

    RfcDestinationMonitor(ClientFactory factory) {
        this.factory = factory;
    }

    public String getDestinationID() {
        return factory.destinationId;
    }

    public long getLastActivityTimestamp() {
        // Locking the factory reads the value as last written under that lock.
        synchronized (factory) {
            return factory.lastActivity;
        }
    }

    public int getPoolCapacity() {
        return factory.getPoolCapacity();
    }

    public int getPeakLimit() {
        return factory.getPeakLimit();
    }

    public int getUsedConnectionCount() {
        synchronized (factory) {
            // Size of the factory's usedClients, read while the factory is locked.
            return factory.usedClients.size();
        }
    }

    public int getPooledConnectionCount() {
        return factory.getPooledConnectionCount();
    }

    public int getMaxUsedCount() {
        synchronized (factory) {
            return factory.maxUsed;
        }
    }

    public int getWaitingThreadCount() {
        synchronized (factory) {
            return factory.waiting;
        }
    }

    public List<? extends JCoConnectionData> getConnectionsData() {
        return factory.getConnectionsData();
    }

    @Override
    public String toString() {
        // Each getter takes the lock again, so the figures in this line need not match one
        // another.
        return "destination " + getDestinationID() + ": used " + getUsedConnectionCount() + " (max " + getMaxUsedCount() + "), pooled "
            + getPooledConnectionCount() + ", capacity " + getPoolCapacity() + ", peak limit " + getPeakLimit() + ", waiting "
            + getWaitingThreadCount() + ", last activity " + new java.util.Date(getLastActivityTimestamp());
    }
}
