/*
 * Declares a lookup of server properties by name, with optional event support through one
 * registered listener.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface ServerDataProvider
{
  Properties getServerProperties(String serverName);

  boolean supportsEvents();

  void setServerDataEventListener(ServerDataEventListener eventListener);
}
