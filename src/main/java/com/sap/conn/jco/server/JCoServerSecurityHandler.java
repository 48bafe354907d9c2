package com.sap.conn.jco.server;

// checks whether a caller may run a function on the server
public interface JCoServerSecurityHandler
{
  boolean checkAuthorization(JCoServerContext serverCtx, String functionName);
}
