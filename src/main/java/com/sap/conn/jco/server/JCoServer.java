/*
 * Public face of a server. It covers the lifecycle (start, stop, release, getState) and the
 * registration data. It also holds the call handler factory, the repository, and the TID, unit and
 * security handlers that a connection consults while serving calls. Listeners for errors,
 * exceptions and state changes can be added and removed, and a throughput recorder and a monitor
 * can be attached.
 */
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.monitor.JCoServerMonitor;

// a server registered at a gateway that serves calls from an ABAP system
public interface JCoServer
{
  void start();

  void stop();

  void release();

  JCoServerState getState();

  String getProgramID();

  String getGatewayHost();

  String getGatewayService();

  int getConnectionCount();

  /**
   * A connection serving a call uses the factory either as a function handler factory or as a
   * request handler factory.
   */
  void setCallHandlerFactory(JCoServerCallHandlerFactory factory);

  JCoServerCallHandlerFactory getCallHandlerFactory();

  void setRepository(JCoRepository repository);

  void setRepository(JCoDestination destination);

  JCoRepository getRepository();

  void setTIDHandler(JCoServerTIDHandler handler);

  JCoServerTIDHandler getTIDHandler();

  void setUnitIDHandler(JCoServerUnitIDHandler handler);

  JCoServerUnitIDHandler getUnitIDHandler();

  void setSecurityHandler(JCoServerSecurityHandler handler);

  void setServerThreadStarter(JCoServerThreadStarter starter);

  void addServerErrorListener(JCoServerErrorListener listener);

  void addServerExceptionListener(JCoServerExceptionListener listener);

  void addServerStateChangedListener(JCoServerStateChangedListener listener);

  void removeServerErrorListener(JCoServerErrorListener listener);

  void removeServerExceptionListener(JCoServerExceptionListener listener);

  void removeServerStateChangedListener(JCoServerStateChangedListener listener);

  void setThroughput(JCoThroughput throughput);

  JCoServerMonitor getMonitor();
}
