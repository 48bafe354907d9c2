/*
 * Picks a handler by function name; null makes the call fail as not found.
 */
package com.sap.conn.jco.server;

public interface JCoServerFunctionHandlerFactory extends JCoServerCallHandlerFactory
{
  JCoServerFunctionHandler getCallHandler(JCoServerContext serverCtx, String functionName);
}
