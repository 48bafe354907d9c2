/*
 * Runs a server's Runnable on a thread the application provides.
 */
package com.sap.conn.jco.server;

public interface JCoServerThreadStarter
{
  void start(Runnable serverThread);
}
