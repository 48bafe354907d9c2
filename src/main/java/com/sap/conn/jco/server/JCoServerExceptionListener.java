/*
 * Receives exceptions from serving calls, from failed conversations and from lost registrations.
 */
package com.sap.conn.jco.server;

public interface JCoServerExceptionListener
{
  void serverExceptionOccurred(JCoServer server, String connectionID, JCoServerContext serverCtx, Exception exception);
}
