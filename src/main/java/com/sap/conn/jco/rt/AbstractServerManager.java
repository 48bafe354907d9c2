package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.server.JCoServer;

/**
 * The runtime's servers, by name.
 */
public abstract class AbstractServerManager {

  public abstract JCoServer getServer(String name) throws JCoException;
}
