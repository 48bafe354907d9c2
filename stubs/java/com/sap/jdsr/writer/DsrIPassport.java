// Stand-in for the distributed statistics passport (only the members the runtime calls)
package com.sap.jdsr.writer;

public interface DsrIPassport
{
  String getRootContextIdHex();

  void setConnectionCounter(int counter);

  void setConnectionIdBytes(byte[] connectionId);

  String getConnectionIdHex();

  boolean isValid();

  byte[] getNetPassport();
}
