package com.sap.conn.jco.server;

// the context of a call that a server handles
public interface JCoServerContext extends JCoServerContextInfo
{
  JCoServer getServer();

  String getSessionID();

  boolean isStatefulSession();

  void setStateful(boolean stateful);
}
