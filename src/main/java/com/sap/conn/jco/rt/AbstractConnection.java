/*
 * Keeps the state shared by client and server connections: properties, attributes, the RFC handle,
 * thread and call details, byte and time counters, and monitor objects. Subclasses supply liveness
 * checks, disconnect and abort. This class derives the handle, the conversation ID, validity and a
 * monitoring snapshot from its fields. It also saves and restores properties and attributes
 * through a ClientConnectionState and makes shallow copies of itself.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

import java.util.Properties;

/**
 * The common part of client and server connections. State bits: 2 connected, 4 busy, 8 canceled.
 */
public abstract class AbstractConnection implements Cloneable {
    protected Properties properties;
    protected byte state;
    protected ConnectionAttributes attributes = new ConnectionAttributes();
    /**
     * Null while no physical connection is held; the handle and conversation ID below then read as
     * 0 and null.
     */
    protected RfcIoOpenCntl rfcHandle;
    protected String threadName;
    protected long threadId;
    protected String threadAction;
    protected long start_time;
    protected long last_active_timestamp = System.currentTimeMillis();
    protected String rfm_name;
    protected int callCounter;
    protected byte[] passport_bytes;
    protected long num_sent_bytes;
    protected long num_received_bytes;
    long job_sent_bytes; // all messages of a destination's job, for its throughput
    long job_received_bytes;
    protected long time_total;
    protected long time_middleware;
    protected Jarm.JarmMonitor jarm_monitor;
    protected Dsr.DsrMonitor dsr_monitor;
    String sessionId;
    DefaultThroughput throughput;

    protected AbstractConnection() {
    }

    public long getConnectionHandle() {
        return rfcHandle == null ? 0 : rfcHandle.hrfc;
    }

    public String getConversationID() {
        return rfcHandle == null ? null : rfcHandle.getCPICConversationID();
    }

    public boolean isValid() {
        // Only the connected bit counts, so a state of 6, connected and busy, is still valid.
        return (state & 2) != 0;
    }

    public byte getState() {
        return state;
    }

    public abstract boolean isAlive();

    public abstract boolean isPartnerReachable();

    public abstract void disconnect() throws JCoException;

    public abstract void abort(String reason) throws JCoException;

    public ConnectionAttributes getAttributes() throws JCoException {
        return attributes;
    }

    @Override
    public AbstractConnection clone() {
        return copy();
    }

    private AbstractConnection copy() {
        try {
            return (AbstractConnection)super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class is Cloneable; it is wrapped as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    // the copy takes over the physical connection, this one keeps none
    protected AbstractConnection hideConnection() {
        // Because the copy is shallow, it still shares every other field with this object.
        AbstractConnection hidden = copy();
        this.rfcHandle = null;
        return hidden;
    }

    void restore(ClientConnectionState aState) throws JCoException {
        properties = aState.properties;
        // A state without attributes leaves fresh empty ones here, so attributes stays non-null
        // after a restore.
        attributes = aState.attributes != null ? aState.attributes : new ConnectionAttributes();
    }

    /**
     * Fills the given state and returns it, so the call can be chained.
     */
    ClientConnectionState store(ClientConnectionState aState) throws JCoException {
        aState.properties = properties;
        aState.attributes = attributes;
        return aState;
    }

    MonitoredConnectionData getMonitoredData() {
        MonitoredConnectionData md = new MonitoredConnectionData();
        md.handle = getConnectionHandle();
        md.convId = getConversationID();
        md.sysid = attributes == null ? null : attributes.getSystemID();
        md.partnerHost = attributes == null ? null : attributes.getPartnerHost();
        md.user = attributes == null ? null : attributes.getUser();
        md.functionName = rfm_name;
        // Busy takes precedence over connected, so state 6 reads BUSY, 2 reads IDLE and 0 reads
        // NOT CONNECTED; the thread name is reported only while the connection is busy.
        md.state = (state & 4) != 0 ? "BUSY" : isValid() ? "IDLE" : "NOT CONNECTED";
        md.threadName = (state & 4) != 0 ? threadName : null;
        md.lastActivity = last_active_timestamp;
        return md;
    }
}
