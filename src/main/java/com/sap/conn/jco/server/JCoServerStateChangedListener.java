/*
 * Told the old and the new state each time a server's state changes.
 */
package com.sap.conn.jco.server;

public interface JCoServerStateChangedListener
{
  void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState);
}
