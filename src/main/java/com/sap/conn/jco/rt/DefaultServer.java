/*
 * Runs a server group that keeps a configured number of gateway connections open and a pool of
 * worker threads sized between a minimum and a maximum. Requests arriving on connections go
 * through the shared RequestQueue to DefaultServerWorker threads. Properties pass through
 * checkProperties, update and updateRunning, which also resolve the default repository destination
 * and the numbered mapping rules (parsed by MappingRuleParser) into a JCoRepositoryMapBox. start()
 * validates the configuration and launches the minimum worker count, and adjustConnectionCount
 * then opens or closes connections with back-off and resizes the pool. The requestQueue monitor
 * guards state changes and worker counters, while the listeners and connections lists have their
 * own locks.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoServerMonitor;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerCallHandlerFactory;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerRequestHandlerFactory;
import com.sap.conn.jco.server.JCoServerSecurityHandler;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;
import com.sap.conn.jco.server.JCoServerTIDHandler;
import com.sap.conn.jco.server.JCoServerThreadStarter;
import com.sap.conn.jco.server.JCoServerUnitIDHandler;
import com.sap.conn.jco.util.ObjectList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * ******** INTERNAL ***********
 *
 * Default server class
 */
public class DefaultServer implements JCoServer {

  /**
   * Lifecycle of the configuration behind this instance: it stays VALID until markChanged or
   * markDeleted is called, and start() refuses to run in any other state. isValid reports whether
   * it is still VALID.
   */
  enum ConfigurationState {
    VALID, CHANGED, DELETED
  }

  /**
   * Read by start() to choose between the "changed" and "removed" error messages; it is never
   * reset to VALID in this class.
   */
  private ConfigurationState configurationState = ConfigurationState.VALID;

  /**
   * A single runtime shared by all server instances, used here to obtain the middleware and the
   * server factory (the DefaultServerManager).
   */
  static final JCoRuntime jcoRuntime = JCoRuntimeFactory.getRuntime();

  /**
   * mwServerGroup.initialize(properties) turns the current properties into connParams, so it is
   * re-run whenever the group key or trace flag changes.
   */
  private JCoMiddleware middleware = jcoRuntime.getMiddlewareInstance();
  private JCoMiddleware.ServerGroup mwServerGroup = middleware.getListenerGroupInterface();
  /**
   * Assigned only outside JTS (see the constructor); start() skips the duplicate-server check when
   * running inside JTS.
   */
  private DefaultServerManager serverManager;

  /**
   * Launches each DefaultServerWorker in start(int); a failure there rolls back the worker count
   * and registration.
   */
  private JCoServerThreadStarter runnableStarter;
  /**
   * Holds the default repository and the per-system mapping rules; checkRuntimeConfiguration
   * rejects start() while it is null.
   */
  protected JCoRepositoryMapBox jcoRepositoryBox;
  private JCoServerTIDHandler tidHandler;
  private JCoServerUnitIDHandler unitIDHandler;
  private JCoServerSecurityHandler securityHandler;
  private JCoServerCallHandlerFactory callHandlerFactory;
  /**
   * Registered worker threads. The first addition registers this server with the server manager,
   * destroy() requires it to be empty, and stop(int) scans it from the newest entry backwards.
   */
  private List<DefaultServerWorker> listeners = new ArrayList<DefaultServerWorker>();
  /**
   * minimal number of worker threads
   */
  private int minWorkerCount = 0;
  /**
   * maximum number of worker threads
   */
  private int maxWorkerCount = 0;
  /**
   * current total number of worker threads
   */
  private int currentWorkerCount = 0;
  /**
   * current total number of requests for worker threads
   */
  private int currentRequestsInProcess = 0;
  /**
   * required number of connections
   */
  private int connectionCount = 0;
  /**
   * current number of opened connections
   */
  private List<ServerConnection> connections = new ArrayList<ServerConnection>();
  /**
   * Cached display name: set explicitly through setServerName, or lazily copied from
   * jco.server.name on first getServerName call.
   */
  private String name;
  /**
   * Middleware connection parameters produced by mwServerGroup.initialize from the current
   * properties.
   */
  protected String connParams;
  /**
   * Private clone of the configuration. The jco.server.group_key entry is carried over from the
   * previous set on every update so a reconfiguration keeps the key.
   */
  private Properties properties;
  /**
   * Seconds to wait between connection attempts after a group-129 failure in openConnection; it
   * doubles per failure up to the maximum and drops to 0 on success or any other error.
   */
  private int startupDelay;
  /**
   * -255 is a sentinel meaning "use the middleware default", resolved by getMaxStartupDelay;
   * openConnection overwrites it with the resolved value the first time back-off starts.
   */
  private int maxStartupDelay = -255;
  /**
   * Millisecond time of the last connection adjustment; together with startupDelay it decides
   * whether adjustConnectionCount may touch connections again.
   */
  private long lastRegisterTime = 0;
  /**
   * Pending requests for the workers; its monitor also serializes state transitions and the
   * worker/request counters.
   */
  private RequestQueue requestQueue = new RequestQueue();
  /**
   * Moves STOPPED to STARTED in start(), to ALIVE once a connection opens, to DEAD on a group-129
   * failure, to STOPPING on stop() or a configuration error, and back to STOPPED once the last
   * worker is gone.
   */
  private JCoServerState state = JCoServerState.STOPPED;
  /**
   * Optional statistics collector handed to every open connection by setThroughput.
   */
  private DefaultThroughput throughput = null;
  /**
   * Created lazily by getMonitor and then reused.
   */
  private ServerMonitor monitor = null;
  /**
   * Each listener list is locked on itself for add, remove and fire, so a fire loop never sees a
   * list changing under it.
   */
  private ObjectList<JCoServerExceptionListener> serverExceptionListeners = new ObjectList<JCoServerExceptionListener>();
  private ObjectList<JCoServerErrorListener> serverErrorListeners = new ObjectList<JCoServerErrorListener>();
  private ObjectList<JCoServerStateChangedListener> serverStateChangedListeners =
      new ObjectList<JCoServerStateChangedListener>();

  /**
   * update() validates and applies the properties and throws on any configuration error before the
   * manager lookup happens. Outside JTS the manager is needed for the duplicate-key check in
   * start() and for release on stop.
   */
  protected DefaultServer(Properties serverProperties) throws JCoException {
    update(serverProperties);
    if (!Environment.inJTS()) {
      serverManager = (DefaultServerManager) jcoRuntime.getJCoServerFactoryInstance();
    }
  }

  /**
   * Update the properties which can be set for a running server group
   *
   * @param serverProperties
   *            the new properties
   */
  final void updateRunning(Properties serverProperties) {

    //SAVE VALUE
    Properties oldProps = null;
    // A null argument means "reuse the current properties"; update() relies on this after it has
    // already installed its own clone.
    if (serverProperties != null) {
      oldProps = properties;
      properties = (Properties) serverProperties.clone();
    }

    // setConnectionCount also derives the worker limits. Unlike max_startup_delay below, a
    // non-numeric value is not caught here; on the update() path checkProperties has already
    // rejected such values.
    String value = properties.getProperty("jco.server.connection_count");
    if (value != null) {
      setConnectionCount(Integer.parseInt(value));
    }

    value = properties.getProperty("jco.server.max_startup_delay");
    if (value != null) {
      try {
        // An unparsable value is only traced, and the field falls back to the -255 sentinel, so
        // the middleware default applies.
        maxStartupDelay = Integer.parseInt(value);
      } catch (Exception ex) {
        if (Trace.isOn(Trace.WARNING, true)) {
          Trace.fireTrace(Trace.WARNING,
              "[JCoAPI] JCoServer.updateRunning(): Value of property jco.server.max_startup_delay is not an integer: "
                  + "'" + value + "'");
        }
        maxStartupDelay = -255;
      }
    }

    //RESTORE OLD VALUES
    if (oldProps != null) {
      // Keeps the group key assigned earlier through setServerKey, so a new property set cannot
      // change which group this server belongs to.
      properties.setProperty("jco.server.group_key", oldProps.getProperty("jco.server.group_key"));
    }
  }

  /**
   * Carries over the handlers, thread starter, throughput and all three listener lists from the
   * instance being replaced, so registrations survive a configuration change. The repository box
   * is not copied; this instance builds its own in update(). Each source list is read under its
   * own lock.
   */
  protected void updateOnChange(DefaultServer oldServer) throws JCoException {

    if (oldServer != null) {
      this.callHandlerFactory = oldServer.callHandlerFactory;
      this.securityHandler = oldServer.securityHandler;
      this.tidHandler = oldServer.tidHandler;
      this.unitIDHandler = oldServer.unitIDHandler;

      this.runnableStarter = oldServer.runnableStarter;
      this.throughput = oldServer.throughput;

      int size = 0;
      synchronized (oldServer.serverErrorListeners) {
        size = oldServer.serverErrorListeners.size();
        for (int i = 0; i < size; i++) {
          this.serverErrorListeners.add(oldServer.serverErrorListeners.get(i));
        }
      }

      synchronized (oldServer.serverExceptionListeners) {
        size = oldServer.serverExceptionListeners.size();
        for (int i = 0; i < size; i++) {
          this.serverExceptionListeners.add(oldServer.serverExceptionListeners.get(i));
        }
      }

      synchronized (oldServer.serverStateChangedListeners) {
        size = oldServer.serverStateChangedListeners.size();
        for (int i = 0; i < size; i++) {
          this.serverStateChangedListeners.add(oldServer.serverStateChangedListeners.get(i));
        }
      }

    }

  }

  /**
   * Order matters: validate first so nothing is changed on bad input, install a clone, apply the
   * running settings, resolve the default repository destination, then the mapping rules, and
   * finally restore the previous group key.
   */
  final void update(Properties serverProperties) throws JCoException {

    //CHECK VALUES
    checkProperties(serverProperties);

    //SAVE VALUE
    Properties oldProps = properties;
    // The clone keeps later changes to the caller's Properties from reaching the server;
    // checkProperties may already have written connection_count into the caller's object inside
    // JTS.
    properties = (Properties) serverProperties.clone();

    // Passing null makes updateRunning work on the clone just installed instead of cloning again.
    updateRunning(null);

    JCoDestination repoDest = null;

    String repoDestName = properties.getProperty("jco.server.repository_destination");
    if (repoDestName != null) {
      //Validate the repository destination
      try {
        // Asking for the repository forces its creation now, so a broken destination fails the
        // update instead of the first call.
        repoDest = JCoDestinationManager.getDestination(repoDestName);
        if (repoDest != null) {
          repoDest.getRepository(); //trigger creation of the repository
        }
      } catch (JCoException ex) {
        // Groups 102 and 135 are tolerated. If getDestination itself threw, repoDest is still null
        // and the check below raises "unavailable"; if only getRepository threw, the destination
        // is accepted as the default.
        switch (ex.getGroup()) {
          case 102:
          case 135:
            //don't care
            break;
          default:
            throw new JCoException(
                ex.getGroup(),
                ex.getKey(),
                "Server default repository destination " + repoDestName + " is invalid: " + ex.getMessage(),
                ex);
        }
      }
      // Reached with null either when the manager returned no destination or when a tolerated
      // exception came from getDestination.
      if (repoDest == null) {
        throw new JCoException(
            101,
            "JCO_ERROR_CONFIGURATION",
            "Server default repository destination " + repoDestName + " is unavailable");
      }
      setRepository(repoDest);
    }

    // Returns null when no key starts with jco.server.repository_map, in which case no mapping
    // rules are added.
    MappingRuleParser rulesParser = MappingRuleParser.parse(properties);
    //repository mapping rules
    if (rulesParser != null) {
      // Rules are visited in ascending number. Each one names a destination and a comma-separated
      // list of systems, and every system key gets that destination. For example
      // "C11(001),C12=DEST_A" maps both C11(001) and C12 to DEST_A.
      while (rulesParser.hasNextRule()) {
        rulesParser.nextRule();
        repoDestName = rulesParser.getCurrentDestination();
        try {
          // Unlike the default destination, no error group is tolerated for a rule; any failure is
          // rethrown with the rule text added.
          repoDest = JCoDestinationManager.getDestination(repoDestName);
        } catch (JCoException ex) {
          throw new JCoException(
              ex.getGroup(),
              ex.getKey(),
              "Server repository destination "
                  + repoDestName
                  + " specified by "
                  + "mapping rule "
                  + rulesParser.getCurrentRule()
                  + " is invalid: "
                  + ex.getMessage(),
              ex);
        }
        if (repoDest == null) {
          throw new JCoException(
              101,
              "JCO_ERROR_CONFIGURATION",
              "Server repository destination "
                  + repoDestName
                  + " specified by "
                  + "mapping rule "
                  + rulesParser.getCurrentRule()
                  + " is unavailable");
        }
        // nextSystem consumes the list, so this loop ends once the last comma-separated entry has
        // been taken.
        while (rulesParser.hasNextSystem()) {
          setRepositoryMappingRule(rulesParser.nextSystem(), repoDest);
        }
      }
    }

    //RESTORE OLD VALUES
    if (oldProps != null) {
      properties.setProperty("jco.server.group_key", oldProps.getProperty("jco.server.group_key"));
    }
  }

  /**
   * The key is part of the properties given to the middleware, so connParams is rebuilt right
   * after the key is stored.
   */
  final void setServerKey(String key) {
    properties.setProperty("jco.server.group_key", key);
    connParams = mwServerGroup.initialize(properties);
  }

  public final String getServerKey() {
    return properties.getProperty("jco.server.group_key");
  }

  final void setServerName(String serverName) {
    this.name = serverName;
  }

  /**
   * A name set by setServerName wins; otherwise the configured jco.server.name is cached on first
   * use.
   */
  public final String getServerName() {
    if (name == null) {
      name = properties.getProperty("jco.server.name");
    }
    return name;
  }

  public String getGatewayHost() {
    return properties.getProperty("jco.server.gwhost");
  }

  public String getGatewayService() {
    return properties.getProperty("jco.server.gwserv");
  }

  public String getMySncName() {
    return properties.getProperty("jco.server.snc_myname");
  }

  public String getProgramID() {
    return properties.getProperty("jco.server.progid");
  }

  public String getProperty(String key) {
    return properties.getProperty(key);
  }

  public String getSAPRouterString() {
    return properties.getProperty("jco.server.saprouter");
  }

  public String getSncLibrary() {
    return properties.getProperty("jco.server.snc_lib");
  }

  /**
   * Any value other than "0" counts as enabled, and a missing property counts as "0".
   * checkProperties only validates the QOP when the mode is exactly "1".
   */
  public boolean getSncMode() {
    return !properties.getProperty("jco.server.snc_mode", "0").equals("0");
  }

  /**
   * Integer.parseInt throws NumberFormatException when the property is missing or not a number.
   */
  public int getSncQOP() {
    return Integer.parseInt(properties.getProperty("jco.server.snc_qop"));
  }

  public String getRepositoryDestination() {
    return properties.getProperty("jco.server.repository_destination");
  }

  /**
   * The configured target number of stateless connections, not the number currently open.
   */
  public int getConnectionCount() {
    return connectionCount;
  }

  /**
   * Counts every open connection, including stateful ones that computeConnectionDelta leaves out
   * of the target.
   */
  public int getCurrentConnectionCount() {
    return connections.size();
  }

  public int getCurrentServerRunnableCount() {
    return listeners.size();
  }

  /**
   * Returns the connection count rather than any worker count; ServerMonitor.getServerThreadCount
   * reports this value.
   */
  public int getServeRunnableCount() {
    return getConnectionCount();
  }

  /**
   * Peak number of requests handed out at the same time, as recorded by RequestQueue.getRequest.
   */
  public int getMaxUsedServerRunnableCount() {
    return requestQueue.getMaxWorkingThreadsCount();
  }

  final JCoMiddleware.ServerGroup getMiddlewareInterface() {
    return mwServerGroup;
  }

  RequestQueue getRequestQueue() {
    return requestQueue;
  }

  /**
   * The check and the add share the listeners lock, so the server is registered with the manager
   * exactly when the list goes from empty to one worker.
   */
  void addListener(DefaultServerWorker listener) {
    synchronized (listeners) {
      if (listeners.isEmpty()) {
        DefaultServerManager srvManager = (DefaultServerManager) jcoRuntime.getJCoServerFactoryInstance();
        srvManager.addServer(this);
      }
      listeners.add(listener);
    }
  }

  /**
   * The worker is taken out of the list under the lock but destroyed after the lock is released.
   */
  void removeListener(DefaultServerWorker worker) {
    if (Trace.isOn(Trace.PATH2))
      Trace.fireTrace(Trace.PATH2, "[JCoAPI] JCoServer.removeListener in " + Thread.currentThread().getName());

    synchronized (listeners) {
      listeners.remove(worker);
    }
    worker.destroy();
  }

  void removeConnection(ServerConnection conn) {
    synchronized (connections) {
      connections.remove(conn);
    }
  }

  /**
   * Allowed only after every worker has left; otherwise it throws JCO_ERROR_ILLEGAL_STATE with the
   * count still running. It then aborts queued requests, wakes all waiters and disconnects every
   * connection.
   */
  void destroy() {
    if (Trace.isOn(Trace.INFO))
      Trace.fireTrace(Trace.INFO, "[JCoAPI] JCoServer.destroy group " + getServerKey());
    synchronized (listeners) {
      if (listeners.size() > 0) {
        throw new JCoRuntimeException(
            136,
            "JCO_ERROR_ILLEGAL_STATE",
            "The JCoServer can only be "
                + "released if all workers are stopped ["
                + listeners.size()
                + " are still running]");
      }
    }

    synchronized (requestQueue) {
      // Exceptions from abort are swallowed so each remaining queued request is still drained.
      while (requestQueue.size() > 0) {
        ServerConnection conn = requestQueue.remove(0);
        if (conn.isValid()) { //is still in queue, nobody is reading
          try {
            conn.middlewareServer.abort(conn, "Request cannot be dispatched. All listeners are stopped by the application.");
          } catch (Exception e) {
          }
        }
      }
      // Wakes every worker blocked in getRequest; with the queue now empty they return null.
      requestQueue.notifyAll();
    }

    synchronized (connections) {
      while (!connections.isEmpty()) {
        // Taking from the end avoids shifting the ArrayList; closeConnection reports disconnect
        // failures and does not throw, so the loop always empties the list.
        ServerConnection conn = connections.remove(connections.size() - 1);
        closeConnection(conn);
      }
    }
  }

  void markDeleted() {
    this.configurationState = ConfigurationState.DELETED;
  }

  void markChanged() {
    this.configurationState = ConfigurationState.CHANGED;
  }

  public boolean isValid() {
    return this.configurationState == ConfigurationState.VALID;
  }

  /**
   * Listeners are notified only on a real change; setting the current state again does nothing.
   */
  private void setState(JCoServerState newState) {
    if (this.state == newState)
      return;
    JCoServerState oldState = this.state;
    this.state = newState;
    fireServerStateChangeOccurred(oldState, newState);
  }

  /**
   * The counter is guarded by the requestQueue monitor because adjustConnectionCount reads it
   * under that lock to size the worker pool.
   */
  void increaseRequestsInProcess() {
    synchronized (this.requestQueue) {
      this.currentRequestsInProcess++;
    }
  }

  void decreaseRequestsInProcess() {
    synchronized (this.requestQueue) {
      this.currentRequestsInProcess--;
    }
  }

  public void addServerErrorListener(JCoServerErrorListener listener) {
    synchronized (serverErrorListeners) {
      this.serverErrorListeners.add(listener);
    }
  }

  public void addServerExceptionListener(JCoServerExceptionListener listener) {
    synchronized (serverExceptionListeners) {
      this.serverExceptionListeners.add(listener);
    }
  }

  public void addServerStateChangedListener(JCoServerStateChangedListener listener) {
    synchronized (serverStateChangedListeners) {
      this.serverStateChangedListeners.add(listener);
    }
  }

  public void removeServerErrorListener(JCoServerErrorListener listener) {
    synchronized (serverErrorListeners) {
      this.serverErrorListeners.remove(listener);
    }
  }

  public void removeServerExceptionListener(JCoServerExceptionListener listener) {
    synchronized (serverExceptionListeners) {
      this.serverExceptionListeners.remove(listener);
    }
  }

  public void removeServerStateChangedListener(JCoServerStateChangedListener listener) {
    synchronized (serverStateChangedListeners) {
      this.serverStateChangedListeners.remove(listener);
    }
  }

  /**
   * Delegates to the manager with the current properties and ignores the returned count; only an
   * exception from the manager reaches the caller.
   */
  public void check() throws com.sap.conn.jco.JCoException {
    serverManager.getNumServerConnections(this.properties);
  }

  /**
   * Inside JTS it only forces connection_count to 1 in the caller's object and skips every other
   * check. Outside JTS gwhost, gwserv and progid must be non-blank, the SNC QOP must be 1 to 9
   * when snc_mode is "1", connection_count must be 1 to 99, and max_startup_delay must be a
   * non-negative integer.
   */
  static void checkProperties(Properties serverProperties) throws JCoException {
    String value;

    if (Environment.inJTS())
      serverProperties.setProperty("jco.server.connection_count", "1");
    else {
      value = serverProperties.getProperty("jco.server.gwhost");
      // A value of only whitespace counts as empty, for example " " is rejected with "is empty".
      if ((value == null) || (value.trim().length() == 0))
        throw new JCoException(101, "gateway host (jco.server.gwhost) is "
            + ((value == null) ? "null" : "empty"));

      value = serverProperties.getProperty("jco.server.gwserv");
      if ((value == null) || (value.trim().length() == 0))
        throw new JCoException(101, "gateway service (jco.server.gwserv) is "
            + ((value == null) ? "null" : "empty"));

      value = serverProperties.getProperty("jco.server.progid");
      if ((value == null) || (value.trim().length() == 0))
        throw new JCoException(101, "program ID (jco.server.progid) is "
            + ((value == null) ? "null" : "empty"));

      value = serverProperties.getProperty("jco.server.snc_mode");
      if ("1".equals(value)) {
        value = serverProperties.getProperty("jco.server.snc_qop");
        // With SNC enabled but no QOP property the check passes; the QOP is validated only when
        // present.
        if (value != null) {
          int qop = 0;
          try {
            qop = Integer.parseInt(value);
          } catch (NumberFormatException nfe) {
            throw new JCoException(101, "SNC QOP (jco.server.snc_qop) is not a number ["
                + value + "]");
          }
          if (qop < 1 || qop > 9)
            throw new JCoException(101, "SNC QOP (jco.server.snc_qop) = " + value
                + " is not in the valid range [1..9]");
        }
      }

      value = serverProperties.getProperty("jco.server.connection_count");
      if (value != null) {
        int count = -1;
        try {
          count = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
          throw new JCoException(
              101,
              "JCO_ERROR_CONFIGURATION",
              "connection count (jco.server.connection_count) " + "is not a number [" + value + "]");
        }
        // For example "0" and "100" are both rejected here, although setConnectionCount itself
        // accepts up to 100.
        if ((count < 1) || (count > 99)) {
          throw new JCoException(
              101,
              "JCO_ERROR_CONFIGURATION",
              "invalid connection count (jco.server.connection_count) "
                  + value
                  + ". Valid range is [1..99], recommended value is 2");
        }
      }

      if ((value = serverProperties.getProperty("jco.server.max_startup_delay")) != null) {
        try {
          int maxDelay = Integer.parseInt(value);
          // A negative number is turned into a NumberFormatException so the same handler builds
          // the error message as for non-numeric text.
          if (maxDelay < 0)
            throw new NumberFormatException("negative maximum startup delay is not allowed");
        } catch (NumberFormatException ex) {
          throw new JCoException(
              101,
              "JCO_ERROR_CONFIGURATION",
              new StringBuilder("Invalid maximum startup delay [").append(value).append("]: ").append(
                  ex.getMessage()).toString());
        }
      }
    }
  }

  /**
   * Gathers every problem into one comma-separated message instead of stopping at the first. The
   * call handler factory must implement exactly one of the function and request handler factory
   * interfaces, a repository box must exist, and the connection count must be 1 to 100.
   */
  protected void checkRuntimeConfiguration() throws JCoRuntimeException {
    StringBuilder error = new StringBuilder();
    if (this.callHandlerFactory == null)
      error.append("call handler factory is null");
    else if ((!(callHandlerFactory instanceof JCoServerFunctionHandlerFactory))
        && (!(callHandlerFactory instanceof JCoServerRequestHandlerFactory)))
      error.append("not supported type of call handler factory: ").append(callHandlerFactory.getClass().getName())
          .append(" is neither JCoServerFunctionHandlerFactory nor JCoServerRequestHandlerFactory");
    else if ((callHandlerFactory instanceof JCoServerFunctionHandlerFactory)
        && (callHandlerFactory instanceof JCoServerRequestHandlerFactory))
      error
          .append("not supported type of call handler factory: ")
          .append(callHandlerFactory.getClass().getName())
          .append(" implements both JCoServerFunctionHandlerFactory and JCoServerRequestHandlerFactory");
    if (jcoRepositoryBox == null) {
      if (error.length() > 0) {
        error.append(", ");
      }
      error.append("repository is not defined");
    }

    if (this.connectionCount <= 0 || this.connectionCount > 100) {
      if (error.length() > 0) {
        error.append(", ");
      }
      error.append("connection count [").append(this.connectionCount).append("] is invalid (allowed range is [1..100])");
    }

    if (error.length() > 0) {
      // The exception gets the message before the "[JCoAPI] " prefix is inserted, so only the
      // trace line carries that prefix.
      error.insert(0, "Unable to start the server due to wrong configuration: ");
      JCoRuntimeException jre = new JCoRuntimeException(101, "JCO_ERROR_CONFIGURATION",
          error.toString());
      if (Trace.isOn(Trace.INFO)) {
        error.insert(0, "[JCoAPI] ");
        Trace.fireTrace(Trace.INFO, error.toString());
      }
      throw jre;
    }
  }

  /**
   * Checks the configuration state without a lock, then under the requestQueue lock requires
   * STOPPED, runs checkRuntimeConfiguration and, outside JTS, rejects a second server with the
   * same group key. No connections are opened here; adjustConnectionCount opens them later.
   */
  public void start() {

    if (Trace.isOn(Trace.INFO, true)) {
      Trace.fireTrace(Trace.INFO, "[JCoAPI] JCoServer.start() for server configuration " + this.name
          + " with key " + getServerKey() + " and connection count " + connectionCount);
    }

    if (configurationState != ConfigurationState.VALID) {
      StringBuilder buf = new StringBuilder("Server configuration ").append(this.name).append(" was ");
      if (configurationState == ConfigurationState.CHANGED)
        buf.append("changed. Please get an updated instance of the server from the JCoServerFactory.");
      else
        buf.append("removed. Check your configuration.");
      if (Trace.isOn(Trace.INFO, true)) {
        Trace.fireTrace(Trace.INFO, "[JCoAPI] " + buf.toString());
      }
      throw new JCoRuntimeException(181, "JCO_ERROR_SERVER_DATA_INVALID", buf.toString());
    }

    synchronized (getRequestQueue()) {
      if (state != JCoServerState.STOPPED)
        throw new JCoRuntimeException(
            136,
            "JCO_ERROR_ILLEGAL_STATE",
            "JCo server is currently running. Current server state is " + this.state.toString());

      checkRuntimeConfiguration();

      if (!Environment.inJTS()) {
        // The key is computed from the properties, so two instances with the same connection
        // settings collide even if their names differ.
        String serverKey = DefaultServerManager.computeGroupKey(properties);
        if (serverManager.isAvailable(serverKey)) {
          throw new JCoRuntimeException(
              106,
              "JCO_ERROR_RESOURCE",
              new StringBuilder("A server with the same properties is already running ").append(properties.toString())
                  .toString());
        }
      }
      setState(JCoServerState.STARTED);
      // Launches the minimum worker count set through setConnectionCount or setMinWorkerCount; the
      // same lock is re-entered inside start(int).
      start(minWorkerCount);
    }
  }

  /**
   * Each worker is counted and registered before it goes to the thread starter, so a failure can
   * undo both and report to the exception or error listeners. The loop also ends early if the
   * state turns to STOPPING or STOPPED.
   */
  private void start(int count) {
    synchronized (getRequestQueue()) {
      for (int i = 0; i < count && this.state != JCoServerState.STOPPING && this.state != JCoServerState.STOPPED; i++) {
        DefaultServerWorker worker = createServerWorkerInstance();
        worker.stopping = false;
        currentWorkerCount++;
        addListener(worker);
        try {
          runnableStarter.start(worker);
        } catch (Exception ex) {
          currentWorkerCount--;
          removeListener(worker);
          fireServerExceptionOccurred(null, null, ex);
        } catch (Error e) {
          currentWorkerCount--;
          removeListener(worker);
          fireServerErrorOccurred(null, null, e);
        }
      }

    }
  }

  /**
   * Rejects a second stop. Workers are only flagged here, and the state becomes STOPPED later in
   * releaseAndSetToStopped once every worker has removed itself.
   */
  public void stop() {

    if (Trace.isOn(Trace.INFO))
      Trace.fireTrace(Trace.INFO, "[JCoAPI] JCoServer.stop() on " + getServerKey());

    synchronized (getRequestQueue()) {
      if (state == JCoServerState.STOPPED || state == JCoServerState.STOPPING)
        throw new JCoRuntimeException(
            136,
            "JCO_ERROR_ILLEGAL_STATE",
            "JCo server is already stopped or wasn't started");

      synchronized (listeners) {
        // Flags as many workers as are currently counted, which covers the whole pool.
        stop(currentWorkerCount);
      }
      setState(JCoServerState.STOPPING);
    }
  }

  /**
   * Walks from the newest worker back and flags up to count workers that are not already stopping,
   * lowering currentWorkerCount for each. For example, with four workers where the last is already
   * stopping and count is 2, indexes 2 and 1 are flagged. All waiters are then woken so they see
   * their flag.
   */
  private void stop(int count) {
    synchronized (getRequestQueue()) {
      synchronized (listeners) {
        int idx = listeners.size();
        while (--idx >= 0 && count > 0) {
          DefaultServerWorker worker = listeners.get(idx);
          if (!worker.stopping) {
            worker.stopping = true;
            count--;
            currentWorkerCount--;
          }
        }
      }
    }
    // notifyAllListeners takes the queue monitor itself, so calling it after the locks are
    // released is allowed.
    requestQueue.notifyAllListeners();
  }

  /**
   * Accepts 1 to 100 and then derives the worker limits. The maximum is
   * jco.server.worker_thread_count or else the connection count, and the minimum is
   * jco.server.worker_thread_min_count or else the maximum. For example, count 2 with neither
   * property gives max 2 and min 2; with worker_thread_count 5 and worker_thread_min_count 1 it
   * gives max 5 and min 1.
   */
  public void setConnectionCount(int count) {
    if ((count < 1) || (count > 100))
      {
        throw new JCoRuntimeException(
            131,
            "JCO_ERROR_ILLEGAL_ARGUMENT",
            "only values between 1 and 100 are allowed in JCoServer.setConnectionCount(), passed value " + count);
      }

    if (Trace.isOn(Trace.PATH))
      Trace.fireTrace(Trace.PATH, new StringBuilder("[JCoAPI] JCoServer.setConnectionCount(").append(count).append(
          ")").toString());

    connectionCount = count;

    int workerCount = connectionCount;
    String workerCountValue = properties.getProperty("jco.server.worker_thread_count");
    if (workerCountValue != null) {
      // Parse errors propagate as NumberFormatException; setWorkerCount runs before the minimum is
      // set because setMinWorkerCount checks against the current maximum.
      workerCount = Integer.parseInt(workerCountValue);
      setWorkerCount(workerCount);
    } else if (workerCount > 0) {
      setWorkerCount(workerCount);
    }

    int workerCountMin = workerCount;
    String minWorkerCountValue = properties.getProperty("jco.server.worker_thread_min_count");
    if (minWorkerCountValue != null) {
      workerCountMin = Integer.parseInt(minWorkerCountValue);
      setMinWorkerCount(workerCountMin);
    } else {
      if (workerCountMin > workerCount) {
        workerCountMin = workerCount;
      }
      if (workerCountMin > 0) {
        setMinWorkerCount(workerCountMin);
      }
    }
  }

  /**
   * Accepts 1 to 100 and lowers the minimum when needed, so the minimum never exceeds the maximum;
   * for example, min 5 followed by setWorkerCount(3) leaves both at 3.
   */
  public void setWorkerCount(int workerCount) {
    if ((workerCount < 1) || (workerCount > 100))
      {
        throw new JCoRuntimeException(
            131,
            "JCO_ERROR_ILLEGAL_ARGUMENT",
            "only values between 1 and 100 are allowed for the count of worker threads in JCoServer, passed value "
                + workerCount);
      }

    if (Trace.isOn(Trace.PATH))
      Trace.fireTrace(Trace.PATH, new StringBuilder("[JCoAPI] JCoServer.setWorkerCount(").append(workerCount)
          .append(')').toString());

    maxWorkerCount = workerCount;
    if (minWorkerCount > maxWorkerCount)
      minWorkerCount = maxWorkerCount;
  }

  /**
   * Must stay within 1 and the current maximum, so a larger minimum needs setWorkerCount called
   * first.
   */
  public void setMinWorkerCount(int minimumWorkerCount) {
    if (minimumWorkerCount < 1 || minimumWorkerCount > maxWorkerCount) {
      throw new JCoRuntimeException(
          131,
          "JCO_ERROR_ILLEGAL_ARGUMENT",
          "only values between 1 and max worker count [" + maxWorkerCount
              + "] are allowed for the min count of worker threads in JCoServer, passed value "
              + minimumWorkerCount);
    }
    if (Trace.isOn(Trace.PATH))
      Trace.fireTrace(Trace.PATH, new StringBuilder("[JCoAPI] JCoServer.setMinWorkerCount(").append(
          minimumWorkerCount).append(')').toString());
    minWorkerCount = minimumWorkerCount;
  }

  /**
   * Only traces; no connections, workers or registrations are touched.
   */
  public void release() {
    if (Trace.isOn(Trace.INFO))
      Trace.fireTrace(Trace.INFO, "[JCoAPI] JCoServer.release on " + getServerKey());
  }

  /**
   * Same value as getConnectionCount: the configured target rather than the number of open
   * connections.
   */
  public int getActualConnectionCount() {
    return connectionCount;
  }

  Properties getProperties() {
    return properties;
  }

  public boolean getTrace() {
    String value = properties.getProperty("jco.server.trace");
    // Only the exact string "1" enables tracing.
    return ((value != null) && (value.equals("1")));
  }

  public void setTrace(boolean trace) {
    if (Trace.isOn(Trace.PATH2))
      Trace.fireTrace(Trace.PATH2, "[JCoAPI] DefaultServer.setTrace(" + trace + "), current state "
          + getTrace());

    // An unchanged flag returns early, so connParams is rebuilt only when the value really
    // changes.
    if (getTrace() == trace)
      return;

    properties.setProperty("jco.server.trace", trace ? "1" : "0");
    connParams = mwServerGroup.initialize(properties);
  }

  /**
   * Resolves the -255 sentinel to the middleware default; any other value is the configured number
   * of seconds.
   */
  private int getMaxStartupDelay() {
    if (maxStartupDelay == -255) {
      return middleware.getMaxStartupDelay();
    } else {
      return maxStartupDelay;
    }
  }

  /**
   * addRequest wakes one waiting worker to pick the connection up.
   */
  void dispatch(ServerConnection conn) {
    requestQueue.addRequest(conn);
  }

  /**
   * Connections with a session id are stateful and not counted toward the target, so the result is
   * how many stateless connections are missing (positive) or surplus (negative). For example,
   * target 2 with three open connections, two of them stateful, gives 2 - (3 - 2) = 1, so one more
   * is opened.
   */
  private int computeConnectionDelta() {
    int delta;
    // connection monitoring ----------------------------------------->
    synchronized (connections) {
      int stateful = 0;
      for (ServerConnection conn : connections) {
        if (conn.getSessionId() != null) {
          stateful++;
        }
      }
      delta = connectionCount - (connections.size() - stateful);
    }
    return delta;
  }

  /**
   * In STOPPING it only tries to finish the stop. Otherwise, once the back-off has elapsed, it
   * brings the stateless connection count to the target, and then grows or shrinks the worker pool
   * to fit the requests in process.
   */
  void adjustConnectionCount() {
    if (this.state == JCoServerState.STOPPING) {
      releaseAndSetToStopped();
      return;
    }

    // connections monitoring  --------------------------------------->
    long now = System.currentTimeMillis();
    // startupDelay is in seconds; with a delay of 4 nothing is opened until 4000 ms after the last
    // attempt, and with 0 every call may adjust.
    if (now > lastRegisterTime + (startupDelay * 1000)) {
      try {
        int delta = computeConnectionDelta();
        // The time is recorded before connecting, so a failed attempt also waits out the next
        // delay.
        lastRegisterTime = now;

        if (delta > 0) {
          openConnections(delta);
        } else if (delta < 0) {
          closeConnections(-delta);
        }
      } catch (Exception ex) {
        if (Trace.isOn(Trace.WARNING))
          {
            Trace.fireTrace(Trace.WARNING, "[JCoAPI] exception in adjustConnectionCount", ex);
          }
      }
    }
    // threads monitoring ------------------------------------------->
    synchronized (requestQueue) {
      // The target is one idle worker beyond those needed for the requests in process. For
      // example, 3 requests and 3 workers give 1, so one is started if the maximum allows. With 0
      // requests, 4 workers and minimum 2 it gives -3; since 4 - 3 is below 2, only 4 - 2 = 2 are
      // stopped.
      int niceToHave = this.currentRequestsInProcess - this.currentWorkerCount + 1;
      if (niceToHave > 0) {
        // When the pool is already at its maximum this is zero or less, and start(int) then starts
        // nothing.
        int couldBeStarted = maxWorkerCount - currentWorkerCount;
        if (couldBeStarted > niceToHave)
          start(niceToHave);
        else
          start(couldBeStarted);
      } else if (niceToHave < 0) {
        if ((currentWorkerCount + niceToHave) < minWorkerCount) {
          if (currentWorkerCount > minWorkerCount)
            stop(currentWorkerCount - minWorkerCount);
        } else {
          stop(-niceToHave);
        }
      }
    }
  }

  /**
   * Completes the stop only once no worker remains registered; while any are still running the
   * call does nothing and a later call retries.
   */
  void releaseAndSetToStopped() {
    synchronized (requestQueue) {
      synchronized (listeners) {
        if (listeners.size() == 0) {
          serverManager.releaseServer(this);
          setState(JCoServerState.STOPPED);
        }
      }
    }
  }

  /**
   * Each valid connection is recorded and moves a STARTED or DEAD server to ALIVE. On the first
   * invalid connection it gives up if back-off is active (startupDelay greater than 0); otherwise
   * it keeps trying for the remaining count.
   */
  private void openConnections(int count) {
    ServerConnection conn = null;
    for (int i = 0; i < count; i++) {
      conn = openConnection();
      if (conn.isValid()) {
        synchronized (connections) {
          connections.add(conn);
        }
        if (state == JCoServerState.STARTED || state == JCoServerState.DEAD) //race condition: in between thread could
          // be stopped
          setState(JCoServerState.ALIVE);
      } else if (startupDelay > 0) {
        return;
      }
    }
  }

  /**
   * Closes only idle stateless connections that are not waiting in the queue.
   * getFreeConnection(true) removes the chosen one from the list; if none is free it traces a
   * warning and stops early.
   */
  private void closeConnections(int count) {
    ServerConnection conn = null;
    for (int i = 0; i < count; i++) {
      synchronized (connections) {
        conn = getFreeConnection(true);
      }
      if (conn != null) {
        synchronized (connections) {
          closeConnection(conn);
        }
      } else {
        if (Trace.isOn(Trace.WARNING))
          Trace.fireTrace(Trace.WARNING, "[JCoAPI] Server group: cannot find free handle to disconnect");
        return;
      }
    }
  }

  /**
   * Iterates and may remove from connections, so callers must hold the connections lock. A
   * connection qualifies only if it is not in use, has no session and is not queued; the first
   * match is returned.
   */
  private ServerConnection getFreeConnection(boolean remove) {
    ServerConnection conn = null;
    Iterator<ServerConnection> it = connections.iterator();
    while (it.hasNext()) {
      conn = it.next();
      // state bit 4 marks a connection that is in use
      if (((conn.state & 4) == 0) && (conn.getSessionId() == null) && (requestQueue.indexOf(conn) == -1)) {
        if (remove) {
          it.remove();
        }
        return conn;
      }
    }
    return null;
  }

  /**
   * Disconnect failures are passed to the exception listeners instead of being thrown, so callers
   * can keep closing the rest.
   */
  private void closeConnection(ServerConnection conn) {
    try {
      conn.disconnect();
    } catch (Exception ex) {
      fireServerExceptionOccurred(null, conn, ex);
    }
  }


  /**
   * A successful accept resets the back-off. On failure the handling depends on the error group:
   * 101 flags one worker to stop and moves the server to STOPPING, 129 doubles the back-off and
   * marks the server DEAD, and any other group resets the delay. The connection object is returned
   * in every case, so callers check isValid.
   */
  private ServerConnection openConnection() {
    String lastErrorMsg = null;
    ServerConnection conn = null;
    try {
      conn = new ServerConnection(this);
      conn.accept();
      startupDelay = 0;
    }
    // handle sapgw error
    catch (JCoException e) {
      JCoException ex = e;
      switch (ex.getGroup()) {
        case 101: {
          // erroneous server configuration
          //
          String message =
              "Server startup failed at " + new Date() + "." + JCoRuntime.CRLF
                  + "This is caused by an erroneous server configuration. The server will be stopped." + JCoRuntime.CRLF
                  + ex.getMessage();

          if (Trace.isOn(Trace.WARNING))
            Trace.fireTrace(Trace.ERROR, "[JCoAPI] " + message);

          // Flags one worker as stopping and wakes the waiters before the listeners hear about the
          // failure.
          stop(1);
          ex = new JCoException(ex.getGroup(), ex.getKey(), message);
          fireServerExceptionOccurred(null, conn, ex);
          if (state != JCoServerState.STOPPED && state != JCoServerState.STOPPING)
            setState(JCoServerState.STOPPING);
          break;
        }
        case 129: {
          synchronized (connections) {
            // The delay goes 0, 1, 2, 4, 8 seconds and so on; with a maximum of 60 it continues
            // 32, 60, 60.
            startupDelay = (startupDelay == 0) ? 1 : startupDelay * 2;
            // Also replaces the -255 sentinel with the resolved value, so later updates of the
            // maximum skip the middleware lookup.
            maxStartupDelay = getMaxStartupDelay();
            if (startupDelay > maxStartupDelay)
              startupDelay = maxStartupDelay;
          }

          ex =
              new JCoException(ex.getGroup(), ex.getKey(), "Server startup failed at " + new Date() + "."
                  + JCoRuntime.CRLF
                  + "This is caused by either a) an erroneous server configuration, "
                  + "b) the backend system has been shutdown, or c) network problems."
                  + (startupDelay > 0 ? " The next startup attempt will be done in " + startupDelay
                      + (startupDelay == 1 ? " second." : " seconds.") : "") + JCoRuntime.CRLF + ex.getMessage(), ex);

          fireServerExceptionOccurred(null, conn, ex);
          // Only STARTED or ALIVE move to DEAD, so a server already STOPPING keeps that state.
          if (state == JCoServerState.STARTED || state == JCoServerState.ALIVE)
            setState(JCoServerState.DEAD);
          break;
        }
        default: {
          startupDelay = 0;
          fireServerExceptionOccurred(null, conn, ex);
          break;
        }
      }
      // This text is traced in the finally block; a successful accept leaves it null and nothing
      // is traced.
      lastErrorMsg = new StringBuffer(ex.getKey()).append(": ").append(ex.getMessage()).toString();
    } catch (Exception ex) {
      startupDelay = 0;
      fireServerExceptionOccurred(null, conn, ex);
      lastErrorMsg = ex.toString();
    } catch (java.lang.Error err) {
      startupDelay = 0;
      fireServerErrorOccurred(null, conn, err);
      lastErrorMsg = err.toString();
    } finally {
      if (lastErrorMsg != null && Trace.isOn(Trace.WARNING)) {
        Trace.fireTrace(Trace.WARNING, "[JCoApi] JCoServer open connection failed: " + lastErrorMsg);
      }
    }
    return conn;
  }

  /**
   * Wakes as many waiting workers as there are queued requests.
   */
  final void processQueuedRequests() {
    requestQueue.processQueuedRequest();
  }

  /**
   * True while at least one connection, stateful or stateless, is open.
   */
  boolean isAlive() {
    synchronized (connections) {
      return connections.size() > 0;
    }
  }

  public JCoServerState getState() {
    return this.state;
  }

  /**
   * The list is copied under the lock and each connection is asked for its data afterwards, so
   * those calls do not hold the connections lock.
   */
  void getMonitoredData(List<MonitoredConnectionData> monitoredData) {
    ServerConnection[] conns;
    synchronized (connections) {
      conns = new ServerConnection[connections.size()];
      conns = connections.toArray(conns);
    }
    for (int i = 0; i < conns.length; i++) {
      monitoredData.add(conns[i].getMonitoredData());
    }
  }

  /**
   * FIFO of connections with a pending request. Its monitor is where idle workers wait and where
   * DefaultServer serializes state changes. It also counts requests handed out but not yet
   * finished, and their peak.
   */
  class RequestQueue {

    private List<ServerConnection> queue = new LinkedList<ServerConnection>();
    private int maxUsedThreadCount = 0;
    private int usedThreadCount = 0;

    int getMaxWorkingThreadsCount() {
      return maxUsedThreadCount;
    }

    void addRequest(ServerConnection connRequest) {
      synchronized (this) {
        queue.add(connRequest);
        // notify wakes at most one waiter, matching the single request just added.
        notify();
      }
    }

    void notifyAllListeners() {
      synchronized (this) {
        notifyAll();
      }
    }

    void processQueuedRequest() {
      synchronized (this) {
        int numRequests = queue.size();
        for (int i = 0; i < numRequests; i++) {
          // One notify per queued request; a notify with no waiting thread has no effect.
          notify();
        }
      }
    }

    /**
     * Returns the oldest request, or waits once and then returns null, so callers must loop.
     * Wake-ups from stop(int) and destroy also return null, letting a worker check its stopping
     * flag. Each successful take raises the used count until requestFinished lowers it; for
     * example, three takes before any finish record a peak of 3.
     */
    ServerConnection getRequest() {
      synchronized (this) {
        if (queue.size() > 0) {
          ServerConnection connRequestHandle = queue.remove(0);
          usedThreadCount++;
          if (usedThreadCount > maxUsedThreadCount) {
            maxUsedThreadCount = usedThreadCount;
          }
          return connRequestHandle;
        } else {
          try {
            // An interrupt ends the wait like any other wake-up and yields null.
            wait();
          } catch (InterruptedException ex) {
            // Ignoring the exception - it is better to exit this method normally
            // than to throw the exception
          }
          return null;
        }
      }
    }

    ServerConnection remove(int i) {
      synchronized (this) {
        return queue.remove(i);
      }
    }

    int indexOf(ServerConnection conn) {
      synchronized (this) {
        return queue.indexOf(conn);
      }
    }

    /**
     * Not synchronized itself; destroy calls it while holding the queue monitor.
     */
    int size() {
      return queue.size();
    }

    void requestFinished() {
      synchronized (this) {
        usedThreadCount--;
      }
    }

    int getUsedThreadCount() {
      return usedThreadCount;
    }
  }

  /**
   * ******************************************************************************
   *
   * ServerMonitor
   *
   *******************************************************************************
   */
  final class ServerMonitor implements JCoServerMonitor {

    public String getServerName() {
      return DefaultServer.this.getServerName();
    }

    /**
     * Reports the configured target of stateless connections, not how many are open.
     */
    public int getStatelessConnectionCount() {
      return DefaultServer.this.getConnectionCount();
    }

    public int getCurrentConnectionCount() {
      return DefaultServer.this.getCurrentConnectionCount();
    }

    /**
     * Requests currently handed to workers and not yet finished.
     */
    public int getUsedServerThreadCount() {
      return DefaultServer.this.getRequestQueue().getUsedThreadCount();
    }

    /**
     * Returns the connection count via getServeRunnableCount rather than a worker count.
     */
    public int getServerThreadCount() {
      return DefaultServer.this.getServeRunnableCount();
    }

    public int getCurrentServerThreadCount() {
      return DefaultServer.this.getCurrentServerRunnableCount();
    }

    public int getMaximumUsedServerThreadCount() {
      return DefaultServer.this.getMaxUsedServerRunnableCount();
    }

    public java.util.List<? extends JCoConnectionData> getConnectionsData() {
      List<MonitoredConnectionData> monitoredData = new ArrayList<MonitoredConnectionData>();
      DefaultServer.this.getMonitoredData(monitoredData);
      return monitoredData;
    }

    public JCoServerState getState() {
      return DefaultServer.this.getState();
    }
  }

  public DefaultThroughput getThroughput() {
    return throughput;
  }

  public void removeThroughput() {
    setThroughput(null);
  }

  /**
   * Accepts only DefaultThroughput instances, and null removes it. The new value is pushed to
   * every connection open at this moment under the connections lock.
   */
  public void setThroughput(JCoThroughput aThroughput) {
    if (aThroughput == null)
      throughput = null;
    else
      {
        if (!(aThroughput instanceof DefaultThroughput))
          throw new JCoRuntimeException(
              131,
              "JCO_ERROR_ILLEGAL_ARGUMENT",
              "Illegal instance passed to setThroughput - use JCo.createThroughput()");
        throughput = (DefaultThroughput) aThroughput;
      }

    synchronized (connections) {
      Iterator<ServerConnection> it = connections.iterator();
      while (it.hasNext()) {
        ServerConnection conn = it.next();
        conn.setThroughput(throughput);
      }
    }
  }

  /**
   * The second null check under the lock keeps two racing callers from building two monitors.
   */
  public JCoServerMonitor getMonitor() {
    if (this.monitor == null) {
      synchronized (this) {
        if (this.monitor == null) {
          this.monitor = new ServerMonitor();
        }
      }
    }
    return this.monitor;
  }

  /**
   * Returns at once when no listener is registered. The connection id is "[GENERAL]" without a
   * connection, and the context comes only from a worker. An IllegalStateException while reading
   * them leaves them null, and a listener that throws is traced so the remaining listeners still
   * run.
   */
  protected void fireServerExceptionOccurred(DefaultServerWorker worker, ServerConnection conn, Exception exception) {
    if (serverExceptionListeners.size() > 0)
      synchronized (serverExceptionListeners) {
        String connID = null;
        JCoServerContext context = null;
        try {
          connID = conn != null ? conn.getConnectionId() : "[GENERAL]";
          context = worker != null ? worker.getContext() : null;
        } catch (IllegalStateException ise) {
          // connection may not be deleted
        } catch (Throwable th) {
          Trace.fireTraceCritical("Error in JCoServer.fireServerExceptionOccurred()", th);
        }
        JCoServerExceptionListener listener = null;
        for (int i = 0; i < serverExceptionListeners.size(); i++) {
          listener = serverExceptionListeners.get(i);
          try {
            listener.serverExceptionOccurred(this, connID, context, exception);
          } catch (Throwable th) {
            Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverExceptionOccurred()", th);
          }
        }
      }
  }

  /**
   * Same pattern as the exception variant, but the id and context are read without a guard, so a
   * failure there propagates to the caller.
   */
  protected void fireServerErrorOccurred(DefaultServerWorker worker, ServerConnection conn, Error error) {
    if (serverErrorListeners.size() > 0) {
      synchronized (serverErrorListeners) {
        String connID = conn != null ? conn.getConnectionId() : "[GENERAL]";
        for (int i = 0; i < serverErrorListeners.size(); i++) {
          JCoServerErrorListener listener = serverErrorListeners.get(i);
          try {
            listener.serverErrorOccurred(this, connID, worker != null ? worker.getContext() : null, error);
          } catch (Throwable th) {
            Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverErrorOccurred", th);
          }
        }
      }
    }
  }

  /**
   * The outer catch keeps any failure from reaching setState, so a state change always completes.
   */
  protected void fireServerStateChangeOccurred(JCoServerState oldState, JCoServerState newState) {
    try {
      if (serverStateChangedListeners.size() > 0)
        synchronized (serverStateChangedListeners) {
          JCoServerStateChangedListener listener = null;
          for (int i = 0; i < serverStateChangedListeners.size(); i++) {
            listener = serverStateChangedListeners.get(i);
            try {
              listener.serverStateChangeOccurred(this, oldState, newState);
            } catch (Throwable th) {
              Trace.fireTraceCritical("Error in " + listener.getClass().getName() + ".serverStateChangeOccurred()", th);
            }
          }
        }
    } catch (Throwable th) {
      Trace.fireTraceCritical("Error in JCoServer.fireServerStateChangeOccurred()", th);
    }
  }

  /**
   * Extension point: subclasses may return their own worker type, which start(int) then launches.
   */
  protected DefaultServerWorker createServerWorkerInstance() {
    return new DefaultServerWorker(this);
  }

  /*
   * =============================================
   * Implementation of the methods of JCo Server
   * =============================================
   */

  /**
   * Gets the call handler factory that has been set for this server.
   *
   * @see com.sap.conn.jco.server.JCoServerCallHandlerFactory
   */
  public JCoServerCallHandlerFactory getCallHandlerFactory() {

    return callHandlerFactory;
  }

  /**
   * Gets the JCoServerThreadStarter that has been set for this server.
   *
   * @see com.sap.conn.jco.server.JCoServerThreadStarter
   */
  public JCoServerThreadStarter getServerThreadStarter() {

    return runnableStarter;
  }

  /**
   * Gets the security handler that has been set for this server.
   *
   * @see com.sap.conn.jco.server.JCoServerSecurityHandler
   */
  public JCoServerSecurityHandler getSecurityHandler() {

    return securityHandler;
  }

  /**
   * Sets the call handler factory for this server. This is mandatory. If one of the various handler factories is not set, the start of the server is
   * rejected.
   *
   * @param aCallHandlerFactory
   *            the handler factory, can be <code>null</code>
   * @see com.sap.conn.jco.server.JCoServerCallHandlerFactory
   */
  public void setCallHandlerFactory(JCoServerCallHandlerFactory aCallHandlerFactory) {

    // Stored as given; checkRuntimeConfiguration rejects start() when it is null or not exactly
    // one of the two supported kinds.
    this.callHandlerFactory = aCallHandlerFactory;
  }

  /**
   * Sets the destination whose repository is used by the server by default.
   *
   * @param destination
   *            the JCo destination
   */
  public void setRepository(JCoDestination destination) {
    // Creates the box on first use; later calls replace only the default reference and keep the
    // mapping rules.
    if (jcoRepositoryBox == null)
      jcoRepositoryBox = new JCoRepositoryMapBox(destination);
    else {
      jcoRepositoryBox.setRepository(destination);
    }
  }

  /**
   * Sets the repository that is used by the server by default.
   *
   * @param repository
   *            the JCo repository
   */
  public void setRepository(JCoRepository repository) {
    if (jcoRepositoryBox == null)
      jcoRepositoryBox = new JCoRepositoryMapBox(repository);
    else {
      jcoRepositoryBox.setRepository(repository);
    }
  }

  /**
   * Sets the repository that is used by server instance on the client with the provided SAP system ID. If the client is null any client from the specified
   * system is matched
   *
   * @param sid
   *            the System ID
   * @param client
   *            the client
   * @param destination
   *            the JCo destination
   */
  public void setRepository(String sid, String client, JCoDestination destination) throws JCoRuntimeException {
    // The SID is trimmed and must be 3 characters; the client, when given, must be exactly 3
    // digits after trimming. The key is "SID" or "SID(client)", for example " C11 " and "001" give
    // "C11(001)", the same form getRepository(ctx) looks up. A null destination removes the
    // mapping and fails if it was never defined.
    if (sid != null)
      sid = sid.trim();
    if ((sid != null) && (sid.length() == 3)) {
      if (client != null) {
        client = client.trim();
        if (client.length() != 3
            || !Character.isDigit(client.charAt(0))
            || !Character.isDigit(client.charAt(1))
            || !Character.isDigit(client.charAt(2))) {
          throw new JCoRuntimeException(
              101,
              "JCO_ERROR_CONFIGURATION",
              "Illegal client "
                  + '"'
                  + client
                  + '"'
                  + " encountered in "
                  + "JCoServer.setRepository(sid, client, destination). Client must consist of exactly 3 digits.");
        }
      }
      String key =
          client == null ? sid : new StringBuilder(8).append(sid).append('(').append(client).append(')').toString();
      setRepositoryMappingRule(key, destination);
    } else {
      throw new JCoRuntimeException(
          101,
          "JCO_ERROR_CONFIGURATION",
          "Illegal SID "
              + '"'
              + sid
              + '"'
              + " encountered in "
              + "JCoServer.setRepository(sid, client, destination). SID must consist of exactly 3 characters.");
    }
  }

  /**
   * Sets the repository that is used by server instance on the client with the provided SAP system ID. If the client is null any client from the specified
   * system is matched
   *
   * @param sid
   *            the System ID
   * @param client
   *            the client
   * @param repository
   *            the JCo repository
   */
  public void setRepository(String sid, String client, JCoRepository repository) throws JCoRuntimeException {
    // Same validation and key building as the destination variant, but maps a fixed repository
    // object that is never refreshed from a destination.
    if (sid != null)
      sid = sid.trim();
    if ((sid != null) && (sid.length() == 3)) {
      if (client != null) {
        client = client.trim();
        if (client.length() != 3
            || !Character.isDigit(client.charAt(0))
            || !Character.isDigit(client.charAt(1))
            || !Character.isDigit(client.charAt(2))) {
          throw new JCoRuntimeException(
              101,
              "JCO_ERROR_CONFIGURATION",
              "Illegal client " + '"' + client + '"' + " encountered in "
                  + "JCoServer.setRepository(sid, client, repository). Client must consist of "
                  + "exactly 3 digits.");
        }
      }
      String key =
          client == null ? sid : new StringBuilder(8).append(sid).append('(').append(client).append(')').toString();
      setRepositoryMappingRule(key, repository);
    } else {
      throw new JCoRuntimeException(
          101,
          "JCO_ERROR_CONFIGURATION",
          "Illegal SID " + '"' + sid + '"' + " encountered in "
              + "JCoServer.setRepository(sid, client, repository). SID must consist of exactly "
              + "3 characters.");
    }
  }

  /**
   * Creates an empty box, with no default, when a rule comes first; start() then passes the
   * repository check while only the rules exist.
   */
  private void setRepositoryMappingRule(String key, JCoDestination destination) {
    if (jcoRepositoryBox == null)
      jcoRepositoryBox = new JCoRepositoryMapBox();
    jcoRepositoryBox.setRepository(key, destination);
  }

  private void setRepositoryMappingRule(String key, JCoRepository repository) {
    if (jcoRepositoryBox == null)
      jcoRepositoryBox = new JCoRepositoryMapBox();
    jcoRepositoryBox.setRepository(key, repository);
  }

  /**
   * Gets the repository that is used by server instance, if one was set by {@link JCoServer#setRepository(JCoRepository)}.
   *
   * @return Returns the repository
   */
  public JCoRepository getRepository() {
    // Uses the default reference only; the box returns null with a warning trace when only mapping
    // rules were set.
    return jcoRepositoryBox.getRepository();
  }

  public JCoRepository getRepository(JCoServerContextInfo serverCtx) {
    return jcoRepositoryBox.getRepository(serverCtx);
  }

  /**
   * Sets the thread starter used by this server group.
   *
   * @param starter
   *            the server thread starter
   */
  public void setServerThreadStarter(JCoServerThreadStarter starter) {

    this.runnableStarter = starter;
  }

  /**
   * Sets the security handler that performs the security exits for received requests.
   *
   * @param handler
   *            the security handler, can be <code>null</code>
   * @see com.sap.conn.jco.server.JCoServerSecurityHandler
   */
  public void setSecurityHandler(JCoServerSecurityHandler handler) {

    this.securityHandler = handler;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.sap.conn.jco.server.JCoServer#getTIDHandler()
   */
  public JCoServerTIDHandler getTIDHandler() {

    return tidHandler;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.sap.conn.jco.server.JCoServer#setTIDHandler(com.sap.conn.jco .server.JCoServerTIDHandler)
   */
  public void setTIDHandler(JCoServerTIDHandler handler) {

    this.tidHandler = handler;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.sap.conn.jco.server.JCoServer#getUnitIDHandler()
   */
  public JCoServerUnitIDHandler getUnitIDHandler() {

    return unitIDHandler;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.sap.conn.jco.server.JCoServer#setUnitIDHandler(com.sap.conn.jco. server.JCoServerUnitIDHandler)
   */
  public void setUnitIDHandler(JCoServerUnitIDHandler handler) {

    this.unitIDHandler = handler;
  }

  /**
   * ******** INTERNAL ***********
   *
   * Mapping between SIDs and repositories
   */
  public static class JCoRepositoryMapBox {

    /**
     * Points either to a destination whose repository is resolved lazily and cached, or directly
     * to a repository. Both fields null means empty.
     */
    private class JCoRepositoryReference {

      private JCoDestination dest = null;
      private JCoRepository repo = null;
      private String tostring = null;

      JCoRepositoryReference() {

      }

      JCoRepositoryReference(JCoDestination destination) {

        set(destination);
      }

      JCoRepositoryReference(JCoRepository repository) {

        set(repository);
      }

      JCoDestination getDestination() {

        return dest;
      }

      /**
       * For a destination, an invalid one is replaced by a fresh lookup under the same name and
       * the cached repository is dropped, since it may belong to the old destination. The
       * repository is then returned from cache or resolved. For a direct reference the stored
       * repository is returned, and null when empty.
       */
      JCoRepository getRepository() {

        if (dest != null) {
          // (re)create JCoDestination
          //
          if (!dest.isValid()) {
            if (repo != null) { // we should kill repository too
              repo = null; // as it may refer to old JCoDestination
              tostring = null;
            }
            try {
              // refresh the destination by its name
              JCoDestination newDest = JCoDestinationManager.getDestination(dest.getDestinationName());
              // A name that no longer resolves raises JCO_ERROR_RESOURCE, with this reference's
              // text in the message.
              if (newDest == null)
                throw new JCoRuntimeException(
                    106,
                    "JCO_ERROR_RESOURCE",
                    new StringBuilder(40 + this.toString().length()).append(
                        "Failed to refresh repository reference ").append(this.toString()).toString());
              dest = newDest;
            } catch (JCoException jex) {
              throw new JCoRuntimeException(jex.getGroup(), jex.getKey(), new StringBuilder(
                  40 + this.toString().length()).append("Failed to refresh repository reference ").append(
                  this.toString()).toString(), jex);
            }
          }

          // (re)create JCoRepository
          //
          if (repo != null)
            return repo;
          try {
            // The result stays cached until the destination becomes invalid or set() replaces the
            // reference.
            repo = dest.getRepository();
            if (repo == null)
              throw new JCoRuntimeException(
                  106,
                  "JCO_ERROR_RESOURCE",
                  new StringBuilder(40 + this.toString().length()).append(
                      "Failed to resolve repository reference ").append(this.toString()).toString());
            tostring = null; // recreate name.toString() on demand
          } catch (JCoException jex) {
            throw new JCoRuntimeException(jex.getGroup(), jex.getKey(), new StringBuilder(
                40 + this.toString().length()).append("Failed to resolve repository reference ").append(
                this.toString()).toString(), jex);
          }
        }

        return repo;
      }

      /**
       * Switching to a destination clears the cached repository so the next getRepository resolves
       * it from the new destination.
       */
      void set(JCoDestination destination) {

        dest = destination;
        repo = null;
        tostring = null; // recreate name.toString() on demand
      }

      void set(JCoRepository repository) {

        dest = null;
        repo = repository;
        tostring = null; // recreate name.toString() on demand
      }

      boolean isEmpty() {

        return ((dest == null) && (repo == null));
      }

      boolean isDirect() {
        return ((dest == null) && (repo != null));
      }

      boolean isIndirect() {
        return (dest != null);
      }

      /**
       * Builds and caches a tag: '>' plus the repository name for a resolved destination, '@' plus
       * the destination name for an unresolved one, '=' plus the name for a direct repository, and
       * "null" when empty.
       */
      public String toString() {

        if (tostring == null) {
          if (dest != null) {
            if (repo != null) {
              String name = repo.getName(); // do not resolve, must not cause error
              tostring = new StringBuilder(name.length() + 1).append('>').append(name).toString();
            } else {
              String name = dest.getDestinationName();
              tostring = new StringBuilder(name.length() + 1).append('@').append(name).toString();
            }
          } else if (repo != null) {
            String name = repo.getName();
            tostring = new StringBuilder(name.length() + 1).append('=').append(name).toString();
          } else
            tostring = "null";
        }

        return tostring;
      }
    }

    /**
     * Used when no context is given or no mapping rule matches.
     */
    private JCoRepositoryReference defaultRepoRef = null;
    /**
     * Keys are "SID" or "SID(client)"; the field is null while no rule exists and is set back to
     * null when the last rule is removed.
     */
    private Map<String, JCoRepositoryReference> map = null;

    JCoRepositoryMapBox() {

    }

    JCoRepositoryMapBox(JCoDestination destination) {

      setRepository(destination);
    }

    JCoRepositoryMapBox(JCoRepository repository) {

      setRepository(repository);
    }

    /**
     * Lists only references backed by a destination; direct repositories are left out. The default
     * goes under the null key, which HashMap permits.
     */
    public Map<String, JCoDestination> getDestinationMap() {

      Map<String, JCoDestination> destinations = new HashMap<String, JCoDestination>(size() * 4);
      JCoDestination dest = null;
      if (defaultRepoRef != null) {
        dest = defaultRepoRef.getDestination();
        if (dest != null)
          destinations.put(null, dest);
      }
      if (map != null) {
        for (String key : map.keySet()) {
          dest = map.get(key).getDestination();
          if (dest != null)
            destinations.put(key, dest);
        }
      }
      return destinations;
    }

    public JCoRepository getRepository() {

      if (defaultRepoRef == null) {
        if (Trace.isOn(Trace.WARNING))
          Trace.fireTrace(Trace.WARNING, "[JCoAPI] No default repository reference found in repository box", true);
        return null;
      } else {
        if (Trace.isOn(Trace.PATH2))
          Trace.fireTrace(Trace.PATH2, "[JCoAPI] Using default repository reference " + defaultRepoRef);
        return defaultRepoRef.getRepository();
      }
    }

    /**
     * Lookup order: exact "SID(client)", then "SID" alone, then the default, otherwise a
     * JCO_ERROR_CONFIGURATION error. A missing system ID becomes "EXTERN" and a missing client
     * "***". For example, a call from C11 client 001 with only "C11" mapped misses "C11(001)" and
     * then hits "C11".
     */
    public JCoRepository getRepository(JCoServerContextInfo ctx) {

      if (ctx == null)
        return getRepository();

      String sid = null;
      String client = null;
      // Connection attributes are read only when rules exist; the later branches read them again
      // for the trace or the error text.
      if (map != null) {
        sid = ctx.getConnectionAttributes().getSystemID();
        if (sid == null)
          sid = "EXTERN";
        client = ctx.getConnectionAttributes().getClient();
        if (client == null)
          client = "***";

        // first check for exact match SID(client) == e.g. "C11(001)"
        JCoRepositoryReference repoRef = map.get(new StringBuilder(11).append(sid).append('(').append(client).append(
            ')').toString());
        if (repoRef != null) {
          if (Trace.isOn(Trace.PATH2)) {
            String callFrom = ctx.getConnectionAttributes().getPartnerHost() + "|" + sid + "|" + client;
            Trace.fireTrace(
                16,
                "[JCoAPI] Using repository reference " + repoRef + " matching the SID " + sid + " and client "
                    + client + " for the call from " + callFrom);
          }
          return repoRef.getRepository();
        }

        // match SID only
        repoRef = map.get(sid);
        if (repoRef != null) {
          if (Trace.isOn(Trace.PATH2)) {
            String callFrom = ctx.getConnectionAttributes().getPartnerHost() + "|" + sid + "|" + client;
            Trace.fireTrace(
                16,
                "[JCoAPI] Using repository reference " + repoRef + " matching the SID " + sid + " for the call from "
                    + callFrom);
          }
          return repoRef.getRepository();
        }
      }

      // not mapped? choose default
      if (defaultRepoRef != null) {
        if (Trace.isOn(Trace.PATH2)) {
          if (sid == null) {
            sid = ctx.getConnectionAttributes().getSystemID();
            if (sid == null)
              sid = "EXTERN";
            client = ctx.getConnectionAttributes().getClient();
            if (client == null)
              client = "***";
          }
          String callFrom = ctx.getConnectionAttributes().getPartnerHost() + "|" + sid + "|" + client;
          Trace.fireTrace(
              16,
              "[JCoAPI] Using default repository reference " + defaultRepoRef + " for the call from " + callFrom);
        }
        return defaultRepoRef.getRepository();
      }

      if (sid == null) {
        sid = ctx.getConnectionAttributes().getSystemID();
        if (sid == null)
          sid = "EXTERN";
        client = ctx.getConnectionAttributes().getClient();
        if (client == null)
          client = "***";
      }
      String callFrom = ctx.getConnectionAttributes().getPartnerHost() + "|" + sid + "|" + client;

      // The message lists every mapping via mapToString so the missing rule is easy to spot.
      String error = "No repository reference found for the call from " + callFrom + " in " + mapToString();
      if (Trace.isOn(Trace.WARNING))
        Trace.fireTrace(Trace.WARNING, new StringBuilder(error.length() + 9).append("[JCoAPI] ")
            .append(error).toString());
      throw new JCoRuntimeException(101, "JCO_ERROR_CONFIGURATION", error);
    }

    /**
     * A null destination clears the default; an existing reference object is reused through set()
     * instead of being replaced.
     */
    public void setRepository(JCoDestination destination) {

      if (destination == null) {
        defaultRepoRef = null;
      } else {
        if (defaultRepoRef == null) {
          defaultRepoRef = new JCoRepositoryReference(destination);
        } else {
          defaultRepoRef.set(destination);
        }
      }
    }

    public void setRepository(JCoRepository repository) {

      if (repository == null) {
        defaultRepoRef = null;
      } else {
        if (defaultRepoRef == null) {
          defaultRepoRef = new JCoRepositoryReference(repository);
        } else {
          defaultRepoRef.set(repository);
        }
      }
    }

    /**
     * A null key sets the default. A non-null destination adds or replaces the rule and traces the
     * replacement; a null destination removes the rule, throws if it was not defined, and drops
     * the map once it is empty so size() and isEmpty() stay accurate.
     */
    public void setRepository(String key, JCoDestination destination) throws JCoRuntimeException {

      if (key == null) {
        setRepository(destination);
        return;
      }
      if (destination != null) { // add or replace repository destination mapping
        if (map == null) // create box
        {
          // Hashtable rejects null keys, which is why the null key is routed to the default above.
          map = new Hashtable<String, JCoRepositoryReference>(11);
        }
        JCoRepositoryReference removed = map.put(key, new JCoRepositoryReference(destination));
        if ((removed != null) && Trace.isOn(Trace.INFO))
          Trace.fireTrace(Trace.INFO, "[JCoAPI] Repository reference " + removed
              + " was replaced by destination " + destination.getDestinationName() + " for system " + key, true);
      } else { // remove mapping
        JCoRepositoryReference removed = map != null ? map.remove(key) : null;
        if (removed == null)
          throw new JCoRuntimeException(
              101,
              "JCO_ERROR_CONFIGURATION",
              "Removal of repository reference for key " + key + " failed because it was not defined before in "
                  + mapToString());
        if (map.isEmpty()) // remove box
        {
          map = null;
        }
      }
    }

    /**
     * Same rules as the destination variant, with a direct repository reference in place of a
     * destination.
     */
    public void setRepository(String key, JCoRepository repository) throws JCoRuntimeException {

      if (key == null) {
        setRepository(repository);
        return;
      }
      if (repository != null) { // add or replace repository mapping
        if (map == null) // create box
        {
          map = new Hashtable<String, JCoRepositoryReference>(11);
        }
        JCoRepositoryReference removed = map.put(key, new JCoRepositoryReference(repository));
        if ((removed != null) && Trace.isOn(Trace.INFO))
          Trace.fireTrace(Trace.INFO, "[JCoAPI] Repository reference " + removed
              + " was replaced by repository " + repository.getName() + " for system " + key, true);
      } else { // remove mapping
        JCoRepositoryReference removed = map != null ? map.remove(key) : null;
        if (removed == null)
          throw new JCoRuntimeException(
              101,
              "JCO_ERROR_CONFIGURATION",
              "Removal of repository reference for key " + key + " failed because it was not defined before in "
                  + mapToString());
        if (map.isEmpty()) // remove box
        {
          map = null;
        }
      }
    }

    /**
     * True only when neither a default nor any mapping rule exists.
     */
    public boolean isEmpty() {

      return (defaultRepoRef == null) && (map == null);
    }

    /**
     * The default counts as one entry, so one default plus two rules gives 3.
     */
    public int size() {

      return (defaultRepoRef == null ? 0 : 1) + (map == null ? 0 : map.size());
    }

    private String mapToString() {

      StringBuilder buf = new StringBuilder(100);

      buf.append("mapped repositories: { ");
      boolean first = true;
      if (defaultRepoRef != null) {
        first = false;
        buf.append("%%DEFAULT=").append(defaultRepoRef);
      }
      if (map != null) {
        for (String key : map.keySet()) {
          if (first)
            first = false;
          else {
            buf.append(", ");
          }
          buf.append(key).append('=').append(map.get(key));
        }
      }
      buf.append(" }");

      return buf.toString();
    }

    public String toString() {

      return "JCoRepositoryMapBox for " + mapToString();
    }
  }

  /**
   * Turns repository-mapping properties into an ordered list of rules "systems=destination".
   * Callers alternate hasNextRule and nextRule, read getCurrentDestination, then drain
   * hasNextSystem and nextSystem before moving to the next rule.
   */
  public static class MappingRuleParser {

    private String currentDestination;
    private String systems;

    /**
     * Accepts either one key jco.server.repository_map whose value holds rules separated by ';',
     * numbered from 1, or keys jco.server.repository_map.<n> with one rule each, but never both.
     * Returns null when no such key exists.
     */
    public static MappingRuleParser parse(Properties properties) throws JCoException {

      // Repository mapping
      SortedMap<Integer, String> rules = null;
      boolean oneLineRule = false;
      boolean multiLineRule = false;
      for (Iterator<Object> it = properties.keySet().iterator(); it.hasNext();) {
        String key = (String) it.next();
        // Any key with this prefix is considered; one with extra text not starting with '.' is
        // rejected further down.
        if (key.startsWith("jco.server.repository_map")) {
          if (rules == null)
            rules = new TreeMap<Integer, String>();

          if (("jco.server.repository_map".length() < key.length())) {
            // Property iteration order is unspecified, so each branch checks the other's flag and
            // a mixture is caught whichever key comes first.
            if (oneLineRule)
              throw new JCoException(101, "JCO_ERROR_CONFIGURATION", new StringBuilder(
                  "Combination of repository mapping rules [").append(key).append("] and [").append(
                  "jco.server.repository_map").append("] is not allowed").toString());

            multiLineRule = true;

            if (key.charAt("jco.server.repository_map".length()) == '.') {
              String ruleNumber = key.substring("jco.server.repository_map".length() + 1).trim();
              try {
                // The trimmed suffix is the rule number, for example ".2" gives 2; the TreeMap
                // orders numerically, so rule 10 follows rule 9.
                rules.put(Integer.valueOf(ruleNumber), properties.getProperty(key));
              } catch (NumberFormatException nfe) {
                throw new JCoException(101, "JCO_ERROR_CONFIGURATION",
                    "Unable to parse the repository rule [" + key + "]", nfe);
              }
            } else
              throw new JCoException(101, "JCO_ERROR_CONFIGURATION",
                  "Illegal property key " + key + ". Expected jco.server.repository_map.<number>.");
          } else { // jco.server.repository_map
            if (multiLineRule)
              throw new JCoException(101, "JCO_ERROR_CONFIGURATION", new StringBuilder(
                  "Combination of repository mapping rules [").append(key).append("] and [").append(
                  "jco.server.repository_map").append(".x] is not allowed").toString());

            oneLineRule = true;

            // For example "A=D1;B,C=D2" gives rule 1 "A=D1" and rule 2 "B,C=D2"; StringTokenizer
            // skips empty tokens between consecutive ';'.
            StringTokenizer stoken = new StringTokenizer(properties.getProperty(key), ";");
            int ruleIdx = 1;
            while (stoken.hasMoreTokens()) {
              rules.put(new Integer(ruleIdx), stoken.nextToken());
              ruleIdx++;
            }
          }
        }
      }

      if (rules != null)
        return new MappingRuleParser(rules);
      else
        return null;
    }

    private SortedMap<Integer, String> rules = null;
    private Iterator<Integer> keyIterator;
    private Integer currentRuleNumber;
    private String currentRule;

    private MappingRuleParser(SortedMap<Integer, String> rulesMap) {

      this.rules = rulesMap;
      this.keyIterator = rulesMap.keySet().iterator();
    }

    public boolean hasNextRule() {

      return keyIterator.hasNext();
    }

    /**
     * Rule numbers must be consecutive after the first one: rules 1 and 3 fail at 3 with "Missing
     * repository rule with number 2", but the first rule may carry any number. The rule is split
     * at its first '='.
     */
    public void nextRule() throws JCoException {

      Integer ruleNumber = keyIterator.next();
      currentRule = rules.get(ruleNumber).trim();

      if (currentRuleNumber != null && (ruleNumber.intValue() - currentRuleNumber.intValue()) > 1) // empty rule number
        // skipped
        throw new JCoException(101, "JCO_ERROR_CONFIGURATION",
            "Missing repository rule with number " + (currentRuleNumber.intValue() + 1) + ".");
      currentRuleNumber = ruleNumber;

      try {
        // For "C11(001), C12 = DEST_A" the destination is "DEST_A" and the systems are "C11(001),
        // C12". Without '=' the index is -1, the systems substring throws, and the rule is
        // reported as unparsable.
        int i = currentRule.indexOf('=');
        currentDestination = currentRule.substring(i + 1).trim();
        systems = currentRule.substring(0, i).trim();
      } catch (Exception exc) {
        throw new JCoException(101, "JCO_ERROR_CONFIGURATION",
            "Unable to parse the repository rule " + currentRule, exc);
      }
    }

    public boolean hasNextSystem() {

      // False once nextSystem has consumed the list, or when the rule has nothing before its '='.
      return systems != null && systems.length() > 0;
    }

    /**
     * Takes the text up to the next comma, trimmed, and keeps the untrimmed rest. For example
     * "C11(001), C12" yields "C11(001)", then "C12", after which the list is empty.
     */
    public String nextSystem() {

      int i = systems.indexOf(',');
      String system;
      if (i < 0) {
        system = systems.trim();
        systems = "";
      } else {
        system = systems.substring(0, i).trim();
        systems = systems.substring(i + 1);
      }
      return system;
    }

    public String getCurrentDestination() {

      return currentDestination;
    }

    public String getCurrentRule() {

      return currentRule;
    }
  }
}
