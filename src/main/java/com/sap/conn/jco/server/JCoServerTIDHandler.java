package com.sap.conn.jco.server;

// the caller's bookkeeping of transactional (tRFC) calls into the server
public interface JCoServerTIDHandler
{
  boolean checkTID(JCoServerContext serverCtx, String tid);

  void commit(JCoServerContext serverCtx, String tid);

  void rollback(JCoServerContext serverCtx, String tid);

  void confirmTID(JCoServerContext serverCtx, String tid);
}
