/*
 * Creates and caches servers by name from the registered ServerDataProvider. It also tracks
 * servers registered through addServer in a second map, keyed by program ID, gateway host and
 * gateway service. getServer builds a server from the provider's properties and reuses a cached
 * one only while it reports valid. Provider events arriving through updated and deleted update,
 * mark or drop cached servers. Methods that read or change either map synchronize on the manager.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerThreadStarter;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.driver.RfcTypeRegisteredCpic;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Servers by name from the ServerDataProvider; running ones by their group key.
 */
public class DefaultServerManager extends AbstractServerManager {

  /**
   * Used when the server's configuration yields no thread starter: each server thread runs as a
   * daemon in the JCo thread group, so it does not keep the JVM alive.
   */
  private static final JCoServerThreadStarter DEFAULT_STARTER = new JCoServerThreadStarter() {
    public void start(Runnable serverThread) {
      Thread t = new Thread(JCoRuntime.jcoThreadGroup, serverThread, "JCoServerThread");
      t.setDaemon(true);
      t.start();
    }
  };

  private ServerDataProvider provider;
  /**
   * Servers handed out by getServer, keyed by server name.
   */
  private final Map<String, DefaultServer> servers = new HashMap<String, DefaultServer>();
  /**
   * Servers registered by addServer, keyed by their group key; several names with the same key
   * share one entry.
   */
  private final Map<String, DefaultServer> running = new HashMap<String, DefaultServer>();

  /**
   * Replacing the provider marks every cached server changed and empties the cache, so the next
   * getServer builds from the new provider. The listener is installed only when the provider
   * supports events.
   */
  synchronized void setServerDataProvider(ServerDataProvider provider) {
    this.provider = provider;
    if (provider != null && provider.supportsEvents())
      provider.setServerDataEventListener(new ServerDataEventListener() {
        public void updated(String serverName) {
          DefaultServerManager.this.updated(serverName);
        }

        public void deleted(String serverName) {
          synchronized (DefaultServerManager.this) {
            // Takes the manager's lock because the listener runs on the provider's thread, not
            // inside a synchronized method.
            DefaultServer server = servers.remove(serverName);
            if (server != null)
              server.markDeleted();
          }
        }
      });
    for (DefaultServer server : servers.values())
      server.markChanged();
    servers.clear();
  }

  @Override
  public synchronized JCoServer getServer(String name) throws JCoException {
    if (name == null)
      throw new JCoException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "Server name is null");
    DefaultServer old = servers.get(name);
    // A cached server is reused only while valid; otherwise a new one is built, and the stale one
    // is handed to updateOnChange.
    if (old != null && old.isValid())
      return old;
    Properties props = provider == null ? null : provider.getServerProperties(name);
    if (props == null)
      throw new JCoException(106, "JCO_ERROR_RESOURCE", "Server configuration for " + name + " is not available"
          + (provider == null ? ": no ServerDataProvider registered" : ""));
    DefaultServer server = new DefaultServer(props);
    server.setServerName(name);
    // The key has the form progid@gwhost:gwserv, e.g. PRG@gwhost:3300; a missing property appears
    // as null in the key.
    server.setServerKey(computeGroupKey(props));
    server.updateOnChange(old);
    // Applied after updateOnChange, so the default starter only fills a gap the properties and the
    // old server left.
    if (server.getServerThreadStarter() == null)
      server.setServerThreadStarter(DEFAULT_STARTER);
    servers.put(name, server);
    return server;
  }

  // a provider event: a running server takes what it can, a stopped one is renewed on next get, a deleted one is marked
  synchronized void updated(String name) {
    DefaultServer server = servers.get(name);
    if (server == null)
      return;
    // Properties gone means the configuration was removed, so the server is marked deleted and
    // leaves the cache.
    Properties props = provider.getServerProperties(name);
    if (props == null) {
      server.markDeleted();
      servers.remove(name);
    } else if (server.getState() != JCoServerState.STOPPED) {
      server.updateRunning(props);
    } else {
      server.markChanged();
    }
  }

  static String computeGroupKey(Properties properties) {
    return properties.getProperty("jco.server.progid") + '@' + properties.getProperty("jco.server.gwhost") + ':'
        + properties.getProperty("jco.server.gwserv");
  }

  synchronized void addServer(DefaultServer server) {
    running.put(server.getServerKey(), server);
  }

  void releaseServer(DefaultServer server) {
    synchronized (this) {
      // Removes the entry only if this very server holds the key, so releasing an older server
      // does not drop a newer one under the same key; destroy runs outside the lock.
      if (running.get(server.getServerKey()) == server)
        running.remove(server.getServerKey());
    }
    server.destroy();
  }

  // the connections of the running servers (connection monitor)
  synchronized void getMonitoredData(List<MonitoredConnectionData> list) {
    for (DefaultServer server : running.values())
      server.getMonitoredData(list);
  }

  synchronized boolean isAvailable(String serverKey) {
    // True while some server is registered under this group key.
    return running.containsKey(serverKey);
  }

  int getNumServerConnections(Properties properties) throws JCoException {
    RfcRegisterInfo info = new RfcRegisterInfo();
    info.setProperties(properties);
    try {
      info.checkParameters();
      // Parameter checks run first; a failure there or in the driver lookup is turned into a
      // JCoException by RfcMiddleware.toJCo.
      return RfcTypeRegisteredCpic.getRegisteredCount(info.getProgramID(), info.getGatewayHost(), info.getGatewayService());
    } catch (RfcException e) {
      throw RfcMiddleware.toJCo(e);
    }
  }
}
