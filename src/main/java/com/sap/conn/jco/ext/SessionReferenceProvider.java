package com.sap.conn.jco.ext;

public interface SessionReferenceProvider
{
  JCoSessionReference getCurrentSessionReference(String scopeType);

  // false once the session has ended, so that its context can be released
  boolean isSessionAlive(String sessionID);
}
