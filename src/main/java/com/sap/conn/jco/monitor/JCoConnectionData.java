package com.sap.conn.jco.monitor;

// data of one client or server connection as the monitors list it
public interface JCoConnectionData
{
  String getConnectionHandleAsString();

  String getConvId();

  String getConnectionType();

  String getGroupName();

  String getSystemID();

  String getPartnerHost();

  String getUserName();

  String getFunctionModuleName();

  String getState();

  String getThreadName();

  long getLastActivityTimestamp();

  String getApplicationName();
}
