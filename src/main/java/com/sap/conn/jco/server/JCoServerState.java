/*
 * Lifecycle states; a serving connection ends its conversation once the state is STOPPING or
 * STOPPED.
 */
package com.sap.conn.jco.server;

public enum JCoServerState
{
  STARTED, ALIVE, DEAD, STOPPING, STOPPED
}
