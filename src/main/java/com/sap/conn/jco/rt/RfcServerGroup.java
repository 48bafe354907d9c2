/*
 * Holds one server's registration settings, built from its properties, and a process-wide table
 * that maps registration handles to ServerConnection objects. Connections add themselves to the
 * table after a successful accept and remove themselves on disconnect. listen lets one thread at a
 * time wait on the driver for any registration, look up the connection by the returned handle,
 * accept its conversation and hand it to that connection's server for dispatch. Abort is passed
 * straight to the connection.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.rfc.api.RfcRegisterInfo;
import com.sap.conn.rfc.driver.RfcTypeRegisteredCpic;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Middleware side of one server: its registration settings, and the one listener over all registrations.
 */
public class RfcServerGroup implements JCoMiddleware.ServerGroup, JCoMiddleware.Server {

  /**
   * Shared by all servers in the process; it is a concurrent map because connections register and
   * unregister on other threads than the one running listen.
   */
  private static final Map<Integer, ServerConnection> registered = new ConcurrentHashMap<Integer, ServerConnection>();
  /**
   * Guard for listen: compareAndSet lets exactly one caller in, and every other caller returns
   * false at once instead of blocking.
   */
  private static final AtomicBoolean listening = new AtomicBoolean();

  private RfcRegisterInfo registerInfo;

  public String initialize(Properties properties) {
    RfcRegisterInfo info = new RfcRegisterInfo();
    info.setProperties(properties);
    // Assigned only after setProperties returns, so if it throws, the previous settings stay in
    // place.
    registerInfo = info;
    return info.toString();
  }

  RfcRegisterInfo getRegisterInfo() {
    return registerInfo;
  }

  public void abort(ServerConnection connection, String reason) throws JCoException {
    connection.abort(reason);
  }

  static void register(int handle, ServerConnection connection) {
    registered.put(handle, connection);
  }

  static void unregister(int handle) {
    registered.remove(handle);
  }

  // one thread at a time waits for conversations and dispatches them to their connection's server; false: not listened
  static boolean listen(int timeout) {
    if (!listening.compareAndSet(false, true))
      return false;
    try {
      int handle = RfcTypeRegisteredCpic.listenAll(timeout);
      // Only a positive handle is looked up. A handle that is no longer in the table, for example
      // after unregister, yields null, and nothing is dispatched.
      ServerConnection conn = handle > 0 ? registered.get(handle) : null;
      if (conn != null && conn.acceptConversation())
        conn.server.dispatch(conn);
      // A result of 0 still counts as listened (true) although nothing was dispatched; only a
      // negative handle gives false.
      return handle >= 0;
    } finally {
      // Reset in finally so an exception from listenAll or dispatch cannot leave the flag set and
      // shut out every later listener.
      listening.set(false);
    }
  }
}
