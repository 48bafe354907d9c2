/*
 * Picks a request handler by name; null fails the call as not found.
 */
package com.sap.conn.jco.server;

public interface JCoServerRequestHandlerFactory extends JCoServerCallHandlerFactory
{
  JCoServerRequestHandler getCallHandler(JCoServerContext serverCtx, String functionName);
}
