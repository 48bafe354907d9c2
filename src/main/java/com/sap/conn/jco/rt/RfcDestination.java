/*
 * Wraps the properties of one destination and derives the connection type and repository settings
 * from them. Copies made for a scope point through origin to a single root destination. The root
 * holds the deleted and changed flags, the throughput and the cached repository that every copy
 * sees. target() turns a deleted root into an error and a changed one into whatever the
 * destination manager now returns for the name.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.Properties;

/**
 * A destination of the destination manager, made from the properties its provider returned.
 */
public class RfcDestination extends InternalDestination implements Cloneable {
    /**
     * The properties as given, passwords included; getAllProperties adds a derived jco.client.type
     * to a copy of them.
     */
    Properties properties;
    boolean withCurrentUser;
    /**
     * Set together with repository by getRepository and cleared together with it by
     * resetRepository.
     */
    RfcDestination repositoryDestination;
    private Properties allProperties;
    private char type;
    /**
     * Null on a root; on a scope copy it is the root, never another copy.
     */
    RfcDestination origin;
    private volatile boolean deleted;
    private volatile boolean changed;
    private JCoRepository repository;

    RfcDestination(String destinationName, Properties properties, String providerClassName) {
        super(destinationName);
        setProperties(properties, providerClassName);
    }

    static String getProperty(Properties properties, String key) {
        return JCoRuntime.findProperty(key, properties);
    }

    static String getProperty(Properties properties, String key, String defaultValue) {
        String value = getProperty(properties, key);
        return value == null ? defaultValue : value;
    }

    void setProperties(Properties properties, String providerClassName) {
        this.properties = properties;
        // Read with a plain Properties lookup, so only the exact key and value "CURRENT_USER" turn
        // it on.
        withCurrentUser = "CURRENT_USER".equals(properties.getProperty("jco.destination.auth_type"));
        // The clone keeps the caller's properties free of the derived type.
        Properties all = (Properties)properties.clone();
        String t = getProperty(properties, "jco.client.type");
        if (t == null) {
            // the connection type as the keys tell it
            t = getProperty(properties, "jco.client.ashost") != null ? "A"
                : getProperty(properties, "jco.client.mshost") != null ? "B"
                : getProperty(properties, "jco.client.tphost") != null ? "E"
                : getProperty(properties, "jco.client.tpname") != null ? "R" : "A";
            // Example: with only jco.client.mshost set, t becomes "B" in allProperties while
            // properties stays without a type.
            all.setProperty("jco.client.type", t);
        }
        // Only the first character counts, so a configured "a..." is stored as 'A'.
        type = Character.toUpperCase(t.charAt(0));
        allProperties = all;
    }

    Properties getAllProperties() {
        return allProperties;
    }

    // the properties for repository look-ups: the repository user in place of the user if one is set
    Properties getRepositoryProperties() {
        // Starts from allProperties so the derived jco.client.type is kept.
        Properties p = (Properties)allProperties.clone();
        String user = getProperty(properties, "jco.destination.repository.user");
        if (user != null) {
            p.setProperty("jco.client.user", user);
            // The main user's alias and password are dropped so they never go out with the
            // repository user; a password is put back only if a repository password is configured.
            p.remove("jco.client.alias_user");
            p.remove("jco.client.passwd");
            String passwd = properties.getProperty("jco.destination.repository.passwd");
            if (passwd != null)
                p.setProperty("jco.client.passwd", passwd);
            String snc = properties.getProperty("jco.destination.repository.snc_mode");
            if (snc != null)
                p.setProperty("jco.client.snc_mode", snc);
        }
        return p;
    }

    public Properties getProperties() {
        // A copy without both passwords; the derived type is not included.
        Properties p = (Properties)properties.clone();
        p.remove("jco.client.passwd");
        p.remove("jco.destination.repository.passwd");
        return p;
    }

    public char getType() {
        return type;
    }

    String getOriginDestinationID() {
        return base().getDestinationID();
    }

    private RfcDestination base() {
        return origin != null ? origin : this;
    }

    @Override
    public boolean isValid() {
        // Checks the root's flags, so every scope copy turns invalid when its root is deleted or
        // changed.
        return !base().deleted && !base().changed;
    }

    // copies for a scope or a user count into the throughput of the destination they come from
    @Override
    public void setThroughput(JCoThroughput throughput) {
        if (origin != null)
            origin.setThroughput(throughput);
        else
            super.setThroughput(throughput);
    }

    @Override
    DefaultThroughput getThroughput() {
        // Reads the root's throughput, matching setThroughput.
        return origin != null ? origin.getThroughput() : super.getThroughput();
    }

    void markDeleted() {
        deleted = true;
    }

    void markChanged() {
        changed = true;
    }

    @Override
    InternalDestination target() throws JCoException {
        // Error 106 once the root is deleted.
        if (base().deleted)
            throw new JCoException(106, "JCO_ERROR_RESOURCE", "Destination " + destinationName + " was deleted");
        // A changed root resolves again through the manager by name and scope, and that result's
        // own target() runs too.
        if (base().changed)
            return current(destinationName, scopeType);
        return this;
    }

    // what the destination manager now gives for that name
    private static InternalDestination current(String name, String scopeType) throws JCoException {
        return ((InternalDestination)JCoRuntimeFactory.getRuntime().getDestinationManager().getDestinationInstance(name, scopeType)).target();
    }

    RfcDestination getDestinationForScope(String scopeType) {
        try {
            // The clone is shallow, so the copy shares the properties objects with the destination
            // it comes from.
            RfcDestination copy = (RfcDestination)clone();
            copy.scopeType = scopeType;
            // base() makes a copy of a copy point at the root, so origin chains are at most one
            // step long.
            copy.origin = base();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // this destination, or the one jco.destination.repository_destination names
    private RfcDestination findRepositoryDestination() throws JCoException {
        String name = getProperty(properties, "jco.destination.repository_destination");
        // A missing name or this destination's own name means the metadata is read through this
        // destination.
        if (name == null || name.equals(destinationName))
            return this;
        // Looked up without a scope.
        return (RfcDestination)current(name, null);
    }

    public JCoRepository getRepository() throws JCoException {
        // target() first follows a changed destination to its current instance, then base() moves
        // to the root, so the repository is cached once per root.
        RfcDestination dest = ((RfcDestination)target()).base();
        synchronized (dest) {
            if (dest.repository == null) {
                // Runs only on the first call after creation or resetRepository; both fields are
                // set under the root's lock.
                RfcDestination repDest = dest.findRepositoryDestination();
                dest.repository = JCoRuntimeFactory.getRuntime().getRepositoryManager().getRepository(repDest);
                dest.repositoryDestination = repDest;
            }
            return dest.repository;
        }
    }

    /**
     * Locks this object, the same lock getRepository takes when called on a root.
     */
    synchronized void resetRepository() {
        repository = null;
        repositoryDestination = null;
    }

    @Override
    JCoDestinationMonitor getMonitor() {
        return ConnectionManager.getConnectionManager().getFactory(this, false, true).getDestinationMonitor();
    }

    @Override
    JCoDestinationMonitor getRepositoryDestinationMonitor() {
        try {
            return ConnectionManager.getConnectionManager().getFactory(findRepositoryDestination(), true, true).getDestinationMonitor();
        } catch (JCoException ex) {
            // A lookup failure, e.g. a deleted repository destination, gives null rather than an
            // exception.
            return null;
        }
    }
}
