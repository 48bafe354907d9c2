/*
 * Declares callbacks that receive a server name when that server's data is updated or deleted.
 */
package com.sap.conn.jco.ext;

public interface ServerDataEventListener
{
  void updated(String serverName);

  void deleted(String serverName);
}
