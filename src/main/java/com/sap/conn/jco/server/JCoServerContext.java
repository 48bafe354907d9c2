package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoUnitIdentifier;

// the context of a call that a server handles
public interface JCoServerContext extends JCoServerContextInfo
{
  JCoServer getServer();

  String getConnectionID();

  String getSessionID();

  boolean isStatefulSession();

  void setStateful(boolean stateful);

  String getTID();

  JCoUnitIdentifier getUnitIdentifier();
}
