/*
 * Manages the clients of one destination. getClient takes an idle client, creates one while the
 * peak limit allows, or waits on the factory's monitor until a deadline, and then connects the
 * client outside the lock. releaseClient resets a healthy client and pools it if there is room,
 * closing it otherwise. A timer task calls expire to close idle clients older than
 * expiration_time. updateDestination rereads the limits and trims the idle list, and close cancels
 * the task and closes the idle clients.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

/**
 * Keeps up to pool_capacity idle clients, limits active ones to peak_limit (0 = no limit), lets a caller wait
 * max_get_client_time ms for a free one and closes idle ones after expiration_time.
 */
public class PoolingFactory extends ClientFactory {
    /**
     * Set to the first client this factory creates; it is not cleared here.
     */
    ClientConnection master;
    /**
     * Idle clients, most recently returned at the end.
     */
    private final LinkedList<ClientConnection> idleClients = new LinkedList<ClientConnection>();
    private int poolCapacity;
    private int peakLimit;
    private long maxGetClientTime;
    private long expirationTime;
    private long checkPeriod;
    private TimerTask expirationTask;

    PoolingFactory(RfcDestination destination, boolean isRepository) {
        super(destination, isRepository);
        readLimits();
    }

    private void readLimits() {
        poolCapacity = intProperty("jco.destination.pool_capacity", 1);
        peakLimit = intProperty("jco.destination.peak_limit", 0);
        // A peak limit below the capacity is raised to it: capacity 5 with peak 3 gives peak 5,
        // while 0 stays unlimited.
        if (peakLimit > 0 && peakLimit < poolCapacity)
            peakLimit = poolCapacity;
        maxGetClientTime = intProperty("jco.destination.max_get_client_time", 30000);
        expirationTime = intProperty("jco.destination.expiration_time", 60000);
        long period = intProperty("jco.destination.expiration_check_period", 60000);
        // checkPeriod starts at 0, so the first call always schedules; later calls reschedule only
        // when the period changed, after cancelling the old task.
        if (period != checkPeriod) {
            checkPeriod = period;
            if (expirationTask != null)
                expirationTask.cancel();
            expirationTask = new TimerTask() {
                @Override
                public void run() {
                    expire(System.currentTimeMillis());
                }
            };
            ConnectionManager.timer().schedule(expirationTask, checkPeriod, checkPeriod);
        }
    }

    private int intProperty(String key, int defaultValue) {
        String value = RfcDestination.getProperty(properties, key);
        try {
            // Missing or non-numeric values give the default, and so does a number outside int
            // range.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    @Override
    ClientConnection getClient() throws JCoException {
        ClientConnection client = null;
        synchronized (this) {
            // The deadline is fixed once, so every wake-up only shortens the time left.
            long deadline = System.currentTimeMillis() + maxGetClientTime;
            while (client == null) {
                if (closed)
                    throw new JCoException(106, "JCO_ERROR_RESOURCE", "Connection pool " + getName() + " was closed");
                // E.g. peak 10 with 10 clients in use means no client can be handed out and the
                // caller waits.
                boolean free = peakLimit <= 0 || usedClients.size() < peakLimit;
                if (free && !idleClients.isEmpty()) {
                    client = idleClients.removeLast();
                    // A dead idle client is closed and the loop retries at once within the same
                    // deadline.
                    if (!client.isAlive()) {
                        close(client);
                        client = null;
                        continue;
                    }
                } else if (free) {
                    // Creation happens only within the peak limit and while no idle client is
                    // left.
                    client = newClient();
                    if (master == null)
                        master = client;
                } else {
                    long wait = deadline - System.currentTimeMillis();
                    // With the default 30000 ms, a caller still without a client after 30 s gets
                    // this error.
                    if (wait <= 0)
                        throw new JCoException(106, "JCO_ERROR_RESOURCE", "Connection pool " + getName()
                            + " is exhausted. The current pool size limit (max active connections) is " + peakLimit + " connections.");
                    // Kept accurate by the finally block, even when the wait is interrupted.
                    waiting++;
                    try {
                        wait(wait);
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag before turning the interruption into a
                        // JCoException.
                        Thread.currentThread().interrupt();
                        throw new JCoException(106, "JCO_ERROR_RESOURCE", "Interrupted while waiting for a connection of pool " + getName());
                    } finally {
                        waiting--;
                    }
                }
            }
            // Marked used inside the lock, so the next caller's peak check counts it; connect runs
            // outside the lock, so a slow logon does not block other callers.
            markUsed(client);
        }
        return connect(client);
    }

    @Override
    void releaseClient(ClientConnection client) {
        // a canceled, busy or dead client is closed; the others are reset and kept if there is room
        if ((client.getState() & 0xC) != 0 || client.middleware == null || !client.isAlive()) {
            super.releaseClient(client);
            return;
        }
        try {
            // A client whose reset fails goes to the base release instead of the pool.
            client.reset();
        } catch (JCoException ex) {
            super.releaseClient(client);
            return;
        }
        synchronized (this) {
            // counted as used until it is back in the pool
            if (!forget(client))
                return;
            // A closed pool, or one already holding poolCapacity idle clients, closes the client
            // after the lock is released.
            if (!closed && idleClients.size() < poolCapacity) {
                idleClients.add(client);
                return;
            }
        }
        close(client);
    }

    void expire(long now) {
        List<ClientConnection> expired = new ArrayList<ClientConnection>();
        synchronized (this) {
            for (ClientConnection c : idleClients)
                if (closed || now - c.last_active_timestamp >= expirationTime)
                    expired.add(c);
            // Removed under the lock and closed after it, so closing does not hold up getClient.
            idleClients.removeAll(expired);
        }
        for (ClientConnection c : expired)
            close(c);
    }

    @Override
    void updateDestination(RfcDestination destination) {
        super.updateDestination(destination);
        synchronized (this) {
            readLimits();
            // removeFirst drops the least recently returned clients first; these are closed while
            // the lock is held.
            while (idleClients.size() > poolCapacity)
                close(idleClients.removeFirst());
        }
    }

    @Override
    void close() {
        super.close();
        synchronized (this) {
            // Cancelled under the lock so that it cannot race with readLimits replacing the task.
            if (expirationTask != null)
                expirationTask.cancel();
        }
        // Called without checking the age of idle clients, since expire treats all of them as
        // expired once closed is set.
        expire(System.currentTimeMillis());
    }

    @Override
    synchronized List<MonitoredConnectionData> getConnectionsData() {
        List<MonitoredConnectionData> list = super.getConnectionsData();
        // Adds the idle clients to the list the base class builds, so the monitor sees pooled
        // clients as well.
        for (ClientConnection c : idleClients)
            list.add(c.getMonitoredData());
        return list;
    }

    @Override
    int getPoolCapacity() {
        return poolCapacity;
    }

    @Override
    int getPeakLimit() {
        return peakLimit;
    }

    @Override
    synchronized int getPooledConnectionCount() {
        return idleClients.size();
    }
}
