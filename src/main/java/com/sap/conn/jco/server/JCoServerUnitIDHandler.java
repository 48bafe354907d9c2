package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoUnitIdentifier;

// the caller's bookkeeping of background units (bgRFC) sent to the server
public interface JCoServerUnitIDHandler
{
  boolean checkUnitID(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);

  void confirmUnit(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);

  void commit(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);

  void rollback(JCoServerContext serverCtx, JCoUnitIdentifier unitIdentifier);
}
