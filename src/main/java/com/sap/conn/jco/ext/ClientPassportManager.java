package com.sap.conn.jco.ext;

import com.sap.jdsr.writer.DsrIPassport;

// hands out the passports that client calls send (distributed statistics)
public interface ClientPassportManager
{
  DsrIPassport callStarted(int connectionId, String systemId, String functionName);

  void callFinished(int connectionId, long sentBytes, long receivedBytes);
}
