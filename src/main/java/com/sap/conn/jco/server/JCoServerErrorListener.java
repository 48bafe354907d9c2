/*
 * Receives Errors raised while serving, with the connection ID and context.
 */
package com.sap.conn.jco.server;

public interface JCoServerErrorListener
{
  void serverErrorOccurred(JCoServer server, String connectionID, JCoServerContext serverCtx, Error error);
}
