package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoRequestUnit;
import com.sap.conn.jco.JCoResponse;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.ext.ClientPassportManager;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.Dsr;
import com.sap.conn.jco.util.Jarm;
import com.sap.jdsr.writer.DsrIPassport;

import java.util.Properties;

/**
 * This class represents a logical client connection to an RFC server.
 * <p>
 * The logical part holds the connection properties and attributes, the physical part is
 * handled by the client middleware. A client may be connected directly or be acquired from a pool,
 * in which case it must be released to the pool instead of being disconnected.
 */
public class ClientConnection extends AbstractConnection {
    /**
     * state value: client is used by current thread
     */
    public final static byte STATE_USED = 0x10;
    /**
     * the corresponding connection to the client middleware
     */
    protected JCoMiddleware.Client middleware;
    /**
     * Authorization trace ID, defaults to null.
     */
    private String authorizationTraceID = null;
    /**
     * Backend authorization tracing support, defaults to false.
     */
    private boolean authorizationTracingEnabled = false;
    /**
     * time stamp of the last authorization tracing check
     */
    private long lastCheck = -1;
    /**
     * Interval after which the check for ABAP Backend Authorization Tracing shall be renewed.
     */
    private static long checkInterval = 30 * 60 * 1000;   // 30 minutes

    // metadata for AUTH_TRACE_SET_SERVICE
    final static DefaultListMetaData auth_trace_set = new DefaultListMetaData("AUTHTRACESET", 2);
    // metadata part of AUTH_TRACE_GET_STATUS
    final static DefaultRecordMetaData auth_trace_status_rc = new DefaultRecordMetaData("AUTHTRACESTATUSRC", 1);
    // metadata for AUTH_TRACE_GET_STATUS
    final static DefaultListMetaData auth_trace_status = new DefaultListMetaData("AUTHTRACESTATUS", 1);

    // define IMPORTS part of RFM SUSR_USER_CHANGE_PASSWORD_RFC
    static DefaultListMetaData susrUserChangePasswordRfcImports = new DefaultListMetaData("IMPORTS", 3);
    static {
        // MetaData for AUTH_TRACE_SET_SERVICE: IMPORTS
        auth_trace_set.add("SERVICE_TYPE", 0, 16, 32, 2); //$NON-NLS-1$
        // Field order fixes the indexes used by startAuthorizationTracing: SERVICE_TYPE is 0,
        // SERVICE is 1.
        auth_trace_set.add("SERVICE", 29, 0, 0, 2); //$NON-NLS-1$
        auth_trace_set.lock();

        // MetaData for AUTH_TRACE_GET_STATUS: RC
        auth_trace_status_rc.add("BOOLE", 0, 1, 0, 2, 0); //$NON-NLS-1$
        auth_trace_status_rc.setRecordLength(1, 2);
        auth_trace_status_rc.lock();

        // MetaData for AUTH_TRACE_GET_STATUS: EXPORTS
        auth_trace_status.add("RC", 17, auth_trace_status_rc, 4); //$NON-NLS-1$
        // RC is field 0 of the exports and carries the status structure.
        // isAuthorizationTracingEnabled reads it as getStructure(0).getString(0).
        auth_trace_status.lock();

        // MetaData for SUSR_USER_CHANGE_PASSWORD_RFC: IMPORTS
        susrUserChangePasswordRfcImports.add("BNAME", 0, 12, 24, 3); //$NON-NLS-1$
        susrUserChangePasswordRfcImports.add("NEW_PASSWORD", 0, 40, 80, 3); //$NON-NLS-1$
        susrUserChangePasswordRfcImports.add("PASSWORD", 0, 40, 80, 2); //$NON-NLS-1$
        // Locked once all fields are added. These static metadata objects are shared by every
        // client.
        susrUserChangePasswordRfcImports.lock();
    }


    /**
     * The pool this client has been acquired from, or null if never used in a pool.
     */
    protected ClientFactory pool;

    /**
     * Lock guarding the busy and canceled state flags.
     */
    Object semaphore = new Object();

    /**
     * Creates a new initial client.
     * @param props the connection parameters
     */
    ClientConnection(Properties props) {
        this.properties = props;
        this.middleware = getClientInterface();
    }

    /**
     * Creates a new restored client with a specific state.
     * @param state the state to restore the new client with
     * @throws JCoException if an error occurs within the backend or middleware
     */
    protected ClientConnection(ClientConnectionState state) throws JCoException {
        if (state == null)
            throw new NullPointerException("null passed as stored connection state");
        // The middleware must be set before restore, which hands the stored middleware state to
        // it.
        this.middleware = getClientInterface();
        restore(state);
    }

    /**
     * Creates a new client acquiring from a destination.
     * @param clientDestination the destination to acquire the client from
     */
    protected ClientConnection(JCoDestination clientDestination) {
        // RfcDestination instances supply all their properties; other destinations supply
        // getProperties().
        this(clientDestination instanceof RfcDestination ? ((RfcDestination)clientDestination).getAllProperties() : clientDestination.getProperties());
    }

    /**
     * Returns the client interface from JCoRuntime, or null if it cannot be obtained.
     */
    protected static JCoMiddleware.Client getClientInterface() {
        JCoMiddleware.Client iface;
        try {
            iface = JCoRuntimeFactory.getRuntime().getMiddlewareInstance().getClientInterface();
        } catch (Exception e) {
            // A null interface is only traced here, and every later call that uses the middleware
            // fails on it.
            iface = null;
            Trace.fireTraceCritical("[JCoAPI] JCoClient(): could not get middleware interface"); //$NON-NLS-1$
        }
        return iface;
    }


    final void acquireBusyState(String action) throws JCoException {
        synchronized(semaphore) {
            // Bit 4 is the busy flag. It is tested and set together under the semaphore, so only
            // one thread at a time gets past this point. Every caller that succeeds must call
            // releaseBusyState in a finally block, or the connection stays busy for good.
            if ((this.state & 4) != 0) {
                long now = System.currentTimeMillis();
                Thread thread = Thread.currentThread();
                StringBuilder buf = new StringBuilder(250).append("Concurrent call detected. Connection [");
                buf.append(getConnectionHandle()).append("] currently used in another thread: ");
                buf.append(this.threadName).append(" [").append(this.threadId).append("] in ").append(this.threadAction);
                buf.append(" since ").append(now-start_time).append(" ms. Current thread: ");
                buf.append(thread.getName()).append(" [").append(thread.getId());
                buf.append("], action: ");
                buf.append(action).append('.');
                throw new JCoException(132, "JCO_ERROR_CONCURRENT_CALL", buf.toString()); //$NON-NLS-1$
            } else {
                this.state = (byte)(this.state | 4);
            }
        }
        // The holder's start time, thread and action are recorded after the flag is set. A
        // concurrent caller uses them for its error text, and ping/execute use start_time for
        // their duration traces and the DSR record.
        start_time = System.currentTimeMillis();
        Thread thread = Thread.currentThread();
        this.threadId = thread.getId();
        this.threadName = thread.getName();
        this.threadAction = action;
    }

    final void releaseBusyState() {
        synchronized(semaphore) {
            this.state = (byte)(this.state & ~4);
            this.last_active_timestamp = System.currentTimeMillis();
            // Bit 8 marks a cancel requested while the connection was busy. The disconnect
            // deferred by cancel() happens here, once the call has returned.
            if ((this.state & 8) != 0) {
                try {
                    disconnectInternal();
                } catch (JCoException e) {
                    // Exceptions are only traced, never rethrown. This method runs in finally
                    // blocks, and a throw here would replace the exception of the call itself.
                    if (Trace.isOn(Trace.WARNING, true)) Trace.fireTrace(Trace.WARNING, "[JCoAPI] Exception during connection canceling", e); //$NON-NLS-1$
                } finally {
                    // The cancel bit is cleared even when the disconnect fails, so a single cancel
                    // request causes at most one deferred disconnect.
                    this.state = (byte)(this.state & ~8);
                }
            }
        }
    }

    protected void cancel() throws JCoException {
        synchronized(semaphore) {
            this.state = (byte)(this.state | 8);
            this.last_active_timestamp = System.currentTimeMillis();
            // If no call is running, the connection is disconnected right away. Otherwise the
            // middleware is asked to interrupt the running call, and the disconnect follows in
            // releaseBusyState.
            if ((this.state & 4) == 0)
                disconnectInternal();
            else
                middleware.cancel(this);
            if (Trace.isOn(Trace.PATH, true)) Trace.fireTrace(Trace.PATH,
                    new StringBuilder(80).append("[JCoAPI] Cancel client on handle [").append(getConnectionHandle())
                        .append('/').append(getConversationID()).append("] with ")
                        .append((this.state & 4) == 0 ? "immediate disconnect" : "asynchronous cancel").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }


    // Starts passport, Jarm and DSR monitoring for the current call.
    protected void beginCall() {
        int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        try {
            ClientPassportManager pm = RuntimeEnvironment.getClientPassportManager();
            if (pm != null) {
                try {
                    // The identity hash keys this call for the passport manager; endCall passes
                    // the same key to callFinished. callCounter grows by one per call and is
                    // written into the passport, and it is reset to 0 on disconnect and abort.
                    DsrIPassport dsr_passport = pm.callStarted(System.identityHashCode(this), this.attributes.getSystemID(), this.rfm_name);
                    callCounter ++;
                    if (dsr_passport != null) {
                        if (Trace.isOn(Trace.INFO2)) Trace.fireTrace(Trace.INFO2, new StringBuilder(120).append("[JCoAPI] "). //$NON-NLS-1$
                            append("JCoClient.beginCall() for '").append(this.rfm_name).append("' - Root context ID: ").append(dsr_passport.getRootContextIdHex()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
                        dsr_passport.setConnectionCounter(this.callCounter);
                        if (rfcHandle.rfc_uuid_set) {
                            dsr_passport.setConnectionIdBytes(rfcHandle.rfc_uuid);
                            if (Trace.isOn(Trace.INFO2))
                                Trace.fireTrace(Trace.INFO3, new StringBuilder(130).append("[JCoAPI] "). //$NON-NLS-1$
                                    append("JCoClient.beginCall() for '").append(this.rfm_name).append("' - Connection ID set by JCo: ") //$NON-NLS-1$ //$NON-NLS-2$
                                    .append(Codecs.Hex.encode(rfcHandle.rfc_uuid)).toString());
                            if (Trace.isOn(Trace.INFO2)) Trace.fireTrace(Trace.INFO2, new StringBuilder(130).append("[JCoAPI] "). //$NON-NLS-1$
                                append("JCoClient.beginCall() for '").append(this.rfm_name).append("' - Connection ID in passport: ") //$NON-NLS-1$ //$NON-NLS-2$
                                .append(dsr_passport.getConnectionIdHex()).toString());
                        }
                    }
                    // setDsrPassport is called even with a null passport so passport_bytes is
                    // cleared. Without passport bytes, both the DSR record below and callFinished
                    // in endCall are skipped.
                    setDsrPassport(dsr_passport);
                } catch (Throwable exDsr) {
                    if (Trace.isOn(Trace.WARNING)) {
                        String theText = new StringBuilder(150).append("[JCoAPI] "). //$NON-NLS-1$
                                append("JCoClient.beginCall(): cannot get jDSR passport for call '") //$NON-NLS-1$
                                .append(rfm_name).append("', because of ").append(exDsr.toString()).toString(); //$NON-NLS-1$
                        if (Trace.isOn(Trace.INFO2)) Trace.fireTrace(Trace.WARNING, theText);
                        else Trace.fireTrace(Trace.WARNING, theText, exDsr);
                    }
                    // Unless the runtime mode contains JCO_IGNORE_JDSR_ERROR, a passport failure
                    // aborts the call. Checked throwables are wrapped because this method declares
                    // no exceptions.
                    if ((mode & JCoRuntime.JCO_IGNORE_JDSR_ERROR) == 0) {
                        if (exDsr instanceof RuntimeException)
                            throw (RuntimeException)exDsr;
                        if (exDsr instanceof Error)
                            throw (Error)exDsr;
                        throw new RuntimeException(exDsr);
                    }
                }
            }
            if ((mode & JCoRuntime.MONITOR_JARM) != 0) {
                jarm_monitor = Jarm.getRequestMonitor(null, "com.sap.conn.jco.JCoClient"); //$NON-NLS-1$
                if (jarm_monitor != null)
                    jarm_monitor.startComponent("com.sap.conn.jco.JCoClient"); //$NON-NLS-1$
            }
            if ((mode & JCoRuntime.MONITOR_JDSR) != 0 && this.passport_bytes != null) {
                // The DSR monitor is created lazily once and reused for later calls on this
                // connection. It stays null if Dsr.createMonitor returns null.
                if (dsr_monitor == null)
                    dsr_monitor = Dsr.createMonitor();
                if (dsr_monitor != null)
                    dsr_monitor.openDsrRecord(getConnectionHandle(), 0, passport_bytes, start_time);
            }
        } catch (RuntimeException rex) {
            Trace.fireTraceCritical("[JCoAPI] JCoClient.beginCall() throws", rex); //$NON-NLS-1$
            throw rex;
        }
    }

    protected void endCall() {
        int mode = JCoRuntimeFactory.getRuntime().getInternalMode();
        try {
            ClientPassportManager pm = RuntimeEnvironment.getClientPassportManager();
            // callFinished is only reported when beginCall obtained a valid passport, since only
            // then are passport_bytes set.
            if (pm != null && this.passport_bytes != null) {
                try {
                    pm.callFinished(System.identityHashCode(this), num_sent_bytes, num_received_bytes);
                } catch (Throwable exDsr) {
                    if (Trace.isOn(Trace.WARNING)) Trace.fireTrace(Trace.WARNING,
                            new StringBuilder(150).append("[JCoAPI] ").append(//$NON-NLS-1$
                            "JCoClient.endCall(): exception within jDSR service: ").append(exDsr.toString()).toString()); //$NON-NLS-1$
                    if ((mode & JCoRuntime.JCO_IGNORE_JDSR_ERROR) == 0) {
                        if (exDsr instanceof RuntimeException)
                            throw (RuntimeException)exDsr;
                        if (exDsr instanceof Error)
                            throw (Error)exDsr;
                        throw new RuntimeException(exDsr);
                    }
                }
            }
            if ((mode & JCoRuntime.MONITOR_JARM) != 0 && jarm_monitor != null) {
                try {
                    jarm_monitor.setUser(this.attributes != null ? this.attributes.getUser() : null);
                    // The Jarm request is ended with the total traffic. For example, 1200 bytes
                    // sent plus 800 received is reported as 2000.
                    long bytesTotal = num_sent_bytes + num_received_bytes;
                    jarm_monitor.endComponent(bytesTotal);
                    jarm_monitor.endRequest(bytesTotal);
                    // The monitor is dropped after ending, so each call starts its own request in
                    // beginCall. Unlike jDSR errors, Jarm errors are only traced.
                    jarm_monitor = null;
                } catch (Exception ex) {
                    if (Trace.isOn(Trace.WARNING)) Trace.fireTrace(Trace.WARNING, "[JCoAPI] JCoClient.endCall() caught exception:", ex); //$NON-NLS-1$
                }
            }
            if ((mode & JCoRuntime.MONITOR_JDSR) != 0 && dsr_monitor != null && this.passport_bytes != null)
                dsr_monitor.closeDsrRecord(getConnectionHandle(), 0, rfm_name, time_total, time_middleware, -1, num_sent_bytes, num_received_bytes);
        } catch (RuntimeException rex) {
            Trace.fireTraceCritical("[JCoAPI] JCoClient.endCall() throws", rex);
            throw rex;
        }

    }

    /**
     * Sets the net passport bytes taken from the given DSR passport, or clears them if the passport is null or invalid.
     * @param passport containing values of dsr properties.
     */
    public void setDsrPassport(DsrIPassport passport) throws Exception  {
            // Cleared first, so a null or invalid passport never leaves the bytes of an earlier
            // call in place.
            this.passport_bytes = null;
            if (passport != null && passport.isValid()) {
            this.passport_bytes = passport.getNetPassport();
            if (Trace.isOn(Trace.INFO2)) Trace.fireTrace(Trace.INFO2,
                    new StringBuilder(110).append("[JCoAPI] setDsrPassport for connection with handle [").append(getConnectionHandle()) //$NON-NLS-1$
                    .append("], passport: ").append(Codecs.Hex.encode(this.passport_bytes)).toString()); //$NON-NLS-1$
        } else if (Trace.isOn(Trace.INFO2)) Trace.fireTrace(Trace.INFO2, new StringBuilder(50).append("[JCoAPI] setDsrPassport: ").//$NON-NLS-1$
                append(passport == null ? "Dsr passport equals null." : "Dsr passport is not valid.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Returns a copy of this client with the same attributes and properties, but without a system handle
     * and with a copy of the middleware connection.
     * @return the copied client
     */
    @Override
    public ClientConnection clone() {
        ClientConnection result = (ClientConnection)super.clone();
        // The copy gets no system handle, a zero state (not connected, not busy) and its own
        // middleware copy. Only the attributes are shared by reference.
        result.rfcHandle = null;
        result.state = 0;
        result.middleware = middleware.createCopy();
        result.attributes = this.attributes;
        return result;
    }

    /**
     * Returns a hidden copy of this connection and marks this original as not connected.
     * @return the hidden copy
     */
    final ClientConnection hide() {
        ClientConnection hc = (ClientConnection)super.hideConnection();
        hc.middleware = middleware.createCopy();
        // Only this original loses its connected bit here; the hidden copy gets its own middleware
        // copy.
        this.state = (byte)(this.state & ~2);
        hc.attributes = this.attributes;
        return hc;
    }

    /**
     * Resets the backend context of this connection if it is alive.
     * @throws JCoException in case the reset fails
     */
    public void reset() throws JCoException {
        acquireBusyState("reset");
        try {
            // internalReset leaves the busy flag alone, for callers that already hold it.
            internalReset();
        } finally { releaseBusyState(); }
    }

    /**
     * Internal used reset that does not switch the busy flag.
     * @throws JCoException in case the reset fails
     */
    void internalReset() throws JCoException {
        if (isAlive()) {
            JCoRuntime jcoRuntime = JCoRuntimeFactory.getRuntime();
            boolean monitorIsOn = jcoRuntime.isTaskMonitorOn();
            // monitorIsOn is read once, so endTask runs exactly when startTask ran.
            if (monitorIsOn) {
                jcoRuntime.startTask(new StringBuilder(80).append("JCo resetting context ["). append(attributes.sysid).append('|').
                        append(attributes.getPartnerHost()).append("] on handle [").append(getConnectionHandle()).append('/').append(getConversationID()).append(']').toString());
            }
            try {
                middleware.reset(this);
            } finally {
                if (monitorIsOn) jcoRuntime.endTask();
            }
        }
    }

    /**
     * Returns the middleware property information.
     * @return the middleware property information
     */
    public final String[][] getPropertyInfo() {
        return middleware.getPropertyInfo();
    }

    /**
     * Returns the state of the connection.
     * @return the state
     */
    @Override
    public byte getState() {
        return super.getState();
    }

    /**
     * Returns the attributes of the connected target system.
     * @return the target attributes
     * @throws JCoException in case the attributes are still initial
     */
    @Override
    public final ConnectionAttributes getAttributes() throws JCoException {
        // The activity timestamp is updated even when this throws. Initial attributes give error
        // 121 on an invalid handle and error 108 on a valid one.
        this.last_active_timestamp = System.currentTimeMillis();
        if (this.attributes.isInitial()) {
            if (!isValid())
                // Avoid NullPointerException when using connection handle on closed connection
                throw new JCoException(121,
                    "JCO_ERROR_NULL_HANDLE", //$NON-NLS-1$
                    "Invalid rfcHandle==null encountered"); //$NON-NLS-1$
            else
                throw new JCoException(108,
                    "JCO_ERROR_INTERNAL", //$NON-NLS-1$
                    "Empty attributes on a valid/alive handle"); //$NON-NLS-1$
        }
        return this.attributes;
    }

    /**
     * Returns a key which may be used for performing hash lookups of equal destinations.
     *
     * @param identifyUser if true the key will be made user dependent
     * @return the hash key
     */
    public String getHashKey(boolean identifyUser) {
        // Missing properties are appended as empty strings, so the separators stay in place. For
        // example, client 100, user U1, language EN, ashost h1 and sysnr 00 give
        // "100|U1|EN|AS=[h1|00]", or "100|EN|AS=[h1|00]" without the user.
        StringBuilder sb = new StringBuilder(100);
        sb.append(RfcDestination.getProperty(this.properties, "jco.client.client", "")); //$NON-NLS-1$
        sb.append('|');
        if (identifyUser) {
            sb.append(RfcDestination.getProperty(this.properties, "jco.client.user", "")); //$NON-NLS-1$
            sb.append('|');
        }
        sb.append(RfcDestination.getProperty(this.properties, "jco.client.lang", "")); //$NON-NLS-1$
        // An application server address takes precedence over a message server. The gateway, SAP
        // GUI and ABAP debug parts are appended independently of both.
        if (RfcDestination.getProperty(this.properties, "jco.client.ashost") != null) {
            sb.append("|AS=["); //$NON-NLS-1$
            sb.append(RfcDestination.getProperty(this.properties, "jco.client.ashost", "")); //$NON-NLS-1$
            sb.append('|');
            sb.append(RfcDestination.getProperty(this.properties, "jco.client.sysnr", "")); //$NON-NLS-1$
            sb.append(']');
        } else if (RfcDestination.getProperty(this.properties, "jco.client.mshost") != null) {
            sb.append("|MS=["); //$NON-NLS-1$
            sb.append(RfcDestination.getProperty(this.properties, "jco.client.mshost", ""));//$NON-NLS-1$
            sb.append('|');
            sb.append(RfcDestination.getProperty(this.properties, "jco.client.msserv", "")); //$NON-NLS-1$
            sb.append('|');
            sb.append(RfcDestination.getProperty(this.properties, "jco.client.r3name", "")); //$NON-NLS-1$
            sb.append('|');
            sb.append(RfcDestination.getProperty(this.properties, "jco.client.group", "")); //$NON-NLS-1$
            sb.append(']');
        }
        if (RfcDestination.getProperty(this.properties, "jco.client.gwhost") != null) {
            sb.append("|GW=["); //$NON-NLS-1$
            sb.append(RfcDestination.getProperty(this.properties, "jco.client.gwhost", "")); //$NON-NLS-1$
            sb.append('|');
            sb.append(RfcDestination.getProperty(this.properties, "jco.client.gwserv", "")); //$NON-NLS-1$
            sb.append('|');
            sb.append(RfcDestination.getProperty(this.properties, "jco.client.tpname", ""));//$NON-NLS-1$
            sb.append(']');
        }
        String value = RfcDestination.getProperty(this.properties, "jco.client.use_sapgui");
        if (value != null) {
            sb.append("|G"); //$NON-NLS-1$
            sb.append(value);
        }
        value = RfcDestination.getProperty(this.properties, "jco.client.abap_debug");
        if (value != null) {
            sb.append("|D"); //$NON-NLS-1$
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Returns true in case this client has a valid system handle with associated RFC internal "alive" state.
     * @return true if the system handle has state "alive"
     */
    @Override
    public boolean isAlive() {
        return middleware.isAlive(this);
    }

    /**
     * Returns true in case this client has a valid system handle with associated RFC internal "partner reachable" state.
     * @return true if the system handle has state "partner reachable"
     */
    @Override
    public boolean isPartnerReachable() {
        return middleware.isPartnerReachable(this);
    }

    /**
     * Tries to connect to the back-end system.
     * @throws JCoException If an error occurred.
     */
    public void connect() throws JCoException {
        // nothing to do if already connected
        if (isValid())
            return;
        acquireBusyState("connect");
        try {
            middleware.connect(this);
        } catch (JCoException ex) {
            if (Trace.isOn(Trace.WARNING, true))
                Trace.fireTrace(Trace.WARNING, new StringBuilder(200).append("[JCoAPI] JCoClient.connect "). //$NON-NLS-1$
                    append(Trace.bufferForConnectionProperties(this.properties)).append(" failed with ").append(ex.toString()).toString()); //$NON-NLS-1$
            throw ex;
        } finally {
            releaseBusyState();
        }
        // This clears the low four bits (connected, busy, cancel and bit 1) and sets the connected
        // bit 2, keeping 0x10 and higher. For example, 0x1C becomes 0x12. It runs after
        // releaseBusyState, and only if middleware.connect did not throw.
        this.state = ((byte)(this.state & ~0xf | 2));
        if (Trace.isOn(Trace.PATH2, true))
            Trace.fireTrace(Trace.PATH2, new StringBuilder(64).append("[JCoAPI] JCoClient.connect success with handle [").append(getConnectionHandle()).append('/').append(getConversationID()).append(']').toString()); //$NON-NLS-1$
    }

    /**
     * Disconnects this logical connection from the associated system handle.
     * A client acquired from a pool cannot be disconnected directly.
     * @throws JCoException in case disconnect fails
     */
    @Override
    public void disconnect() throws JCoException {
        disconnect(false);
    }


    public void setStateful(boolean stateful) {
        // Requires a system handle; with rfcHandle null this throws NullPointerException.
        this.rfcHandle.setStateful(stateful);
    }

    /**
     * Disconnects this client.
     * @param returning true if the client is disconnected on behalf of its pool
     * @throws JCoException if the client belongs to a pool and is not being returned, or if disconnect fails
     */
    protected void disconnect(boolean returning) throws JCoException {
        if (Trace.isOn(Trace.PATH2))
            Trace.fireTrace(Trace.PATH2, new StringBuilder(60).append("[JCoAPI] JCoClient.disconnect on handle [").append(getConnectionHandle()).append('/').append(getConversationID()).append(']').toString()); //$NON-NLS-1$

        //Before sending connection back to the pool we should reset any JCoClient temporary data related to previous use !!
        this.authorizationTraceID = null;
        this.callCounter = 0;

        // A pooled client may only be disconnected on behalf of its pool, with returning set to
        // true. Otherwise error 106 is thrown.
        if (!returning && pool != null) {
            //Note here: if a client is acquired from a pool and user tries to disconnect it without releasing, then we should throw exception.
            throw new JCoException(106, "JCO_ERROR_RESOURCE", //$NON-NLS-1$
                new StringBuilder(140).
                append("A client allocated from pool ").append(pool.getName()). //$NON-NLS-1$
                append(" cannot be disconnected directly. Use JCo.releaseClient(JCoClient) instead.").toString()); //$NON-NLS-1$
        }
        acquireBusyState("disconnect");
        try {
            disconnectInternal();
        } finally { releaseBusyState(); }
    }

    private void disconnectInternal() throws JCoException {
        try {
            if (isValid())
                middleware.disconnect(this);
        } finally { this.state = ((byte)(this.state & ~2)); }
    }

    /**
     * Frees the associated system handle in the middleware and returns this client to its pool, if any.
     * @throws JCoException in case the middleware fails to free the handle
     */
    protected void free() throws JCoException {
        middleware.free(this);
        // The middleware reference is dropped, so any later operation on this client that uses the
        // middleware fails. The client is then handed back to its pool, if it has one.
        this.middleware = null;
        if (pool != null) {
            pool.releaseClient(this);
        }
    }

    /**
     * Aborts the current conversation. This client is not usable for further conversations then and has to be reconnected.
     * @param reason the reason text for the abort
     * @throws JCoException if an error occurs within the middleware
     */
    @Override
    public void abort(String reason) throws JCoException {
        acquireBusyState("abort");
        this.callCounter = 0;
        try {
            if (isValid()) {
                middleware.abort(this, reason);
            }
        } finally {
            // The connected bit is cleared after releasing busy, whether or not the abort
            // succeeded, so the client must connect again before further use.
            releaseBusyState();
            this.state = ((byte)(this.state & ~2));
        }
    }

    /**
     * Creates a new transaction ID.
     */
    public String createTID() throws JCoException {
        String ret = null;
        acquireBusyState("createTID");
        try {
            ret = middleware.createTID(this);
        } finally { releaseBusyState(); }
        return ret;
    }

    /**
     * Confirms a transactional unit identified by a unit identifier.
     * @param unit  The java bean value object containing all parameters
     */
    public void confirmUnitID(JCoUnitIdentifier unit) throws JCoException {
        acquireBusyState("confirmUnitID");
        try {
            middleware.confirmUnitID(this, unit);
        } finally { releaseBusyState(); }
    }

    /**
     * Confirms a transactional unit identified by a tid.
     * @param tid a valid transaction ID as returned by <code>createTID</code>.
     */
    public void confirmTID(String tid) throws JCoException {
        acquireBusyState("confirmTID");
        try {
            middleware.confirmTID(this, tid);
        } finally { releaseBusyState(); }
    }

    /**
     * Pings the backend, connecting first if the client is not connected.
     * @throws JCoException if an error occurs on the backend or within the middleware
     */
    public void ping() throws JCoException {
        JCoRuntime runtime = JCoRuntimeFactory.getRuntime();

        if (!isValid()) {
            //No connection establish connection
            connect();
        }

        // connect() is called before the busy flag is taken because connect acquires the busy flag
        // itself. If the order were reversed, this thread would hit its own flag and fail with
        // JCO_ERROR_CONCURRENT_CALL.
        acquireBusyState("ping");

        boolean monitorIsOn = runtime.isTaskMonitorOn();
        try {
            // Set before beginCall, which reports rfm_name to the passport manager and the DSR
            // record.
            rfm_name = "RFC_PING";
            if ((runtime.getInternalMode() & JCoRuntime.MONITOR_ON) != 0)
                beginCall();
            if (monitorIsOn)
                runtime.startTask(new StringBuilder(100).append("JCo executing RFC_PING at [").append(attributes.sysid).append('|').append(attributes.getPartnerHost()).append("] on handle [").append(getConnectionHandle()).append('/').append(getConversationID()).append(']').toString());

            try {
                if (Trace.isOn(Trace.PATH))
                    Trace.fireTrace(Trace.PATH, new StringBuilder(60).append("[JCoAPI] JCoClient before ping() on handle [").append(getConnectionHandle()).append('/').append(getConversationID()).append(']').toString());
                middleware.ping(this);
                if (Trace.isOn(Trace.PATH))
                    Trace.fireTrace(Trace.PATH, new StringBuilder(80).append("[JCoAPI] JCoClient after ping() on handle [").append(getConnectionHandle()).append('/').append(getConversationID()).append("] returns after ").append(System.currentTimeMillis() - start_time).append(" ms").toString());
            } catch (AbapException ex) {
                // don't close the connection
                if (Trace.isOn(Trace.INFO))
                    Trace.fireTrace(Trace.INFO, new StringBuilder(140).append("[JCoAPI] JCoClient.ping() threw an ABAP exception: ").append(ex.toString()).toString());
                throw ex;
            } catch (JCoException ex) {
                if (Trace.isOn(Trace.WARNING))
                    Trace.fireTrace(Trace.WARNING, new StringBuilder(140).append("[JCoAPI] JCoClient.ping() threw a non-ABAP exception: ").append(ex.toString()).toString());
                // if it's not an ABAP exception disconnect, because it's not usable anymore
                this.state = ((byte)(this.state & ~2));
                middleware.disconnect(this);

                throw ex;
            } catch (Exception ex) {
                Trace.fireTraceCritical(new StringBuilder(80).append("[JCoAPI] JCoClient.ping() threw an exception:").toString(), ex);
                this.state = ((byte)(this.state & ~2));
                middleware.disconnect(this);

                throw new JCoException(108, "JCO_ERROR_INTERNAL", ex.toString(), ex);
            }
        } finally {
            releaseBusyState();
            if (monitorIsOn)
                runtime.endTask();
            if ((runtime.getInternalMode() & JCoRuntime.MONITOR_ON) != 0)
                endCall();
        }
    }

    /**
     * Executes this function.
     * @param fun the function to be executed
     * @param repositoryProvider the repository provider to be used within this execution
     * @throws JCoException if the functions execution fails on the backend or within the middleware
     */
    public void execute(JCoFunction fun, RepositoryProvider repositoryProvider) throws JCoException {
        execute(fun, null, null, repositoryProvider);
    }

    /**
     * Executes this function, as a queued or transactional call if a tid is given.
     * @param fun the function to be executed
     * @param tid the transaction id
     * @param queue the queue name for the call
     * @param repositoryProvider the repository provider to be used within this execution
     * @throws JCoException if the functions execution fails on the backend or within the middleware
     */
    public void execute(JCoFunction fun, String tid, String queue, RepositoryProvider repositoryProvider) throws JCoException {
        if (fun == null)
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Function is null");
        JCoMiddleware.CallContext ctx = middleware.getCallContext(this);
        try {
            ctx.repositoryProvider = repositoryProvider;
            // A non-null tid turns this into a transactional or queued call; queue may be null.
            // The call context is reset in finally so these settings never carry over to the next
            // call.
            if (tid != null)
                ctx.startQRfc(tid, queue);
            execute(fun.getName(),
                    (DefaultParameterList)fun.getImportParameterList(),
                    (DefaultParameterList)fun.getTableParameterList(),
                    (DefaultParameterList)fun.getChangingParameterList(),
                    (DefaultParameterList)fun.getExportParameterList(),
                    ((AbapFunction)fun).supportsASXML(),
                    ((AbapFunction)fun).getAbapClassExceptionMode());
        } finally {
            ctx.reset(this);
        }
    }

    /**
     * Executes the function unit.
     * Only works if the client is alive.
     * @param unit the function unit to be executed
     * @param repositoryProvider the repository provider to be used within this execution
     * @throws JCoException if this functions execution fails on the backend or within the middleware
     */
    protected void execute(final AbapFunctionUnit unit, final RepositoryProvider repositoryProvider) throws JCoException {
        // A unit is only started on a live handle. The per-function execute would otherwise
        // reconnect halfway through the unit.
        if (!isAlive())
            throw new JCoException(133, "JCO_ERROR_INVALID_HANDLE","Connection is invalid");
        JCoMiddleware.CallContext ctx = middleware.getCallContext(this);
        try {
            ctx.repositoryProvider = repositoryProvider;
            ctx.startBgRfcUnit(unit);
            for (JCoFunction fun : unit.functionList) {
                execute(fun.getName(),
                        (DefaultParameterList)fun.getImportParameterList(),
                        (DefaultParameterList)fun.getTableParameterList(),
                        (DefaultParameterList)fun.getChangingParameterList(),
                        (DefaultParameterList)fun.getExportParameterList(),
                        ((AbapFunction)fun).supportsASXML(),
                        ((AbapFunction)fun).getAbapClassExceptionMode());

            }
            //if we get to this point without exception, commit the unit
            ctx.commit();
        } finally {
            ctx.reset(this);
        }
    }

    /**
     * Executes the request.
     * @param request the request to be executed
     * @param tid the transaction id
     * @param queue the queue name for the call
     * @param repositoryProvider the repository provider to be used within this execution
     * @return the response
     * @throws JCoException if the execution fails on the backend or within the middleware
     */
    public JCoResponse execute(JCoRequest request, String tid, String queue, RepositoryProvider repositoryProvider) throws JCoException {
        if (request == null)
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Request is null");
        try {
            // Any ClassCastException from the request or deeper inside this execution is reported
            // as illegal argument 131 naming the request class.
            execute(((DefaultRequest)request).function, tid, queue, repositoryProvider);
            return ((DefaultRequest)request).getResponse();
        } catch (ClassCastException cce) {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                    new StringBuilder(64).append("Illegal type detected: ").append(request.getClass().getName()).toString());
        }
    }

    /**
     * Executes the request unit.
     * @param unit the request unit to be executed
     * @param repositoryProvider the repository provider to be used within this execution
     * @throws JCoException if the execution fails on the backend or within the middleware
     */
    protected void execute(JCoRequestUnit unit, final RepositoryProvider repositoryProvider) throws JCoException {
        try {
            AbapRequestUnit aru = (AbapRequestUnit)unit;
            execute(aru.toAbapFunctionUnit(), repositoryProvider);
        } catch (ClassCastException cce) {
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT",
                    new StringBuilder(64).append("Illegal type detected: ").append(unit.getClass().getName()).toString());
        }
    }

    /**
     * Executes the function, connecting first if the client is not connected.
     * @param name the function name to be executed
     * @param input the input parameters describing a struct
     * @param inputTables the input parameters describing tables
     * @param changing the changing parameters describing a struct
     * @param output the output parameters describing a struct
     * @param asXML whether the function supports ASXML
     * @param classExceptionMode the mode concerning backend based ABAP class exception
     * @throws JCoException if the execution fails on the backend or within the middleware
     */
    private void execute(String name, DefaultParameterList input, DefaultParameterList inputTables, DefaultParameterList changing, DefaultParameterList output, boolean asXML, AbapClassException.Mode classExceptionMode) throws JCoException {
        JCoRuntime runtime = JCoRuntimeFactory.getRuntime();

        if (!isValid()) {
            //No connection establish connection
            connect();
        }

        // This runs after the auto-connect for the same reason as in ping(). acquireBusyState does
        // not check which thread holds the flag, so a nested acquire from the same thread also
        // throws.
        acquireBusyState("execute");

        boolean monitorIsOn = runtime.isTaskMonitorOn();
        try {
            // rfm_name must be set before beginCall, which passes it to the passport manager, and
            // before endCall, which writes it into the DSR record.
            this.rfm_name = name;
            if ((runtime.getInternalMode() & JCoRuntime.MONITOR_ON) != 0)
                beginCall();
            if (monitorIsOn)
                runtime.startTask(new StringBuilder(100).append("JCo executing ").append(name).append(" at [").append(attributes.sysid).append('|').append(attributes.getPartnerHost()).append("] on handle [").append(getConnectionHandle()).append('/').append(getConversationID()).append(']').toString());
            // prepare and check parameters
            if (input != null)  {
                // Bit 8 in a field's flags marks it as "not set" for marshalling. Import fields
                // are marked when inactive or uninitialized; tables, changing and export fields
                // only when inactive.
                input.checkIfInitialized();
                //mark inactive or uninitialized fields as "not set" for marshalling
                for (int i = 0; i < input.getMetaData().getFieldCount(); i++)
                    if (!input.isActive(i) || !input.isInitialized(i))
                        input.flags[i] |= 8;
            }
            if (inputTables != null) {
                for (int i = 0; i < inputTables.getMetaData().getFieldCount(); i++)
                    if (!inputTables.isActive(i))
                        inputTables.flags[i] |= 8;
            }
            if (changing != null) {
                changing.checkIfInitialized();
                for (int i = 0; i < changing.getMetaData().getFieldCount(); i++)
                    if (!changing.isActive(i))
                        changing.flags[i] |= 8;
            }
            if (output != null) {
                for (int i = 0; i < output.getMetaData().getFieldCount(); i++)
                    if (!output.isActive(i))
                        output.flags[i] |= 8;
            }
            try {
                if (Trace.isOn(Trace.PATH)) {
                    StringBuilder buf = new StringBuilder(100).append("[JCoAPI] JCoClient before execute(").append(name).append(") on handle [");
                    buf.append(getConnectionHandle()).append('/').append(getConversationID()).append(']');
                    if (Trace.isOn(Trace.INFO2))
                        Trace.dumpFunction(buf, Trace.isOn(Trace.PATH3), true, false, name, input, changing, output, inputTables, inputTables, asXML);
                    Trace.fireTrace(Trace.PATH, buf.toString());
                }
                middleware.execute(this, name, input, inputTables, changing, output, asXML, classExceptionMode);
                if (Trace.isOn(Trace.PATH)) {
                    StringBuilder buf = new StringBuilder(200).append("[JCoAPI] JCoClient after execute(").append(name).append(") on handle [");
                    buf.append(getConnectionHandle()).append('/').append(getConversationID()).append("] returns after ");
                    buf.append(System.currentTimeMillis() - start_time).append(" ms");
                    if (Trace.isOn(Trace.INFO2))
                        Trace.dumpFunction(buf, false, false, true, name, input, changing, output, inputTables, inputTables, asXML);
                    Trace.fireTrace(Trace.PATH, buf.toString());
                }
            } catch (AbapException ex) {
                // don't close the connection
                if (Trace.isOn(Trace.INFO))
                    Trace.fireTrace(Trace.INFO, new StringBuilder(140).append("[JCoAPI] JCoClient.execute(").append(name).append(") threw an ABAP exception: ").append(ex.toString()).toString());
                throw ex;
            } catch (JCoException ex) {
                if (Trace.isOn(Trace.WARNING))
                    Trace.fireTrace(Trace.WARNING, new StringBuilder(140).append("[JCoAPI] JCoClient.execute(").append(name).append(") threw a non-ABAP exception: ").append(ex.toString()).toString());
                // if it's not an ABAP exception disconnect, because it's not usable anymore
                this.state = ((byte)(this.state & ~2));
                middleware.disconnect(this);

                throw ex;
            } catch (Exception ex) {
                Trace.fireTraceCritical(new StringBuilder(80).append("[JCoAPI] JCoClient.execute(").append(name).append(") threw an exception:").toString(), ex);
                this.state = ((byte)(this.state & ~2));
                middleware.disconnect(this);

                // Exceptions that are neither JCoException nor ABAP exceptions are wrapped as
                // internal error 108, so callers only see JCoException.
                throw new JCoException(108, "JCO_ERROR_INTERNAL", ex.toString(), ex);
            } finally {
                // clear the "not set" flag again
                if (input != null) {
                    for (int i = 0; i < input.getMetaData().getFieldCount(); i++)
                        input.flags[i] &= ~8;
                }
                if (inputTables != null) {
                    for (int i = 0; i < inputTables.getMetaData().getFieldCount(); i++)
                        inputTables.flags[i] &= ~8;
                }
                if (changing != null) {
                    for (int i = 0; i < changing.getMetaData().getFieldCount(); i++)
                        changing.flags[i] &= ~8;
                }
                if (output != null) {
                    for (int i = 0; i < output.getMetaData().getFieldCount(); i++)
                        output.flags[i] &= ~8;
                }
            }
        } finally {
            // Busy is released before endCall. The monitor task is ended only if it was started,
            // using the monitorIsOn value captured before the call.
            releaseBusyState();
            if (monitorIsOn)
                runtime.endTask();
            if ((runtime.getInternalMode() & JCoRuntime.MONITOR_ON) != 0)
                endCall();
        }
    }


    @Override
    void restore(ClientConnectionState aState) throws JCoException {
        acquireBusyState("restore");
        try {
            super.restore(aState);
            // The authorization trace ID is carried along with the stored state, matching store()
            // below.
            authorizationTraceID = aState.getAuthorizationTraceID();
            middleware.restoreConnection(this, aState.getMwConnectionState());
        } finally { releaseBusyState(); }
    }

    @Override
    ClientConnectionState store(ClientConnectionState aState) throws JCoException {
        acquireBusyState("store");
        try {
            super.store(aState);
            aState.setAuthorizationTraceID(authorizationTraceID);
            aState.setMwConnectionState(middleware.getConnectionState(this));
            return aState;
        } finally { releaseBusyState(); }
    }

    //**************** Auth Trace Functions for Client. *****************
    /**
     * Starts backend authorization tracing via AUTH_TRACE_SET_SERVICE for the given trace ID,
     * if authorization tracing is enabled.
     *
     * @param connectionTraceID Connection trace ID.
     * @param serviceType       Service type for authorization trace.
     */
    public void startAuthorizationTracing(String connectionTraceID, String serviceType) throws JCoException {
        if (Trace.isOn(Trace.PATH2))
            Trace.fireTrace(Trace.PATH2,
                    new StringBuilder(120).append("[JCoAPI] startAuthorizationTracing(").append(connectionTraceID).append(", ").append(serviceType). //$NON-NLS-1$ //$NON-NLS-2$
                    append(") for client with handle [").append(getConnectionHandle()).append("] auth trace is "). append(isAuthorizationTracingEnabled() ? "enabled" : "disabled").toString());//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$

        if (!isAuthorizationTracingEnabled()) {
            return;
        }

        if (!isValid()) {
            throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "JCoClient is not connected although required for enabling authorization tracing"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        try {
            // getAttributes throws when the attributes are initial, so this path ends in the
            // warning branch below and no trace ID is stored.
            if (this.attributes.isInitial()) {
                getAttributes();
            }

            if (this.attributes.getPartnerReleaseNumber() >= 620) {
                DefaultParameterList imports = new DefaultParameterList(auth_trace_set);
                imports.setValue(0, serviceType);           //SERVICE_TYPE
                imports.setValue(1, connectionTraceID);     //SERVICE

                // This goes through the busy-guarded execute, so a caller must not already hold
                // the busy flag. The same holds for the status check, the reset and the password
                // change.
                execute("AUTH_TRACE_SET_SERVICE", imports, null, null, null, false, AbapClassException.Mode.OFF);//$NON-NLS-1$

                // Recorded only after the backend accepted the service. endAuthorizationTracing
                // resets the backend only when an ID is stored.
                authorizationTraceID = connectionTraceID;
            }
        } catch (AbapException ae) {
            if (Trace.isOn(Trace.WARNING))
                Trace.fireTrace(Trace.WARNING,
                    new StringBuilder(120).append("[JCoAPI] startAuthorizationTracing(").append(connectionTraceID).
                    append(", ").append(serviceType).append(") for client with handle [").append(getConnectionHandle()).append("] failed in back-end: ").//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    append(ae.getMessage()).toString());
        } catch (Exception ex) {
            if (Trace.isOn(Trace.WARNING))
                Trace.fireTrace(Trace.WARNING,
                    new StringBuilder(120).append("[JCoAPI] startAuthorizationTracing(").append(connectionTraceID).
                    append(", ").append(serviceType).append(") for client with handle [").append(getConnectionHandle()). //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    append("] failed: "). append(ex.getMessage()).toString()); //$NON-NLS-1$
        }
        if (Trace.isOn(Trace.PATH2))
            Trace.fireTrace(Trace.PATH2, new StringBuilder(75).append("[JCoAPI] startAuthorizationTracing() for client with handle ["). //$NON-NLS-1$
                append(getConnectionHandle()).append("] finished").toString()); //$NON-NLS-1$
    }


    /**
     * Checks whether backend traces should be saved. The check is done right now if the last check was made
     * longer than the check interval ago.
     * Otherwise the cached value is returned, which defaults to false and is maintained by this method.
     *
     * @return Is backend authorization tracing enabled.
     */
    public boolean isAuthorizationTracingEnabled() throws JCoException {
        // The result is always false, with no backend call, when
        // JCoRuntime.authorizationTracingEnabled is off. lastCheck starts at -1, so the first call
        // with it on always checks the backend.
        boolean ret = false;
        ClientConnection masterClient = null;
        if(pool instanceof PoolingFactory) {
            masterClient = ((PoolingFactory)pool).master;
        }
        if (JCoRuntime.authorizationTracingEnabled) {
            if (Trace.isOn(Trace.PATH2))
                Trace.fireTrace(Trace.PATH2, new StringBuilder(75).append("[JCoAPI] isAuthorizationTracingEnabled() for client with handle [").append(getConnectionHandle()).append(']').toString()); //$NON-NLS-1$

            boolean check = false;
            long now = System.currentTimeMillis();
            if (masterClient != null) {
                // Pooled clients share one cached result through the pool's master client. With a
                // 30 minute interval, a result older than 1,800,000 ms triggers a new backend
                // check.
                check = (now - masterClient.lastCheck) > checkInterval;
                if (!check) {
                    ret = masterClient.authorizationTracingEnabled;
                }
            } else {
                check = (now - lastCheck) > checkInterval;
                if (!check) {
                    ret = authorizationTracingEnabled;
                }
            }
            if (check) {
                // This is thrown outside the try below, so an unconnected client with a due check
                // gets the exception instead of a cached false.
                if (!isValid()) {
                    throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Client not connected although required for authorization tracing"); //$NON-NLS-1$ //$NON-NLS-2$
                }

                try {
                    if (this.attributes.isInitial()) {
                        getAttributes();
                    }

                    if (this.attributes.getPartnerReleaseNumber() >= 620) {
                        DefaultParameterList exports = new DefaultParameterList(auth_trace_status);

                        execute("AUTH_TRACE_GET_STATUS", null, null, null, exports, false, AbapClassException.Mode.OFF); //$NON-NLS-1$

                        // The status is true only when the BOOLE field of the RC structure equals
                        // "X".
                        ret = "X" //$NON-NLS-1$
                            .equals(exports.getStructure(0).getString(0));

                        if (masterClient != null) {
                            masterClient.lastCheck = now;
                            masterClient.authorizationTracingEnabled = ret;
                        }
                        this.lastCheck = now;
                        this.authorizationTracingEnabled = ret;
                    } else {
                        if (masterClient != null) {
                            // Backends below release 620 get Long.MAX_VALUE as their check time.
                            // now minus that is negative, never above the interval, so they are
                            // never checked again and stay false.
                            masterClient.lastCheck = Long.MAX_VALUE;
                            masterClient.authorizationTracingEnabled = false;
                        }
                        this.lastCheck = Long.MAX_VALUE;
                        this.authorizationTracingEnabled = false;
                    }
                } catch (Exception ex) {
                    if (masterClient != null) {
                        // A failed check is cached as false with the current time, so the backend
                        // is not queried again until the interval has passed.
                        masterClient.lastCheck = now;
                        masterClient.authorizationTracingEnabled = false;
                    }
                    this.lastCheck = now;
                    this.authorizationTracingEnabled = false;
                    if (Trace.isOn(Trace.WARNING)) {
                        Trace.fireTrace(Trace.WARNING, new StringBuilder(120).
                                append("[JCoAPI] isAuthorizationTracingEnabled() for client with handle [").append(getConnectionHandle()).  //$NON-NLS-1$
                                append("] failed: ").append(ex.getMessage()).toString()); //$NON-NLS-1$
                    }
                }
            }
            if (Trace.isOn(Trace.PATH2))
                Trace.fireTrace(Trace.PATH2,
                        new StringBuilder(80).append("[JCoAPI] isAuthorizationTracingEnabled() for client with handle [").  //$NON-NLS-1$
                        append(getConnectionHandle()).append("] finished").toString());  //$NON-NLS-1$
        }
        return ret;
    }


    /**
     * Returns the authorization trace ID of this client, or null if no such ID is set.
     * @return the authorization trace ID
     */
    public String getAuthorizationTraceID() {
        return authorizationTraceID;
    }


    /**
     * Reset authorization traces from back-end for this client.
     */
    public void endAuthorizationTracing() {
        if (Trace.isOn(Trace.PATH2))
            Trace.fireTrace(Trace.PATH2,
                    new StringBuilder(120).append("[JCoAPI] endAuthorizationTracing() for client with handle [").  //$NON-NLS-1$
                    append(getConnectionHandle()).append("] and authTraceID=").append(authorizationTraceID).toString());  //$NON-NLS-1$

        if (authorizationTraceID != null) {
            // The ID is cleared before the backend reset, so it is gone even when the client is
            // not connected or the reset fails. Failures are only traced.
            authorizationTraceID = null;

            if (isValid()) {
                try {
                    if (this.attributes.isInitial()) {
                        getAttributes();
                    }

                    if (this.attributes.getPartnerReleaseNumber() >= 620) {
                        execute("AUTH_TRACE_RESET", null, null, null, null, false, AbapClassException.Mode.OFF);    //$NON-NLS-1$
                    }
                } catch (Exception ex) {
                    if (Trace.isOn(Trace.WARNING)) {
                        Trace.fireTrace(Trace.WARNING, new StringBuilder(120).
                                append("[JCoAPI] endAuthorizationTracing() for client with handle [").append(getConnectionHandle()). //$NON-NLS-1$
                                append("] failed: "). append(ex.toString()).toString()); //$NON-NLS-1$
                    }
                }
            }
            if (Trace.isOn(Trace.PATH2))
                Trace.fireTrace(Trace.PATH2, new StringBuilder(75).append("[JCoAPI] endAuthorizationTracing() for client with handle ["). //$NON-NLS-1$
                    append(getConnectionHandle()).append("] finished").toString()); //$NON-NLS-1$
        }
    }


    /**
     * Change password of user in ABAP backend system.
     *
     * @param userName      Name of user in backend system, must not be null.
     * @param oldPassword   Current password of user, must not be null.
     * @param newPassword   New password of user, must not be null.
     */
    public void changeBackendPassword(String userName, String oldPassword, String newPassword) throws JCoException {
        if (Trace.isOn(Trace.PATH2))
            Trace.fireTrace(Trace.PATH2, new StringBuilder(82).append("[JCoAPI] changeBackendPassword(").
                    append(userName).append(") for client with handle [").append(getConnectionHandle()).append(']').toString()); //$NON-NLS-1$ //$NON-NLS-2$

        if (isValid()) {
            if (this.attributes.isInitial()) {
                getAttributes();
            }

            // Releases below 462 are rejected with error 136 before any call is made.
            if (this.attributes.getPartnerReleaseNumber() < 462) {
                throw new JCoException(136, "Password change not possible --> Back-end system is too old");
            }

            // Indexes follow the metadata order: 0 BNAME, 1 NEW_PASSWORD, 2 PASSWORD.
            DefaultParameterList passwordChangeImports = new DefaultParameterList(susrUserChangePasswordRfcImports);
            passwordChangeImports.setValue(0, userName);
            passwordChangeImports.setValue(1, newPassword);
            passwordChangeImports.setValue(2, oldPassword);  //Current password

            try {
                // Parameter scrambling is turned on only for this call. The finally block turns it
                // off again so later calls are not affected.
                rfcHandle.setScrambleParameters(true);
                execute("SUSR_USER_CHANGE_PASSWORD_RFC", passwordChangeImports, null, null, null, false, AbapClassException.Mode.OFF);
            } finally {
                if (rfcHandle != null) rfcHandle.setScrambleParameters(false);
            }
        } else
            throw new JCoException(102, "JCO_ERROR_COMMUNICATION", "Client not connected although required for the password change"); //$NON-NLS-1$ //$NON-NLS-2$

        if (Trace.isOn(Trace.PATH2))
            Trace.fireTrace(Trace.PATH2, new StringBuilder(90).append("[JCoAPI] changeBackendPassword(").
                    append(userName).append(") for client with handle [").append(getConnectionHandle()).append("] finished").toString()); //$NON-NLS-1$ //$NON-NLS-2$

    }

    // ***************** Dump/Monitor Implementation ******************
    @Override
    MonitoredConnectionData getMonitoredData() {
        MonitoredConnectionData md = super.getMonitoredData();
        md.application = JCoRuntime.findProperty("jco.client.application", this.properties);
        if (md.application == null)
            md.application = "";
        md.connType = "CLIENT (conn)";
        // The group is the destination ID of the pool, or empty for an unpooled client.
        md.group = pool != null ? pool.destinationId : ""; // group is the destination ID maintained at the pool.
        return md;
    }

    protected String getProperty(String name) {
        return this.properties.getProperty(name);
    }
}
