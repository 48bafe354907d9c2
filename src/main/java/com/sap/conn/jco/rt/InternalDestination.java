/*
 * Base for destinations that perform each operation as a ClientJob inside run. run resolves the
 * serving destination through target and borrows a client from the calling thread's runtime
 * context for that destination's scope type. It then times the job, records bytes and duration in
 * the client's throughput and always gives the client back. The public operations are lambdas over
 * the client's methods, so a subclass changes where calls go by overriding target or the execute
 * methods.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoRequestUnit;
import com.sap.conn.jco.JCoResponse;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

/**
 * A destination whose calls run over a client of the calling thread's runtime context.
 */
public abstract class InternalDestination implements JCoDestination, RepositoryProvider {
    protected final String destinationName;
    /**
     * Selects the runtime context that run asks for a client; it is read from the destination
     * target returns.
     */
    protected String scopeType;
    /**
     * Holds only null or a DefaultThroughput, as setThroughput enforces; run records into the
     * client's throughput, not into this field.
     */
    private DefaultThroughput throughput;

    protected InternalDestination(String destinationName) {
        this.destinationName = destinationName;
    }

    // one piece of work on a client of this destination
    interface ClientJob<T> {
        /**
         * Gets the resolved destination as well, since it can differ from the one run was called
         * on.
         */
        T run(ClientConnection client, InternalDestination dest) throws JCoException;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public String getDestinationID() {
        return destinationName;
    }

    public String getScopeType() {
        return scopeType;
    }

    public boolean isValid() {
        return true;
    }

    // the destination that serves a call; a changed one hands on to its successor
    InternalDestination target() throws JCoException {
        // The base serves its own calls; DestinationBack overrides this to refuse every run-based
        // operation.
        return this;
    }

    DefaultThroughput getThroughput() {
        return throughput;
    }

    public void setThroughput(JCoThroughput aThroughput) {
        // Null is accepted and removes the throughput.
        if (aThroughput != null && !(aThroughput instanceof DefaultThroughput))
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Illegal instance passed to setThroughput - use JCo.createThroughput()");
        throughput = (DefaultThroughput)aThroughput;
    }

    JCoDestinationMonitor getMonitor() {
        return null;
    }

    JCoDestinationMonitor getRepositoryDestinationMonitor() {
        return null;
    }

    /**
     * forChangePassword is passed on to getConnection and is true only for changePassword.
     */
    final <T> T run(boolean forChangePassword, ClientJob<T> job) throws JCoException {
        InternalDestination dest = target();
        // The context comes from the resolved destination's scope type, not this one's.
        Context ctx = JCoRuntimeFactory.getRuntime().getRuntimeContext(dest.getScopeType());
        ClientConnection client = ctx.getConnection(dest, forChangePassword);
        try {
            long start = System.currentTimeMillis();
            // Reset first so the counters hold only this job's traffic.
            client.job_sent_bytes = client.job_received_bytes = 0;
            T result = job.run(client, dest);
            // Recorded only after a successful job; a failing job skips it but still returns the
            // client in finally.
            DefaultThroughput tp = client.throughput;
            if (tp != null)
                tp.recordCall(client.job_sent_bytes, client.job_received_bytes, System.currentTimeMillis() - start);
            return result;
        } finally {
            ctx.releaseConnection(dest, client);
        }
    }

    public void ping() throws JCoException {
        run(false, (client, dest) -> {
            client.ping();
            return null;
        });
    }

    public JCoAttributes getAttributes() throws JCoException {
        return run(false, (client, dest) -> {
            // Connects first so that the attributes are there to read.
            client.connect();
            return client.getAttributes();
        });
    }

    public String createTID() throws JCoException {
        return run(false, (client, dest) -> client.createTID());
    }

    public void confirmTID(String tid) throws JCoException {
        run(false, (client, dest) -> {
            client.confirmTID(tid);
            return null;
        });
    }

    public void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException {
        run(false, (client, dest) -> {
            client.confirmUnitID(unitIdentifier);
            return null;
        });
    }

    public void execute(JCoFunctionUnit unit) throws JCoException {
        // Only AbapFunctionUnit instances pass; others are rejected before any client is borrowed.
        if (!(unit instanceof AbapFunctionUnit))
            throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Illegal unit instance - use JCo.createFunctionUnit()");
        run(false, (client, dest) -> {
            client.execute((AbapFunctionUnit)unit, dest);
            return null;
        });
    }

    public void execute(JCoRequestUnit unit) throws JCoException {
        run(false, (client, dest) -> {
            client.execute(unit, dest);
            return null;
        });
    }

    void execute(JCoFunction function, String tid, String queue) throws JCoException {
        run(false, (client, dest) -> {
            client.execute(function, tid, queue, dest);
            return null;
        });
    }

    JCoResponse execute(JCoRequest request, String tid, String queue) throws JCoException {
        return run(false, (client, dest) -> client.execute(request, tid, queue, dest));
    }

    public void changePassword(String oldPassword, String newPassword) throws JCoException {
        run(true, (client, dest) -> {
            // The user name comes from the properties of the client the change runs on.
            client.changeBackendPassword(RfcDestination.getProperty(client.properties, "jco.client.user"), oldPassword, newPassword);
            return null;
        });
    }

    @Override
    public String toString() {
        // With the base getters both parts are the name, e.g. ABC (ABC).
        return getDestinationName() + " (" + getDestinationID() + ')';
    }
}
